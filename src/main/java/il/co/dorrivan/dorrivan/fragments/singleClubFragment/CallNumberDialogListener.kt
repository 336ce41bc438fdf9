/*
 * Serves as the positive-button callback of the call dialog, handing the call over to the owning
 * SingleClubFragment.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.app.Dialog

/**
 * Ignores the Dialog argument and only calls owner.callNumber().
 */
internal class CallNumberDialogListener(val owner: SingleClubFragment) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        owner.callNumber()
    }
}
