/*
 * View click handler delegating to the application's openWhatsappChat; the view argument is
 * ignored.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.view.View
import il.co.dorrivan.dorrivan.App

internal object OpenWhatsappLambda : (View) -> Unit {
  override fun invoke(v: View) = App.instance.openWhatsappChat()
}
