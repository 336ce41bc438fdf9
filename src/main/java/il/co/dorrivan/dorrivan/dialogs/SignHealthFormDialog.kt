/*
 * Shows a full-screen signature pad for a health form, which a back press or an outside tap cannot
 * dismiss. Confirm copies the pad's bitmap into signatureBitmap, passes the dialog to
 * onConfirmClicked, and then dismisses it; clear wipes the pad. Both buttons are enabled when the
 * user starts drawing and disabled when the pad reports that it was cleared.
 */
package il.co.dorrivan.dorrivan.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import il.co.dorrivan.dorrivan.R
import com.github.gcacace.signaturepad.views.SignaturePad
import unnamed.onSafeClickListener

class SignHealthFormDialog(
    context: Context,
    val onConfirmClicked: (SignHealthFormDialog) -> Unit
) : Dialog(context, R.style.full_screen_dialog_fade_in) {
    var dialog: Dialog? = null
    /**
     * Null until confirm is pressed; it is set just before onConfirmClicked runs, so the callback
     * can read it from the dialog it receives.
     */
    var signatureBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_sign_health_form)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Kept so that initViews can mark the dialog as not cancelable through this reference.
        dialog = this
        initViews()
        clickListeners()
    }

    private fun clickListeners() {
        findViewById<TextView>(R.id.dialog_sign_health_form_btn_confirm).onSafeClickListener {
            signatureBitmap = findViewById<SignaturePad>(R.id.signaturePad)?.signatureBitmap
            onConfirmClicked(this)
            dismiss()
        }
        findViewById<TextView>(R.id.dialog_sign_health_form_btn_clear).onSafeClickListener {
            findViewById<SignaturePad>(R.id.signaturePad)?.clear()
        }
    }

    private fun initViews() {
        // Back presses and outside taps don't close this dialog; it is dismissed only
        // on confirm.
        dialog?.setCancelable(false)
        findViewById<SignaturePad>(R.id.signaturePad)?.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
                setButtonsEnabled(true)
            }

            override fun onSigned() {

            }

            // Runs when the pad becomes empty, so both buttons stay disabled until drawing starts
            // again.
            override fun onClear() {
                setButtonsEnabled(false)
            }
        })
    }

    /**
     * Disabled buttons are dimmed to 40% opacity, and enabled ones are fully opaque.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        arrayOf(
            findViewById<TextView>(R.id.dialog_sign_health_form_btn_confirm),
            findViewById<TextView>(R.id.dialog_sign_health_form_btn_clear)
        ).forEach {
            it?.alpha = if (enabled) 1f else 0.4f
            it?.isEnabled = enabled
        }
    }

}
