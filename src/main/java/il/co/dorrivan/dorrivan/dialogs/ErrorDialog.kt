/*
 * Shows a given message in a full-screen, untitled dialog with one button that dismisses it.
 * onCreate sets up the window before the layout, stores itself in dialog, then wires the button
 * and sets the text, both through that field.
 */
package il.co.dorrivan.dorrivan.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import il.co.dorrivan.dorrivan.R
import unnamed.onSafeClickListener

class ErrorDialog(context: Context, val message: String) :
    Dialog(context, R.style.full_screen_dialog_fade_in) {

    var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView further down, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Keeps the soft keyboard hidden while the dialog is open.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.dialog_just_text)
        // Set before clickListener and initViews because both reach views through dialog?.apply.
        dialog = this
        // Touches outside the content do not close it, so the button or back is needed.
        setCanceledOnTouchOutside(false)
        clickListener()
        initViews()
    }

    private fun initViews() {
        dialog?.apply {
            findViewById<AppCompatTextView>(R.id.dialog_text)?.text = message
        }
    }

    private fun clickListener() {
        dialog?.apply {
            findViewById<TextView>(R.id.dialog_text_button)?.onSafeClickListener {
                dialog?.dismiss()
            }
        }
    }
}
