/*
 * Runs when the voucher change request fails outright: it hides the app-wide progress bar, logs
 * the failure and shows a one-button error dialog with fixed server text on the given activity.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import android.util.Log
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog

internal class VouchersBottomSheetFailureHandler(
    private val mainActivity: MainActivity
) : () -> Unit {
    override fun invoke() {
        App.instance.dismissProgressBar()
        Log.e("ERROR", "changeClientProduct API Call Failed in showVouchersBottomSheet")
        OneButtonDialog(
            mainActivity,
            OneButtonDialog.ERROR_OCCURED,
            message = "שגיאת שרת\nיש לנסות מאוחר יותר\nאו לפנות לתמיכה של פריפיט"
        ).show()
    }
}
