/*
 * Reacts to a pressed/released callback from the single-club screen by showing a call confirmation
 * with the club's phone. The dialog's positive button then calls owner.callNumber through
 * CallNumberDialogListener.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.content.Context

import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog

/**
 * Acts only on a press (true). Release, missing club details or a null phone show no dialog.
 */
internal class ShowCallDialogListener(val owner: SingleClubFragment, val hostContext: Context) : (Boolean) -> Unit {
    override fun invoke(isPressed: Boolean) {
        if (isPressed) {
            // The phone is read at press time, so the most recently loaded club details are used.
            owner.singleClubDetails?.phone?.let { phone ->
                TwoButtonDialog(
                        hostContext,
                        TwoButtonDialog.TwoButtonDialogType.CALL_NUMBER,
                        phone,
                        onPositiveButtonClick = CallNumberDialogListener(owner)
                ).show()
            }

        }
    }
}
