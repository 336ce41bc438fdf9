/*
 * Hides the main activity's progress bar, and does nothing when getMainActivity returns null.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

class VoucherCardClickedDismissAction(private val fragment: SearchFragmentNew) : () -> Unit  {
    override fun invoke() {
        fragment.getMainActivity()?.dismissProgressBar()
    }
}
