/*
 * A second dialog callback with the same behaviour: it ignores the dialog and passes the unused
 * order's ID, as a string, to the fragment's location network provider check.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.app.Dialog
import il.co.dorrivan.dorrivan.models.LastOrderNotUsed

internal class OrderNotUsedDialogSecond(
    private val fragment: MainScreenFragment,
    private val lastOrderNotUsed: LastOrderNotUsed
) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        fragment.checkLocationNetworkProvider(lastOrderNotUsed.orderID.toString())
    }
}
