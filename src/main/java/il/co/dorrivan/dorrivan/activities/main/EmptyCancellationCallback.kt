/*
 * A singleton that does nothing, for places that need a cancellation action with no effect.
 */
package il.co.dorrivan.dorrivan.activities.main

internal object EmptyCancellationCallback : () -> Unit {
    override fun invoke() {

    }
}
