/*
 * Responds to a voucher card result. Only code "0" triggers a full club data reload through
 * Repository, and any other code returns without action. When the reload succeeds, the custom club
 * list and adapters are rebuilt. The club adapter is then refreshed on the UI thread, and the
 * progress bar is dismissed after a one-second delay. A non-"0" result code from the reload, or
 * the failure callback, dismisses the progress bar right away on the UI thread.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.os.Handler
import android.os.Looper
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.CLUB

class VoucherCardCodeHandler(private val mainFragment: MainScreenFragment) : (String, String) -> Unit {

    override fun invoke(code: String, message: String) {
        if (code == "0") {
            Repository.getFullClubData(
                    true,
                    { resultCode, _ ->
                        if (resultCode == "0") {
                            // These two calls run on whatever thread Repository uses for the
                            // callback, before the switch to the UI thread.
                            mainFragment.addListToCustomList(CLUB)
                            mainFragment.setEditTextAdapters(CLUB)
                            mainFragment.getMainActivity()?.runOnUiThread {
                                mainFragment.customClubsList?.let {
                                    mainFragment.clubAdapter?.setClubsList(it)
                                }

                                mainFragment.clubAdapter?.notifyDataSetChanged()

                                // Posting to the main looper delays the dismissal by 1000 ms after
                                // the adapter refresh.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    mainFragment.getMainActivity()?.dismissProgressBar()
                                }, 1000)
                            }
                        } else {
                            mainFragment.getMainActivity()?.runOnUiThread {
                                mainFragment.getMainActivity()?.dismissProgressBar()
                            }
                        }
                    },
                    {
                        mainFragment.getMainActivity()?.runOnUiThread {
                            mainFragment.getMainActivity()?.dismissProgressBar()
                        }
                    })
        }
    }
}
