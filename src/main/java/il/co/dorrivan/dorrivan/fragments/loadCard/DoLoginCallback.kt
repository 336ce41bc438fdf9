/*
 * Handles the login API result for a chosen company. Code "0" saves the company id on the shared
 * login data, marks the user as having vouchers and sends the fragment to the main screen. Every
 * other code, null included, shows a non-cancelable error dialog, and closing that dialog clears
 * the progress bar.
 */
package il.co.dorrivan.dorrivan.fragments.loadCard

import android.util.Log
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.utils.UserSingleton

internal class DoLoginCallback(
    private val companyId: String,
    private val fragment: LoadCardFragment
) : (String?, String?) -> Unit {
    override fun invoke(returnCode: String?, errorMessage: String?) {
        // This is logged for every return code, so on its own it does not mean the login
        // succeeded.
        Log.d("LoadCardFrag", "DEBUG: inside doLogin -> ON_SUCCESS")
        when (returnCode) {
            "0" -> {
                // success
                UserSingleton.userLoginData?.companyId = companyId
                // If userLoginData is null, both writes are skipped without notice, yet the
                // navigation on the next line still runs.
                UserSingleton.userLoginData?.hasVouchers = true
                fragment.goToMainScreen()
            }
            "1", "2", "3", "11", "12", "13", "14", "15", "100", "101", "102", "103", "104", "105", "106" -> {
                OneButtonDialog(fragment.activity, OneButtonDialog.ERROR_OCCURED, message = errorMessage.toString()).apply {
                    show()
                    setCancelable(false)
                    // For the listed codes, as for any other non-zero code, the progress bar
                    // clears when the dialog closes.
                    setOnDismissListener {
                        App.instance.dismissProgressBar()
                    }
                }
            }
            else -> {
                OneButtonDialog(
                    fragment.activity,
                    OneButtonDialog.ERROR_OCCURED,
                    message = errorMessage.toString()
                ).apply {
                    show()
                    setCancelable(false)
                    // The progress bar stays visible while the dialog is open and clears only when
                    // the dialog is dismissed; a null errorMessage appears as "null".
                    setOnDismissListener {
                        App.instance.dismissProgressBar()
                    }
                }
            }
        }
    }
}
