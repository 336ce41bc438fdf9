/*
 * Shows the keyboard for the categories text box and animates the categories arrow to 180 degrees;
 * CategoriesFocusHandler turns it back to 0 when focus is lost.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import il.co.dorrivan.dorrivan.R

class CategoriesArrowAction(private val view: View, private val fragment: SearchFragmentNew) : ()->Unit{
    override fun invoke() {
        view.findViewById<EditText>(R.id.edittext_categories)?.apply {
            fragment.app.showKeyboard(fragment.context, this)
        }

        view.findViewById<ImageView>(R.id.categories_arrow)?.animate()?.rotation(180f)
    }
}
