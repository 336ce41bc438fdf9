/*
 * A callable object that delegates each call to the block it was built with.
 */
package il.co.dorrivan.dorrivan.activities.main

class RunBlockAction(private val block: () -> Unit) : () -> Unit {
    /**
     * Only forwards to the wrapped block, adding no behaviour of its own.
     */
    override fun invoke() {
        block.invoke()
    }
}
