/*
 * No-argument callback that hides the main activity's progress bar, and does nothing when
 * mainActivity is null.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

private class DismissProgressAction(
    private val mapFragment: MapFragment
) :
    () -> Unit {
    override fun invoke() {
        mapFragment.mainActivity?.dismissProgressBar()
    }
}
