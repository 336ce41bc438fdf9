/*
 * Dialog callback that clears every stored app preference, then finishes the main activity,
 * ignoring the dialog.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.app.Dialog

internal class ClearPrefsAndFinishLambda(private val activity: MainActivity) : (Dialog) -> Unit {
  override fun invoke(dialog: Dialog) {
    activity.app.prefs.edit().clear().apply()
    activity.finish()
  }
}
