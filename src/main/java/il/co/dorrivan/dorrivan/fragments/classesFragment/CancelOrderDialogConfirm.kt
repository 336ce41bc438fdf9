/*
 * Runs when the user confirms a cancellation. It shows the progress bar, then asks the repository
 * to cancel the order by id. A failed call is routed to CancelOrderFailure and a server reply to
 * CancelOrderResult.
 */
package il.co.dorrivan.dorrivan.fragments.classesFragment

import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.models.Club
import il.co.dorrivan.dorrivan.utils.Repository

internal class CancelOrderDialogConfirm(
    private val mainActivity: MainActivity,
    private val mobileOrderDataId: Int,
    private val club: Club,
    private val refreshList: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // CancelOrderFailure dismisses this progress bar when the call fails.
        mainActivity.showProgressBar()
        // The first parameter of cancelOrder keeps its default value
        Repository.cancelOrder(
            mobileOrderDataId = mobileOrderDataId,
            onFailure = CancelOrderFailure(
                mainActivity
            ),
            onResponse = CancelOrderResult(
                mainActivity,
                club,
                refreshList
            )
        )
    }
}
