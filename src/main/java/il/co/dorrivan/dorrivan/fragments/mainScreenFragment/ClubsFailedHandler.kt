/*
 * A callback for a failed clubs load: it notifies the fragment first, then dismisses the progress
 * bar if an activity is attached.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

internal class ClubsFailedHandler(private val fragment: MainScreenFragment) : () -> Unit {
    override fun invoke() {
        fragment.onGetClubsDataFail()
        fragment.mainActivity?.dismissProgressBar()
    }
}
