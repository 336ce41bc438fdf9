/*
 * Picks a vertical offset from whichever input field has focus. It then either hands the offset to
 * animateAutoCompleteView or slides mainLayout back to zero.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout

import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.utils.CATEGORY
import il.co.dorrivan.dorrivan.utils.CITY
import il.co.dorrivan.dorrivan.utils.CLUB

//Moves the main layout according to the focused input field
fun MainScreenFragment.applyLayoutHeight(isClicked:Boolean){
    val city = rootView?.findViewById<EditText>(R.id.edittext_city_tv)?.hasFocus() == true
    // Fields are ranked: isClicked or city first, then club, then category. At most one flag is
    // true.
    val club = if(isClicked || city) false else rootView?.findViewById<EditText>(R.id.edittext_gym_tv)?.hasFocus() == true
    val category = if(isClicked || city || club) false else rootView?.findViewById<EditText>(R.id.edittext_categories)?.hasFocus() == true
    var transitionY = 200f

    if(isClicked || city){
        // A missing container or height falls back to 200f or 220f. Both are positive, so they
        // reset.
        transitionY = rootView?.findViewById<ConstraintLayout>(R.id.edittext_city_tv_container)?.height(CITY)?.toFloat()?:200f
    }else if(club){
        transitionY = rootView?.findViewById<ConstraintLayout>(R.id.edittext_gym_tv_container)?.height(CLUB)?.toFloat()?:220f
    }else if(category){
        transitionY = rootView?.findViewById<ConstraintLayout>(R.id.edittext_categories_tv_container)?.height(CATEGORY)?.toFloat()?:220f
    }else {
        transitionY = 0f
    }

    // Only a negative offset animates, pushed 50 further, so -120 becomes -170. Zero from no focus
    // resets over 200 ms.
    if(transitionY< 0f){
        animateAutoCompleteView(transitionY-50)
    }else{
        val viewTofocus = rootView?.findViewById<ConstraintLayout>(R.id.mainLayout)
        viewTofocus?.animate()?.translationY(0f)?.duration = 200L
    }
}
