/*
 * Does nothing when invoked, and serves as the failure callback when the product list reloads.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

internal object VoucherCardClickedEmpty : () -> Unit {

    override fun invoke() {
    }
}
