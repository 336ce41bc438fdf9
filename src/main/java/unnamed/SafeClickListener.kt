/*
 * Wraps a click action so that only the first click in each defaultInterval window runs it. The
 * time of the last click that went through is kept per listener instance.
 */
package unnamed

import android.os.SystemClock
import android.view.View

/**
 * A click listener that ignores clicks coming less than defaultInterval milliseconds after the
 * last one it passed on, so a double tap doesn't run the action twice.
 */
class SafeClickListener(
    private val defaultInterval: Int = 1000,
    private val onSafeCLick: (View) -> Unit
) : View.OnClickListener {

    /**
     * Null before any click, so the first click always goes through.
     */
    private var lastTimeClicked: Long? = null

    override fun onClick(v: View) {
        // elapsedRealtime counts since boot, so changes to the wall clock don't affect the
        // interval.
        val now = SystemClock.elapsedRealtime()
        val last = lastTimeClicked
        // Example with an interval of 1000: a click passes at 5000, one at 5600 is dropped without
        // moving the timer, and one at 6000 passes.
        if (last != null && now - last < defaultInterval) return
        lastTimeClicked = now
        onSafeCLick(v)
    }
}
