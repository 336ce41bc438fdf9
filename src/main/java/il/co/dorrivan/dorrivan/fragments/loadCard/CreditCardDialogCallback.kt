/*
 * Dialog callback that passes control to the main activity's credit-card handler and does nothing
 * when mainActivity is null.
 */
package il.co.dorrivan.dorrivan.fragments.loadCard

import android.app.Dialog

internal class CreditCardDialogCallback(
    private val fragment: LoadCardFragment
) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        fragment.mainActivity?.onClickCreditCard()
    }
}
