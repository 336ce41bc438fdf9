/*
 * Dialog callback that reruns the fragment's load-card click handler with the view captured at
 * construction and ignores the dialog it receives.
 */
package il.co.dorrivan.dorrivan.fragments.loadCard

import android.app.Dialog
import android.view.View

internal class LoadCardClickDialogCallback(
    private val fragment: LoadCardFragment,
    private val view: View
) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        fragment.onLoadCardClicked(view)
    }
}
