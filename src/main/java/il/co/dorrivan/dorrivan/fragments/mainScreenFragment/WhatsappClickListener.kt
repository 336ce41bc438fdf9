/*
 * Ignores the clicked view and calls App.instance.openWhatsappChat() on every click.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.view.View

import il.co.dorrivan.dorrivan.App

internal object WhatsappClickListener : (View) -> Unit {
    override fun invoke(view: View) {
        App.instance.openWhatsappChat()
    }

}
