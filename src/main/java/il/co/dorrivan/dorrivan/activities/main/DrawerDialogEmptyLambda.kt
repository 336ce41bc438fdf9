/*
 * No-op dialog callback, for callers that require a dialog handler.
 */
package il.co.dorrivan.dorrivan.activities.main

import android.app.Dialog

internal object DrawerDialogEmptyLambda : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        // Do nothing
    }
}
