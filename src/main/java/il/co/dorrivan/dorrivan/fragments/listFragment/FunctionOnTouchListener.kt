/*
 * Adapts a Kotlin lambda to View.OnTouchListener, so a touch handler can be written inline;
 * onTouch passes the view and event through and returns the lambda's answer.
 */
package il.co.dorrivan.dorrivan.fragments.listFragment

import android.view.MotionEvent
import android.view.View

/**
 * Returning true from function consumes the touch event, as View.OnTouchListener defines.
 */
class FunctionOnTouchListener(
    private val function: (view: View, event: MotionEvent) -> Boolean
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return function(view, event)
    }
}
