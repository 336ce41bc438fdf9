/*
 * Shows the registration flow full-screen, with the drawer locked closed and the navigation view
 * and WhatsApp button hidden. On create it opens RegisterSendFragment through ACTIVITY, forwarding
 * a "VoucherCode" intent extra when present, then sets the layout. Pressing back on that fragment
 * offers an exit dialog; elsewhere it goes back to a new RegisterSendFragment.
 */
package il.co.dorrivan.dorrivan.activities.registration

import android.content.Context
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import androidx.drawerlayout.widget.DrawerLayout

import il.co.dorrivan.dorrivan.ACTIVITY
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.fragments.registerSendCode.RegisterSendFragment

import kotlinx.android.synthetic.main.activity_main.*

import unnamed.gone

class RegistrationActivity : BaseActivity() {

    /**
     * Looked up again on every access, and null when the current layout has no such view.
     */
    val whatsappFab: ImageView?
        get() = findViewById(R.id.whatsappFab)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView below, since Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Null when the launching intent carries no such extra, which picks the branch without a
        // bundle.
        val voucherCode = intent.getStringExtra("VoucherCode")

        if (voucherCode != null) {
            navigateToRegisterSendFragment(voucherCode)
        } else {
            ACTIVITY?.open(RegisterSendFragment::class.java.newInstance(), null, null)
        }

        setContentView(R.layout.activity_main)
        initView()
    }

    private fun navigateToRegisterSendFragment(voucherCode: String) {
        val bundle = Bundle()
        bundle.putString("VoucherCode", voucherCode)
        ACTIVITY?.open(
            RegisterSendFragment::class.java.newInstance(),
            bundle,
            null
        )
    }

    private fun initView() {
        // Locked closed so the drawer can't be swiped open during registration.
        drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        nav_view.gone()
        whatsappFab?.gone()
    }

    // Lets Companion.get retrieve this activity from a Context by its TAG
    override fun getSystemService(name: String): Any? {
        if (RegistrationActivity.TAG == name) return this
        return super.getSystemService(name)
    }

    override fun onBackPressed() {
        // A missing fragment or tag counts as false, so back then replaces rather than exits.
        val showExit = ACTIVITY?.currentFragment?.tag?.contains("RegisterSendFragment") ?: false
        if (showExit) {
            TwoButtonDialog(this, TwoButtonDialog.TwoButtonDialogType.EXIT_DIALOG) {
                finish()
            }.show()
        } else
            replace(RegisterSendFragment())
    }

    override fun getFragmentContainer(): Int
        = R.id.fragment_container

    companion object {
        const val TAG = "RegistrationActivity"
        operator fun get(context: Context): RegistrationActivity {
            // The cast throws if the context's getSystemService chain doesn't reach this activity.
            return context.getSystemService(TAG) as RegistrationActivity
        }
    }
}
