/*
 * Click handler that ignores the view and calls App.instance.openWhatsappChat.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.view.View
import il.co.dorrivan.dorrivan.App

internal object OpenWhatsappDrawerLambda : (View) -> Unit {
    override fun invoke(v: View) = App.instance.openWhatsappChat()
}
