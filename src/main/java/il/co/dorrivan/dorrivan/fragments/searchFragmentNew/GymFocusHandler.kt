/*
 * Turns the gym icon back to 0 degrees when focus is lost, undoing ClubTouchHandler's 180-degree
 * turn; gaining focus does nothing.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.view.View
import android.widget.ImageView
import il.co.dorrivan.dorrivan.R

class GymFocusHandler (private val view : View): (View, Boolean) -> Unit{
    override fun invoke(v: View, hasfocus: Boolean) {
        if(!hasfocus){
            view.findViewById<ImageView>(R.id.gym_icon)?.animate()
                ?.rotation(0f)
        }
    }
}
