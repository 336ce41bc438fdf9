/*
 * Singleton placeholder for a (Dialog) -> Unit parameter, where DismissDialogAction would dismiss
 * instead.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.app.Dialog

/**
 * Ignores the dialog; invoking it has no effect and does not dismiss.
 */
internal object NoOpDialogAction : (Dialog) -> Unit {
    override fun invoke(it: Dialog) {}

}
