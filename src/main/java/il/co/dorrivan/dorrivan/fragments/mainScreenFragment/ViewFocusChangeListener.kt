/*
 * Wraps a lambda as a View.OnFocusChangeListener; the view is asserted non-null with !! before
 * each call.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.view.View

internal class ViewFocusChangeListener(
    private val function: (View, Boolean) -> Unit
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) = function.invoke(view!!, hasFocus)

}
