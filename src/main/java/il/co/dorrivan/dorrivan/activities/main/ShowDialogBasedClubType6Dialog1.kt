package il.co.dorrivan.dorrivan.activities.main

import android.app.Dialog

object ShowDialogBasedClubType6Dialog1: (Dialog) -> Unit {
    /**
     * Callback with no effect; it does not dismiss the dialog.
     */
    override fun invoke(p1: Dialog) {
    }
}
