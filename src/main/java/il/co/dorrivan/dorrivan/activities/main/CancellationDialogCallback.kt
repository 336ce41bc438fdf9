/*
 * Wraps a no-argument block as a dialog callback and ignores the dialog it receives.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.app.Dialog

internal class CancellationDialogCallback(private val block: () -> Unit) : (Dialog) -> Unit {
    override fun invoke(it: Dialog) {
        block()
    }
}
