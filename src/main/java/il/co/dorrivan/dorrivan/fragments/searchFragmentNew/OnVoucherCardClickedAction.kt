/*
 * Handles the result of a voucher card click. On success it calls addListToCustomList with CLUB,
 * then on the UI thread gives customClubsList to clubAdapter and redraws every row. On failure it
 * only dismisses the progress bar.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.os.Handler
import android.os.Looper
import il.co.dorrivan.dorrivan.utils.CLUB

class OnVoucherCardClickedAction(private val fragment: SearchFragmentNew) :
    (String?, String?) -> Unit {

    override fun invoke(errorNumber: String?, message: String?) {
        // Only errorNumber "0" refreshes the list; any other value, null included, just hides the
        // progress bar.
        if (errorNumber == "0") {
            fragment.addListToCustomList(CLUB)
            fragment.getMainActivity()?.runOnUiThread {
                fragment.customClubsList?.let {
                    fragment.clubAdapter?.setClubsList(it)
                }
                fragment.clubAdapter?.notifyDataSetChanged()
                // The progress bar is dismissed 1000 ms after the redraw, on the main looper.
                Handler(Looper.getMainLooper()).postDelayed({
                    fragment.getMainActivity()?.dismissProgressBar()
                }, 1000)
            }
        } else {
            fragment.getMainActivity()?.runOnUiThread {
                fragment.getMainActivity()?.dismissProgressBar()
            }
        }
    }
}
