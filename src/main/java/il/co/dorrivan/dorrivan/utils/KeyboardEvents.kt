/*
 * Detects whether the soft keyboard is showing by comparing the full root view height with the
 * window's visible display frame on every global layout pass. A subclass supplies
 * onKeyboardVisibility, which is called only when the detected state flips. Each registered view
 * gets its own layout listener, kept in a map so it can be detached later; registering a view
 * again first removes its earlier listener.
 */
package il.co.dorrivan.dorrivan.utils

import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import java.util.HashMap

abstract class KeyboardEvents {

    /**
     * One listener per view, because setKeyboardListener removes any existing entry before adding
     * a new one.
     */
    private val viewListeners = HashMap<View, ViewTreeObserver.OnGlobalLayoutListener>()

    abstract fun onKeyboardVisibility(isVisible: Boolean, keyboardHeight: Int)

    /**
     * Returns null for a null view and Unit otherwise, including when the parent is not a
     * ViewGroup and nothing is registered.
     */
    fun setKeyboardListener(view: View? = null): Unit? {
        if (view == null) return null
        val rootView = (view.parent as? ViewGroup) ?: return Unit
        removeKeyboardListener(view)
        val currentListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            val defaultKeyboardHeightDP = 100
            // The threshold is 148 dp, which becomes 444 px at a display density of 3.0.
            val EstimatedKeyboardDP = defaultKeyboardHeightDP + 48
            // Holds the last reported state and starts false, so a first layout with no keyboard
            // reports nothing.
            var alreadyOpen = false
            override fun onGlobalLayout() {
                val estimatedKeyboardHeight = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        EstimatedKeyboardDP.toFloat(),
                        view.resources.displayMetrics
                ).toInt()
                rootView.getWindowVisibleDisplayFrame(rect)
                // The part of the root view hidden below the visible frame is taken as the keyboard
                val heightDiff = rootView.rootView.height - (rect.bottom - rect.top)
                // Example: a 2000 px root with a 1200 px visible frame gives 800 px, which is at
                // least 444 px, so the keyboard counts as shown.
                val isShown = heightDiff >= estimatedKeyboardHeight
                if (isShown == alreadyOpen) {
                    return
                }
                alreadyOpen = isShown
                onKeyboardVisibility(isShown, heightDiff)
            }
        }
        view.viewTreeObserver?.addOnGlobalLayoutListener(currentListener)
        viewListeners.put(view, currentListener)
        return Unit
    }

    fun removeKeyboardListener(view: View? = null): ViewTreeObserver.OnGlobalLayoutListener? {
        if (view == null) return null
        // Returns null when this view has no listener registered here.
        val lis = viewListeners[view] ?: return null
        view.viewTreeObserver?.removeOnGlobalLayoutListener(lis)
        return viewListeners.remove(view)
    }
}
