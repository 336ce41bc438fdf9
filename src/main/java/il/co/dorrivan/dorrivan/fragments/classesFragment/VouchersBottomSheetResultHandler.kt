/*
 * Handles the voucher change reply by its error number. "0" opens the view holder's order
 * confirmation dialog with item, club and refreshList. Any other value hides the progress bar,
 * logs the number and message, and shows a fixed server-error dialog.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.util.Log
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData

internal class VouchersBottomSheetResultHandler(
    private val viewHolder: ClassesAdapter.ClassesViewHolder,
    private val mainActivity: MainActivity,
    private val item: MobileRBoxLessonData,
    private val club: Club,
    private val refreshList: () -> Unit
) : (String, String) -> Unit {
    override fun invoke(errorNum: String, message: String) {
        // The check is on text, so "00" counts as an error; the progress bar is not dismissed on
        // this success path.
        if (errorNum == "0") {
            // Success
            viewHolder.showOrderConfirmationDialog(mainActivity, item, club, refreshList)

        } else {
            // error message
            App.instance.dismissProgressBar()
            Log.e(
                "ERROR", "changeClientProduct API Call Failed in showVouchersBottomSheet function:" +
                        "\nerrorNumber = $errorNum\nmessage = $message"
            )
            // The server's message goes only to the log, never to the dialog.
            OneButtonDialog(
                mainActivity, OneButtonDialog.ERROR_OCCURED,
                message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
            ).show()
        }
    }
}
