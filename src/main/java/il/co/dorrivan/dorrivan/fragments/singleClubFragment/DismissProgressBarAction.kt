/*
 * Callable asking the fragment's main activity, if present, to dismiss its progress bar.
 */
package il.co.dorrivan.dorrivan.fragments.singleClubFragment

internal class DismissProgressBarAction(val owner: SingleClubFragment) : () -> Unit {
    override fun invoke() {
        owner.mainActivity?.dismissProgressBar()
    }
}
