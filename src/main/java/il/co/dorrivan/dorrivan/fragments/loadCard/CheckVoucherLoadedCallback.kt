/*
 * Handles the result of a voucher check through a two-string callback. A return code of "0" counts
 * as success, and any other value, null included, counts as failure. On success it looks at
 * UserSingleton's active product list to choose between a voucher-not-yet-used dialog and an
 * already-used error. On failure it dismisses the app-wide progress bar, logs the error and shows
 * the error text. The fragment supplies only the host activity and the string resources.
 */
package il.co.dorrivan.dorrivan.fragments.loadCard

import android.util.Log
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.utils.UserSingleton

internal class CheckVoucherLoadedCallback(
    private val voucherCode: String,
    private val fragment: LoadCardFragment
) : (String?, String?) -> Unit  {
    override fun invoke(returnCode: String?, errorMessage: String?) {
        when (returnCode) {
            "0" -> {
                // check if voucher is in the user's active product list
                if (UserSingleton.isVoucherInActiveProductList(voucherCode)) {
                    //not yet loaded to the wallet
                    OneButtonDialog(fragment.activity, OneButtonDialog.VOUCHER_LOADED_BUT_NOT_USED ).apply {
                        show()
                        // The dialog is made non-cancelable after show, so the back key cannot
                        // close it.
                        setCancelable(false)
                    }
                } else { //already loaded
                    OneButtonDialog(fragment.activity, OneButtonDialog.ERROR_OCCURED, message = fragment.getString(R.string.voucher_already_used)).apply {
                        show()
                        setCancelable(false)
                    }
                }
            }
            else -> {
                App.instance.dismissProgressBar()
                Log.e("ERROR", "getAllProductsList API Call Failed in LoadCardFragment on handleCheckVoucherApiResponse function")
                // A null errorMessage appears as the literal text "null" because Kotlin's toString
                // works on nullable values.
                OneButtonDialog(fragment.activity, OneButtonDialog.ERROR_OCCURED, message = errorMessage.toString()).show()
            }
        }
    }
}
