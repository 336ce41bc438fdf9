/*
 * Places a class order for one lesson when invoked as a no-argument function. It converts the
 * lesson's dotted date-and-hour start string to a timestamp and passes it, with the club and
 * lesson, to Repository.clubOrder. The progress bar shown at the start is dismissed on every path:
 * a missing start date, the parameterless failure callback, a zero result code or any other code.
 * A zero code ends in the ordered-class dialog, while other codes show the returned message.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.widget.Toast

import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

import unnamed.fromDottedDateAndHourStringToTimeStamp

class ClassOrderAction(
    private val mainActivity: MainActivity,
    private val item: MobileRBoxLessonData,
    private val club: Club,
    private val refreshList: () -> Unit
) : () -> Unit {
    override fun invoke() {
        mainActivity.showProgressBar()
        // Without a start date no request is sent; the run block below only hides the progress
        // bar.
        item.lessonStartDate?.let {
            Repository.clubOrder(
                club,
                item,
                it.fromDottedDateAndHourStringToTimeStamp(),
                false,
                {
                    mainActivity.dismissProgressBar()
                    Toast.makeText(mainActivity, "התרחשה שגיאה, אנא נסה שנית", Toast.LENGTH_SHORT)
                        .show()
                },
                { errorCode, errorMessage ->
                    when (errorCode) {
                        0 -> {
                            UserSingleton.userLoginData?.takeIf { it.moreThanOneProduct() }?.showEntryThroughProductDialog(
                                club, UserSingleton.productType, mainActivity
                            )
                            mainActivity.dismissProgressBar()
                            // Here `it` is the lesson start string from the outer let, not the
                            // login data from the takeIf lambda above.
                            mainActivity.showOrderedClassDialog(
                                it.fromDottedDateAndHourStringToTimeStamp(), club
                            )
                        }
                        else -> {
                            mainActivity.showErrorDialog(errorMessage) {
                                // Error 139 reloads the class list
                                if (errorCode == 139) {
                                    refreshList()
                                }
                            }
                            mainActivity.dismissProgressBar()
                        }
                    }

                }
            )
        } ?: run {
            mainActivity.dismissProgressBar()
        }
    }

}
