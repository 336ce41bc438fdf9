/*
 * Reloads orders, then redraws the prepaid balance; onResume runs it each time.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

internal class RefreshOrdersAndPrepaidAmount(private val fragment: MainScreenFragment) :(() -> Unit) {

    override fun invoke() {
        fragment.mainActivity?.mainActivityViewModel?.getOrdersFromList()
        fragment.updateUserPrePaidAmount()
    }

}
