/*
 * Shows the dialog for a confirmed entry. With no activity attached it does nothing; otherwise it
 * opens the ENTERED_CLUB dialog with the club's name.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.EnteredClubDialog
import il.co.dorrivan.dorrivan.models.Club

import kotlinx.coroutines.CoroutineScope

internal class EnterClubDialogAction(private val fragment: MainScreenFragment, private val chosenClub: Club) : (suspend (CoroutineScope) -> Unit) {

    override suspend fun invoke(scope: CoroutineScope) {
        val mainActivity = fragment.mainActivity ?: return
        EnteredClubDialog(mainActivity, clubName = chosenClub.name, type =  EnteredClubDialog.EnterClubDialogType.ENTERED_CLUB).show()
        // The confirm-arrival button is hidden after the dialog opens; onArguments shows it again
        // only for a club that has an order today.
        fragment.rootView?.findViewById<AppCompatTextView>(R.id.confirm_club_order_btn)?.visibility  = View.GONE
    }

}
