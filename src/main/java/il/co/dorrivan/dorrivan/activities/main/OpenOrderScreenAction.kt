/*
 * Callback bound to one MainActivity that opens a fresh OrderScreenFragment;
 * ShowEnteredClubDialogAction passes it to the dialog it builds.
 */
package il.co.dorrivan.dorrivan.activities.main

import androidx.core.os.bundleOf
import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.fragments.orderScreenFragment.OrderScreenFragment

class OpenOrderScreenAction(private val mainActivity: MainActivity) : () -> Unit {
    override fun invoke() {
        with(mainActivity) {
            // With no network this does nothing, so the progress bar is not dismissed here.
            if (app.isNetworkAvailable(mainActivity)) {
                dismissProgressBar()
                // The fragment opens through the global ACTIVITY, not mainActivity; with ACTIVITY
                // null nothing opens, though the bar is already hidden.
                val bundle = bundleOf()
                // Order screen opens with an empty bundle.
                ACTIVITY?.open(OrderScreenFragment::class.java.newInstance(), bundle, null)
            }
        }
    }
}
