/*
 * A shared zero-argument callback; invoking it does nothing at all.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

internal object ArgumentsNoOp : () -> Unit {
    override fun invoke() {}
}
