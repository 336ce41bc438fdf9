/*
 * Reacts to the result code and message of an order request for one class row through one of three
 * branches. Code 0 confirms the order, code 4000 opens a confirmation dialog whose action resends
 * the same order, and every other code, null included, shows the returned message. The holder's
 * canAction flag is restored in each branch, though for 4000 only once the dialog is dismissed.
 * The resent order handles its own result inline, mirroring ClassOrderAction, and never touches
 * the holder.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.widget.Toast

import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OrderStudioDialog
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.main

import unnamed.delay
import unnamed.fromDottedDateAndHourStringToTimeStamp

class OrderResultHandler(
    private val club: Club,
    private val mainActivity: MainActivity,
    private val lessonStartDate: String,
    private val isAllowEntry: Boolean,
    private val holder: ClassesAdapter.ClassesViewHolder,
    private val item: MobileRBoxLessonData,
    private val refreshList: () -> Unit
) : (Int?, String?) -> Unit {
    override fun invoke(errorCode: Int?, errorMessage: String?) {
        when (errorCode) {
            0 -> {
                // Login data that is null or reports a single product skips the product dialog;
                // otherwise that dialog is shown before the ordered-class dialog.
                UserSingleton.userLoginData?.takeIf { it.moreThanOneProduct() }?.showEntryThroughProductDialog(
                    club, UserSingleton.productType, mainActivity
                )
                mainActivity.dismissProgressBar()
                mainActivity.showOrderedClassDialog(
                    lessonStartDate.fromDottedDateAndHourStringToTimeStamp(), club
                )
                holder.canAction = true

            }
            // Error 4000: the order has to be confirmed in a dialog and sent again
            4000 -> {
                // The returned message becomes the dialog text and isAllowEntry is passed through
                // unchanged; the trailing lambda is the action that resends the order.
                val dialog = OrderStudioDialog(
                    mainActivity,
                    mainActivity,
                    club,
                    null,
                    OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION,
                    null,
                    null,
                    isAllowEntry,
                    errorMessage,
                    false
                ) {
                    main {
                        mainActivity.showProgressBar()
                        // The resend uses the same club, lesson and start timestamp as the first
                        // attempt, so a second 4000 code lands in the else branch below and only
                        // shows its message.
                        Repository.clubOrder(
                            club,
                            item,
                            lessonStartDate.fromDottedDateAndHourStringToTimeStamp(),
                            false,
                            {
                                mainActivity.dismissProgressBar()
                                Toast.makeText(
                                    mainActivity,
                                    "התרחשה שגיאה, אנא נסה שנית",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        ) { resentErrorCode: Int?, resentErrorMessage: String? ->
                            when (resentErrorCode) {
                                0 -> {
                                    UserSingleton.userLoginData?.takeIf { it.moreThanOneProduct() }
                                        ?.showEntryThroughProductDialog(
                                            club, UserSingleton.productType, mainActivity
                                        )

                                    mainActivity.dismissProgressBar()
                                    mainActivity.showOrderedClassDialog(
                                        lessonStartDate.fromDottedDateAndHourStringToTimeStamp(),
                                        club
                                    )
                                }
                                else -> {
                                    mainActivity.showErrorDialog(resentErrorMessage) {
                                        // As in the first-attempt branch, 139 reloads the list,
                                        // while other codes only show the message.
                                        if (resentErrorCode == 139) {
                                            refreshList()
                                        }
                                    }
                                    mainActivity.dismissProgressBar()
                                }
                            }
                        }
                    }
                }

                // canAction is set back only after the dialog closes, and then through delay(300),
                // so the row stays inactive while the confirmation is on screen.
                dialog.setOnDismissListener {
                    delay(300) {
                        holder.canAction = true
                    }
                }
                dialog.show()
            }
            else -> {
                mainActivity.showErrorDialog(errorMessage) {
                    // Error 139 reloads the class list
                    if (errorCode == 139) {
                        refreshList()
                    }
                }
                holder.canAction = true
                mainActivity.dismissProgressBar()
            }
        }
    }
}
