/*
 * A callback for a successful clubs load: it passes the first string to the fragment, records the
 * fetch time in UserSingleton, then hides the progress bar.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import il.co.dorrivan.dorrivan.utils.UserSingleton

internal class ClubsLoadedHandler(private val fragment: MainScreenFragment) : (String?, String?) -> Unit {
    override fun invoke(first: String?, second: String?) {
        // A null first argument skips the fragment update, but the timestamp and progress bar
        // steps still run; the second argument is never read.
        first?.let {
            fragment.onGetClubsDataSuccess(it)
        }
        UserSingleton.getFullClubsTimestamp = System.currentTimeMillis()
        fragment.mainActivity?.dismissProgressBar()
    }
}
