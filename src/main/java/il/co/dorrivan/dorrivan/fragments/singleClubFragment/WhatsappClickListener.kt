/*
 * Click handler that ignores the view and asks the app instance to open a WhatsApp chat.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

import android.view.View

import il.co.dorrivan.dorrivan.App

object WhatsappClickListener : (View) -> Unit {
    override fun invoke(view: View) {
        App.instance.openWhatsappChat()
    }
}
