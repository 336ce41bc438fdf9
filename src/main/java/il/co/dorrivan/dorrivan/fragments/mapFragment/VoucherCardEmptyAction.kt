/*
 * A no-argument callback whose invocation has no effect.
 */
package il.co.dorrivan.dorrivan.fragments.mapFragment

private object VoucherCardEmptyAction : () -> Unit {
    override fun invoke() {

    }
}
