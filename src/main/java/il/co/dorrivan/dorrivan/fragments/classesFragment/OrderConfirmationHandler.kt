/*
 * Responds to the result of an entry check with one of three dialogs: an R-box confirmation that
 * runs ClubOrderAction, an order confirmation that checks for a credit card before ordering, or a
 * plain message. The lesson start string is split at a space into date and hour for the dialogs.
 * It is also converted to a timestamp for Repository.clubOrder. Each branch sets holder.canAction
 * back to true, either at once or, for the order confirmation, when its dialog is dismissed.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.dialogs.OrderStudioDialog
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.main
import unnamed.delay
import unnamed.fromDottedDateAndHourStringToTimeStamp

class OrderConfirmationHandler(
    private val item: MobileRBoxLessonData,
    private val mainActivity: MainActivity,
    private val club: Club,
    private val refreshList: () -> Unit,
    private val holder: ClassesAdapter.ClassesViewHolder // Pass the holder for actions
) : (Boolean, String, Boolean) -> Unit {

    override fun invoke(isAllowEntry: Boolean, text: String, isRBoxConfirmation: Boolean) {
        // The R-box flag is checked first, so it wins even when isAllowEntry is also true.
        if (isRBoxConfirmation) {
            OrderStudioDialog(
                mainActivity, mainActivity, club, null,
                OrderStudioDialog.OrderStudioDialogType.R_BOX_CONFIRMATION,
                item.lessonStartDate?.split(" ")?.get(0).toString(),
                item.lessonStartDate?.split(" ")?.get(1).toString(),
                isConfirmed = ClubOrderAction(mainActivity, item, club, refreshList)
            ).show()
            holder.canAction = true
        } else if (isAllowEntry) {
            val orderStudioDialog = OrderStudioDialog(
                mainActivity, mainActivity, club, null,
                OrderStudioDialog.OrderStudioDialogType.ORDER_CLASS_CONFIRMATION,
                item.lessonStartDate?.split(" ")?.get(0).toString(),
                item.lessonStartDate?.split(" ")?.get(1).toString(),
                isAllowedEntry = isAllowEntry,
                opportunityLeftMessage = text,
                isConfirmed = {
                    delay(300, BlockOrderButtonAction(holder))
                    main {
                        mainActivity.showProgressBar()
                        holder.checkIfHaveCreditCard(mainActivity, isAllowEntry) { haveCreditCard ->
                            val lessonStartDate = item.lessonStartDate
                            if (lessonStartDate != null) {
                                // The card result is passed on to clubOrder. Failures go to
                                // OrderErrorHandler, and results go to OrderResultHandler, which
                                // also receives the raw start string and refreshList.
                                Repository.clubOrder(
                                    club, item,
                                    lessonStartDate.fromDottedDateAndHourStringToTimeStamp(),
                                    haveCreditCard,
                                    failureCallback = OrderErrorHandler(holder, mainActivity),
                                    resultCallback = OrderResultHandler(
                                        club, mainActivity, lessonStartDate,
                                        isAllowEntry, holder, item, refreshList
                                    )
                                )
                            } else {
                                mainActivity.dismissProgressBar()
                            }
                        }
                    }
                }
            )
            // Unlike the other two branches, taps come back only when this dialog closes, not when
            // it opens.
            orderStudioDialog.setOnDismissListener {
                holder.canAction = true
            }
            orderStudioDialog.show()
        } else {
            OneButtonDialog(
                mainActivity, OneButtonDialog.MESSAGE_VIEW,
                message = text
            ).show()
            // As in the R-box branch, the row takes taps again once the dialog shows; the progress
            // bar shown for the entry check ends here, as no order follows.
            holder.canAction = true
            mainActivity.dismissProgressBar()
        }
    }
}
