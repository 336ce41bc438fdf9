package il.co.dorrivan.dorrivan.fragments.loadCard

import android.app.Dialog

/**
 * Does nothing, exactly like NoOpDialogCallback.
 */
internal object NoOpDialogCallbackTwo : (Dialog) -> Unit   {
    override fun invoke(po1: Dialog) {
        // No-op
    }
}
