/*
 * Adapts a Kotlin function to View.OnFocusChangeListener and forwards each focus change, asserting
 * the view is non-null.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.view.View

class FocusChangeListenerAdapter(private val function: (View, Boolean) -> Unit) :
    View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        function.invoke(v!!,hasFocus)
    }

}
