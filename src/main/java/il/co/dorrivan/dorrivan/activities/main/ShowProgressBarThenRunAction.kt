/*
 * Nothing here hides the bar again; the block runs right after on the same thread, and any later
 * hiding is up to it.
 */
package il.co.dorrivan.dorrivan.activities.main

/**
 * Progress bar is shown before the wrapped block runs.
 */
class ShowProgressBarThenRunAction(private val mainActivity: MainActivity, private val block: () -> Unit) :
    () -> Unit {
    override fun invoke() {
        with(mainActivity) {
            showProgressBar()
        }
        block.invoke()
    }
}
