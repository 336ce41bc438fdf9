/*
 * Used as a suspend block that receives a CoroutineScope, ignores it and hides the confirm-order
 * button. It touches a view, so it must run on the main thread.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import il.co.dorrivan.dorrivan.R

import kotlinx.coroutines.CoroutineScope

internal class HideConfirmOrderButton(private val fragment: MainScreenFragment) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing when the fragment has no root view or the layout lacks this button.
        fragment.rootView?.findViewById<AppCompatTextView>(R.id.confirm_club_order_btn)?.visibility  = View.GONE
    }
}
