/*
 * Dialog callback that triggers the load-card click again, but only when the captured view is the
 * fragment's load_card_btn.
 */
package il.co.dorrivan.dorrivan.fragments.loadCard

import android.app.Dialog
import android.view.View
import android.widget.TextView
import il.co.dorrivan.dorrivan.R

internal class LoadCardSuccessDialogCallback(
    private val view: View,
    private val fragment: LoadCardFragment
) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        // When rootView is null, the lookup returns null, and the captured non-null view never
        // matches it, so the cast below runs only once the button has been found.
        if (view == fragment.rootView?.findViewById<TextView>(R.id.load_card_btn)) {
            fragment.onLoadCardClicked(
                (fragment.rootView?.findViewById<TextView>(R.id.load_card_btn) as TextView)
            )
        }
    }
}
