/*
 * Counterpart of SubsBottomSheetResultHandler for a call that brings no reply; both end in the
 * same server-error dialog.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.util.Log
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog

class SubsBottomSheetFailure(private val mainActivity: MainActivity) : () -> Unit {
    /**
     * Failure path without error details: dismisses the progress bar, logs, then shows the same
     * server error dialog.
     */
    override fun invoke() {
        with(mainActivity) {
            App.instance.dismissProgressBar()
            Log.e(
                "ERROR",
                "changeClientProduct API Call Failed in showSubsBottomSheet"
            )
            // Inside with, this is mainActivity; message is passed by name, so the other optional
            // arguments keep their defaults.
            OneButtonDialog(
                this, OneButtonDialog.ERROR_OCCURED,
                message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של ספורטלי"
            ).show()
        }
    }
}
