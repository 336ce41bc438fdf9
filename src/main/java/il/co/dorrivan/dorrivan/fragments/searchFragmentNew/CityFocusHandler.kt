/*
 * Turns the city icon back to 0 degrees when focus is lost, undoing the 180-degree turn
 * CityTouchHandler applies; gaining focus does nothing.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.view.View
import android.widget.ImageView
import il.co.dorrivan.dorrivan.R

class CityFocusHandler(private val view: View) : (View, Boolean) -> Unit{
    override fun invoke(v: View, hasfocus: Boolean) {
        if(!hasfocus){
            view.findViewById<ImageView>(R.id.city_icon_no_perms)?.animate()
                ?.rotation(0f)
        }
    }
}
