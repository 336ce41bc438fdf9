/*
 * Supplies a shared no-argument callback whose invocation has no effect.
 */
package il.co.dorrivan.dorrivan.activities.main

internal object UpdateUserAmountAction : () -> Unit {
    override fun invoke() {
        // No-op
    }
}
