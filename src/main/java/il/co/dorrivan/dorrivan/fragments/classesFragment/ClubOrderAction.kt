/*
 * Places a club order for one lesson as a no-argument callback. It shows the progress bar, turns
 * the lesson's dotted date-and-hour start into a timestamp and calls Repository.clubOrder. The
 * outcome then produces a short toast, an error dialog or the ordered-class dialog. Every path,
 * including a missing start date, dismisses the progress bar.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.widget.Toast
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.Repository
import unnamed.fromDottedDateAndHourStringToTimeStamp

class ClubOrderAction(
    private val mainActivity: MainActivity,
    private val item: MobileRBoxLessonData,
    private val club: Club,
    private val refreshList: () -> Unit
) : () -> Unit {

    override fun invoke() {
        mainActivity.showProgressBar()
        val lessonStartDate = item.lessonStartDate
        // Without a start date no order is sent, and the progress bar is only hidden.
        if (lessonStartDate != null) {
            Repository.clubOrder(
                club = club,
                lessonObject = item,
                lessonStartDate.fromDottedDateAndHourStringToTimeStamp(),
                failureCallback = {
                    mainActivity.dismissProgressBar()
                    Toast.makeText(mainActivity, "התרחשה שגיאה, אנא נסה שנית", Toast.LENGTH_SHORT).show()
                },
                resultCallback = { errorNumber, errorMessage ->
                    if (errorNumber != 0) {
                        // A nonzero errorNumber counts as a failure and its message is shown. The
                        // list is refreshed only for code 139, and only once the dialog's callback
                        // runs.
                        mainActivity.showErrorDialog(errorMessage) {
                            mainActivity.dismissProgressBar()
                            if (errorNumber == 139) {
                                refreshList()
                            }
                        }
                        mainActivity.dismissProgressBar()
                    } else {
                        mainActivity.dismissProgressBar()
                        // On success the same start string is converted again to build the
                        // ordered-class dialog.
                        mainActivity.showOrderedClassDialog(
                            lessonStartDate.fromDottedDateAndHourStringToTimeStamp(),
                            club
                        )
                    }
                }
            )
        } else {
            mainActivity.dismissProgressBar()
        }
    }
}
