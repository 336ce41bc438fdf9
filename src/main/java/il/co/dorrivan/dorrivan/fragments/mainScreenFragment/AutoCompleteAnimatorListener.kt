/*
 * Reacts to the end of an animation by expanding the dropdown of whichever input field has focus.
 * Only the end callback does anything; the start, repeat and cancel callbacks are empty. Views are
 * looked up on the fragment's rootView each time, so a null rootView skips all work.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.animation.Animator
import android.widget.EditText

import il.co.dorrivan.dorrivan.R

import net.cachapa.expandablelayout.ExpandableLayout

import unnamed.delay

class AutoCompleteAnimatorListener(private val transitionY: Float?,private val fragment:MainScreenFragment) : Animator.AnimatorListener{
    override fun onAnimationEnd(animation: Animator) {
        // Only an offset of exactly 180f acts; null or any other value does nothing.
        if(transitionY == 180f) {
            if(fragment.rootView?.findViewById<EditText>(R.id.edittext_city_tv)?.hasFocus() == true){
                // Focus is read when the animation ends, and the expand is handed to delay with
                // 1000L. Each of the three checks runs on its own.
                delay(1000L){
                    fragment.rootView?.findViewById<ExpandableLayout>(R.id.city_dropdown)?.expand()
                }
            }

            if(fragment.rootView?.findViewById<EditText>(R.id.edittext_gym_tv)?.hasFocus() == true){
                delay(1000L){
                    fragment.rootView?.findViewById<ExpandableLayout>(R.id.club_dropdown)?.expand()
                }
            }

            if(fragment.rootView?.findViewById<EditText>(R.id.edittext_categories)?.hasFocus() == true){
                delay(1000L){
                    fragment.rootView?.findViewById<ExpandableLayout>(R.id.category_dropdown)?.expand()
                }
            }
        }
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
