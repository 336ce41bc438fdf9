/*
 * Adapts a Kotlin function to View.OnTouchListener; both arguments are asserted non-null, and the
 * function's result decides whether the touch is consumed.
 */
package il.co.dorrivan.dorrivan.fragments.searchFragmentNew

import android.view.MotionEvent
import android.view.View

class TouchListenerAdapter(private val function : (View, MotionEvent) -> Boolean):View.OnTouchListener{
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return function.invoke(v!!,event!!)
    }
}
