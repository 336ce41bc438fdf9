/*
 * Completion for the card flow: runs the caller's callback first, then closes any date dialog and
 * hides the progress bar.
 */
package il.co.dorrivan.dorrivan.activities.main

internal class CardOrderCompletedCallback(
    private val callback: () -> Unit,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        callback()
        activity.pickDateDialog?.dismiss()
        activity.dismissProgressBar()
    }
}
