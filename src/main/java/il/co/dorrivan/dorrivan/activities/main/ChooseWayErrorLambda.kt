/*
 * Hides the main activity's progress bar, then shows a one-button error dialog with a fixed
 * message.
 */
package il.co.dorrivan.dorrivan.activities.main

import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog

internal class ChooseWayErrorLambda(private val activity: MainActivity) : () -> Unit {
  override fun invoke() {
    activity.dismissProgressBar()
    OneButtonDialog(activity, OneButtonDialog.ERROR_OCCURED, message = "שגיאת שרת, אנא פנה לfreefit").show()
  }
}
