/*
 * Builds its only view in code, so it needs no layout resource; its flags are fixed at
 * construction and the view is set once in onCreate.
 */
package il.co.dorrivan.dorrivan.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.ProgressBar

/**
 * The spinner shown while a request runs (App, MainActivity, Splash and HealthActivity
 * showProgressBar/dismissProgressBar). Its only view is a ProgressBar made in code, on a
 * transparent window. Back and outside taps don't close it; the caller dismisses it.
 */
class CustomProgressDialog(context: Context) : Dialog(context) {

    /**
     * Set in init so both flags hold from construction, before any show.
     */
    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(ProgressBar(context))
        // The safe call skips this step while window is null; the transparent background leaves
        // only the spinner visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
