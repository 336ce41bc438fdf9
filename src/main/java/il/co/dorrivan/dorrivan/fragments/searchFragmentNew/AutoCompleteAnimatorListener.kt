package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.animation.Animator
import android.widget.EditText
import il.co.dorrivan.dorrivan.R
import net.cachapa.expandablelayout.ExpandableLayout
import unnamed.delay

/**
 * Listener used to be notified when slide in/out of auto-complete layout is complete.
 * We use the listener as a trigger for when to expand the corresponding dropdown.
 *
 * @param transitionY - helps determine what animation was finished.
 */
class AutoCompleteAnimatorListener(private val transitionY: Float, private val fragment : SearchFragmentNew) : Animator.AnimatorListener{
    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {
        // Only the slide whose transitionY is 180 opens a dropdown. Any other finished animation
        // does nothing.
        if(transitionY == 180f) {
            fragment.view?.findViewById<EditText>(R.id.edittext_categories)?.let {
                // Focus is checked before the 1000 ms wait. The view is looked up again inside the
                // lambda, so a destroyed view is skipped.
                if (it.hasFocus()) delay(1000L) { fragment.view?.findViewById<ExpandableLayout>(R.id.category_dropdown)?.expand() }
            }

            fragment.view?.findViewById<EditText>(R.id.edittext_gym_tv)?.let {
                if (it.hasFocus()) delay(1000L) { fragment.view?.findViewById<ExpandableLayout>(R.id.club_dropdown)?.expand() }
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
}
