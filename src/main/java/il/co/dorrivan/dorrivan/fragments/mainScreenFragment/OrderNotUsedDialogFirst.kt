/*
 * A dialog callback bound to one unused order; when invoked, it ignores the dialog and asks the
 * fragment to check the location network provider with the order ID as a string.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.app.Dialog
import il.co.dorrivan.dorrivan.models.LastOrderNotUsed

internal class OrderNotUsedDialogFirst(
    private val fragment: MainScreenFragment,
    private val lastOrderNotUsed: LastOrderNotUsed
) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        fragment.checkLocationNetworkProvider(lastOrderNotUsed.orderID.toString())
    }
}
