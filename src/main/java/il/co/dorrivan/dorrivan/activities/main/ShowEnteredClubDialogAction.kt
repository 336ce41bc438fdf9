/*
 * Each call builds a new EnteredClubDialog of the ORDERED_CLASS type for the stored club and time
 * stamp, with a null third argument. It hands that dialog a fresh OpenOrderScreenAction, which
 * opens the order screen only if the network is up.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.dialogs.EnteredClubDialog
import il.co.dorrivan.dorrivan.models.Club

class ShowEnteredClubDialogAction(
    private val withHint: String,
    private val mainActivity: MainActivity,
    private val club: Club,
    private val timeStamp: Long,
) : () -> Unit {
    override fun invoke() {
        // Only the exact string "false" turns the hint off; "False" or any other text turns it on.
        EnteredClubDialog(
            mainActivity,
            club,
            null,
            EnteredClubDialog.EnterClubDialogType.ORDERED_CLASS,
            timeStamp,
            withHint != "false",
            OpenOrderScreenAction(mainActivity)
        ).show()
    }
}
