/*
 * Handles the server's reply to a cancellation. Error number 0 counts as success and reloads the
 * club's cart screen and the order list. Any other value, null included, shows an error dialog
 * instead.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.Club

internal class CancelOrderResult(
    private val mainActivity: MainActivity,
    private val club: Club,
    private val refreshList: () -> Unit
) : (Int?, String?) -> Unit {
    override fun invoke(errorNumber: Int?, message: String?) {
        if (errorNumber == 0) {
            mainActivity.reloadCartFragment(club)
            // The view model is nullable, so the order list is re-fetched only when it exists.
            mainActivity.mainActivityViewModel?.getOrdersFromList()
        } else {
            // The server message is shown as is, and the error number and refreshList are wrapped
            // in CancelOrderErrorReload for the dialog.
            mainActivity.showErrorDialog(
                message,
                CancelOrderErrorReload(
                    errorNumber,
                    refreshList
                )
            )
        }
    }
}
