/*
 * Full-screen activity that routes a logged-in user to the health statement form, the terms form
 * or the main screen, according to the flags on the stored login data. With no login data it opens
 * the splash screen and closes itself. The progress dialog is created in onCreate and shown or
 * hidden only through the two methods below.
 */
package il.co.dorrivan.dorrivan.activities.health

import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.BaseActivity
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.splash.Splash
import il.co.dorrivan.dorrivan.dialogs.CustomProgressDialog
import il.co.dorrivan.dorrivan.dialogs.TwoButtonDialog
import il.co.dorrivan.dorrivan.fragments.healthFormPartA.HealthFormPartAFragment
import il.co.dorrivan.dorrivan.fragments.termsForm.TermsFragment
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.UserSingleton

import org.jetbrains.anko.startActivity

import unnamed.hideKeyboard

class HealthActivity : BaseActivity() {

    val app = App.instance

    private var progressDialog: CustomProgressDialog? = null

    override fun getFragmentContainer() = R.id.frame_container_old

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is called before setContentView further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        app.hideKeyboard(this)
        hideKeyboard()
        progressDialog = CustomProgressDialog(this)

        // Show whichever statement form the user still has to accept, or go straight to main
        UserSingleton.userLoginData?.apply {
            // Branches are checked in order, so the health form wins when both flags are true. The
            // flags are nullable, so a null flag never matches true or false; for example, null
            // and false match no branch and nothing is shown.
            when {
                showHealthConditionStatementForm == false && showTermOfUseConditionStatementForm == false -> {
                    CrashliticsAnswers.signUpFabricCall(); CrashliticsAnswers.loginFabricCall(); moveToMain()
                }
                showHealthConditionStatementForm == true -> replace(HealthFormPartAFragment())
                showTermOfUseConditionStatementForm == true -> replace(TermsFragment())
            }
        } ?: run {
            startActivity<Splash>(); finish()
        }

        setContentView(R.layout.content_main4)
    }


    fun showProgressBar() {
        try {
            // Comparing with false also skips the call while the dialog is null. Exceptions from
            // showing are only logged.
            if (progressDialog?.isShowing == false) progressDialog?.show()
        } catch (e: Exception) {
            Log.i("", "Error Dialog $e")
        }

    }

    internal fun dismissProgressBar() {
        try {
            // Comparing with true means a null or hidden dialog is left alone.
            if (progressDialog?.isShowing == true) progressDialog?.dismiss()
        } catch (e: Exception) {
            Log.i("", "Error Dialog $e")
        }
    }

    private fun moveToMain() {
        startActivity<MainActivity>()
        finish()
    }

    override fun onBackPressed() {
        // Back never goes back directly. The activity closes only after the user confirms the exit
        // dialog.
        TwoButtonDialog(this, TwoButtonDialog.TwoButtonDialogType.EXIT_DIALOG, onPositiveButtonClick = { finish() }).show()
    }
}
