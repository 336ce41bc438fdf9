/*
 * Singleton dialog callback that ignores its argument and does nothing.
 */
package il.co.dorrivan.dorrivan.fragments.loadCard

import android.app.Dialog

internal object NoOpDialogCallback : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        // No-op
    }
}
