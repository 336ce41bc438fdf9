/*
 * Callback for the reply to the product change made from the subscriptions sheet. On success it
 * continues to showDialogBasedClubType with the club and block it was built with, resuming the
 * club flow where FullClubDataResultHandler's else branch would go.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.util.Log
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.models.Club

class SubsBottomSheetResultHandler(
    private val mainActivity: MainActivity,
    private val chosenClub: Club,
    private val block: () -> Unit
) : (String?, String?) -> Unit {
    /**
     * Both values are nullable and go into the log as they are; a null prints as null.
     */
    override fun invoke(errorNumber: String?, message: String?) {
        with(mainActivity) {
            // Only the exact error number "0" counts as success; null or any other value takes the
            // error path.
            if (errorNumber == "0") showDialogBasedClubType(
                chosenClub,
                block
            )
            else {
                // Progress bar is dismissed first so it does not stay up behind the error dialog.
                App.instance.dismissProgressBar()
                Log.e(
                    "ERROR",
                    "changeClientProduct API Call Failed in showSubsBottomSheet function:\n" +
                            "errorNumber = $errorNumber\n" +
                            "message = $message"
                )
                // On failure block is never run or passed on, so the flow stops at this dialog.
                OneButtonDialog(
                    this, OneButtonDialog.ERROR_OCCURED,
                    message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של ספורטלי"
                ).show()
            }
        }
    }
}
