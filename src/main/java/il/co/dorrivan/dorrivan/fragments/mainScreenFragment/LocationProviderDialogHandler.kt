/*
 * A dialog callback that ignores the dialog it is given.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.app.Dialog

object LocationProviderDialogHandler:(Dialog)->Unit{
    override fun invoke(dialog: Dialog) {
    }
}
