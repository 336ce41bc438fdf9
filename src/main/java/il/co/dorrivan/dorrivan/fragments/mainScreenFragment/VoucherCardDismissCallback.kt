/*
 * Dismisses the main activity's progress bar on the UI thread, doing nothing when getMainActivity
 * returns null.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

class VoucherCardDismissCallback(private val mainFragment: MainScreenFragment) : () -> Unit {

    override fun invoke() {
        mainFragment.getMainActivity()?.runOnUiThread {
            mainFragment.getMainActivity()?.dismissProgressBar()
        }
    }
}
