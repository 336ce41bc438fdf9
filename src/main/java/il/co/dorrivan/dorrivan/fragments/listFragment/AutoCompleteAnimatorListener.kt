/*
 * Implements every Animator listener callback with an empty body, so any animation it is attached
 * to runs with no reaction to start, end, cancel or repeat.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import android.animation.Animator

class AutoCompleteAnimatorListener: Animator.AnimatorListener
{
    override fun onAnimationRepeat(animation: Animator)
    {

    }

    override fun onAnimationEnd(animation: Animator)
    {

    }

    override fun onAnimationCancel(animation: Animator)
    {

    }

    override fun onAnimationStart(animation: Animator)
    {

    }

}
