/*
 * Singleton view callback that ignores the view and does nothing.
 */
package il.co.dorrivan.dorrivan.fragments.loadCard

import android.view.View

internal object NoOpViewCallback : (View) -> Unit {
    override fun invoke(view: View) {
        // No-op
    }
}
