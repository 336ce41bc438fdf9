/*
 * Turns the categories arrow back to 0 degrees when focus is lost; gaining focus does nothing, and
 * a missing arrow is skipped.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.view.View
import android.widget.ImageView
import il.co.dorrivan.dorrivan.R

class CategoriesFocusHandler(private val view : View) : (View, Boolean) -> Unit{
    override fun invoke(v: View, hasFocus: Boolean) {
        if(!hasFocus){
            view.findViewById<ImageView>(R.id.categories_arrow)?.animate()
                ?.rotation(0f)
        }
    }
}
