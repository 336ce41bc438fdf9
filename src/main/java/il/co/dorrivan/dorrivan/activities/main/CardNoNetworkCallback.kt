/*
 * Hides the activity's progress bar and is given to the network availability check.
 */
package il.co.dorrivan.dorrivan.activities.main

internal class CardNoNetworkCallback(private val activity: MainActivity) : (() -> Unit) {
    override fun invoke() {
        activity.dismissProgressBar()
    }
}
