/*
 * Handles the subscription change reply by its error number. "0" hands off to the view holder's
 * order confirmation dialog, passing item, club and refreshList on. Any other value hides the
 * progress bar, logs the number and the server message, and shows a fixed server-error dialog.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.util.Log
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.models.MobileRBoxLessonData

/**
 * Callback for the subscription change result, passed as the change call's (String, String) -> Unit
 * success callback.
 */
internal class SubsBottomSheetResultHandler(
    private val viewHolder: ClassesAdapter.ClassesViewHolder,
    private val mainActivity: MainActivity,
    private val item: MobileRBoxLessonData,
    private val club: Club,
    private val refreshList: () -> Unit
) : (String, String) -> Unit {
    override fun invoke(errorNum: String, message: String) {
        // The check is on text, so "00" or " 0" count as errors; the progress bar is not dismissed
        // on this success path.
        if (errorNum == "0") {
            // Success
            viewHolder.showOrderConfirmationDialog(mainActivity, item, club, refreshList)

        } else {
            // Error message
            App.instance.dismissProgressBar()
            Log.e(
                "ERROR", "changeClientProduct API Call Failed in showSubsBottomSheet function:" +
                        "\nerrorNumber = $errorNum\nmessage = $message"
            )
            // The server's own message is only logged; the user always sees the same fixed text.
            OneButtonDialog(
                mainActivity, OneButtonDialog.ERROR_OCCURED,
                message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
            ).show()
        }
    }
}
