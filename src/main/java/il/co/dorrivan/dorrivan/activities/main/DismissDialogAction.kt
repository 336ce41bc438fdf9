/*
 * One shared instance serves every caller that expects a (Dialog) -> Unit callback.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.app.Dialog

object DismissDialogAction : (Dialog) -> Unit {
    /**
     * Dismisses the dialog it is given and does nothing else.
     */
    override fun invoke(dialog: Dialog) {
        dialog.dismiss()
    }
}
