/*
 * Handles a failed request: when invoked, it hides the app-wide progress bar, logs the error, then
 * shows a one-button error dialog.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.util.Log
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog

//Failure lambda code
internal class VouchersBottomSheetFailure(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        App.instance.dismissProgressBar() //Close progress bar
        Log.e("ERROR", "changeClientProduct API Call Failed in showVouchersBottomSheet")
        // The dialog is attached to the activity given at construction, not to the application.
        OneButtonDialog(
            activity,
            OneButtonDialog.ERROR_OCCURED,
            message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
        ).show()
    }
}
