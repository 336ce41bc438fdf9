/*
 * Wraps a Kotlin function as a View.OnTouchListener, so each touch event goes to that function
 * with its view.
 */
package il.co.dorrivan.dorrivan.fragments.mainScreenFragment

import android.view.MotionEvent
import android.view.View

internal class OnTouchListenerAdapter(private val function: (View, MotionEvent) -> Boolean) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // The function's Boolean becomes the listener's result, and Android treats true as the
        // event being consumed.
        return function(view, event)
    }
}
