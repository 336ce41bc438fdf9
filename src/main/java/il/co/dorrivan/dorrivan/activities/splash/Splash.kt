/*
 * Runs the launch screen: it shows a progress dialog, restores the member id and phone number from
 * app.prefs into UserSingleton, and wipes them when a stored demo timestamp is a week old. It then
 * asks Repository.metaData for the minimum version. A version below that minimum opens a blocking
 * update dialog; otherwise an incoming intent URI is noted and the login loop starts. startLogin,
 * executeLogin and the error paths call one another to retry after delays until Repository.login
 * answers. A successful login routes to HealthActivity, MainActivity or a fresh Splash according
 * to flags in UserSingleton.userLoginData.
 */
package il.co.dorrivan.dorrivan.activities.splash

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import il.co.dorrivan.dorrivan.activities.StartActivity
import il.co.dorrivan.dorrivan.activities.VoucherActivity
import il.co.dorrivan.dorrivan.activities.health.HealthActivity
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.dialogs.CustomProgressDialog
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.utils.CrashliticsAnswers
import il.co.dorrivan.dorrivan.utils.Repository
import il.co.dorrivan.dorrivan.utils.UserSingleton

import org.jetbrains.anko.startActivity

import unnamed.delay
import unnamed.hideKeyboard

@SuppressLint("SetTextI18n")
class Splash : AppCompatActivity() {

    /**
     * Set from the intent only once handleDeepLinkOrProceed runs, so it stays null until the
     * metadata check passes; onLoginFail reads it to decide whether to open StartActivity.
     */
    private var deepLink: Uri? = null

    /**
     * Created in onCreate before the first showProgressBar call; the show and dismiss helpers
     * check for null and current visibility, so repeated calls do nothing extra.
     */
    var progressDialog: CustomProgressDialog? = null
    val app: App = App.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(":::start Splash", "")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        app.hideKeyboard(this)
        hideKeyboard()
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        progressDialog = CustomProgressDialog(this)
        setContentView(R.layout.activity_splash)
        // The 351 in this label matches the installed version code compared in callMetaDataAPI;
        // keep both in step.
        findViewById<AppCompatTextView>(R.id.version_number).text = "ver. 3.3.12 (351)"
        showProgressBar()
        Log.i(":::start load shared", "")
        // The singleton must be filled from prefs before onSharedPreferencesLoaded may clear it
        // and before the login loop reads userMemberId.
        loadSharedPreferences()
        onSharedPreferencesLoaded()
    }

    override fun onPause() {
        super.onPause()
        app.hideKeyboard(this)
        hideKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        app.hideKeyboard(this)
        hideKeyboard()
    }

    /**
     * Load Data from Shared
     */
    private fun loadSharedPreferences() {
        // MemberId
        if (app.prefs.getString("member_id", "") != "-1") {
            // Any stored value other than "-1" is copied, including the empty default when the key
            // is missing; a null from getString becomes an empty string.
            UserSingleton.userMemberId = app.prefs.getString("member_id", "") ?: ""
        } else {
            // When prefs hold "-1", the singleton's current member id is written over it instead
            // of being read.
            app.prefs.edit()
                    .putString("member_id", UserSingleton.userMemberId)
                    .apply()
        }


        // Phone Number
        UserSingleton.userPhone = app.prefs.getString("phone_number", "") ?: ""
        Log.i(":::load shared", UserSingleton.userPhone + "," + UserSingleton.userMemberId)
    }

    /**
     * Shows Progress Bar (Dialog)
     */
    fun showProgressBar() {
        try {
            if (progressDialog != null && !(progressDialog!!.isShowing)) {
                progressDialog!!.show()
            }
        } catch (e: Exception) {
            // Any exception from showing is logged and swallowed so the splash flow continues.
            Log.i("", "Error Dialog $e")
        }

    }

    /**
     * Dismiss Progress Bar (Dialog)
     */
    private fun dismissProgressBar() {
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        } catch (e: Exception) {
            Log.i("", "Error Dialog $e")
        }

    }

    /**
     * Waits 2000 ms, then calls Repository.login if the app is initialized and a network is up.
     * The callback handed to the no-connection dialog and any exception both re-run this lambda
     * through executeLogin. An uninitialized app re-runs it after 1000 ms more, so each such retry
     * cycle lasts about 3000 ms.
     */
    private val startLogin: () -> Unit = {
        showProgressBar()
        delay(2000) {
            if (app.isAppInitialized())
                try {
                    if (isNetworkAvailable {
                                executeLogin()
                            }) {
                        // A failed request retries only when a member id is known; with an empty
                        // id the user leaves through onLoginFail. A forced update reuses the same
                        // dialog as the metadata check.
                        Repository.login(onSuccess = { errorNum, errorMsg -> onLoginSuccess(errorNum, errorMsg) },
                                onFailure = {
                                    if (UserSingleton.userMemberId.isNotEmpty()) executeLogin()
                                    else onLoginFail()
                                },
                                onForceUpdate = { updateVersion() })
                    }
                } catch (except: Exception) {
                    executeLogin()
                }
            else {
                delay(1000) { executeLogin() }
            }
        }
    }


    /**
     * Log In + Version API Calls
     */
    private fun executeLogin() {
        // Each call restarts the whole startLogin sequence, including showing the progress dialog
        // and the 2000 ms wait.
        startLogin()
    }

    private fun onSharedPreferencesLoaded() {
        Log.i(":::onSharedLoaded", "")
        // A stored 0 means no demo timestamp. 604800000 ms is 7 × 24 × 3600 × 1000; a timestamp
        // saved 8 days ago gives a difference of 691200000 and triggers the wipe of prefs and
        // singleton.
        val demoTime = app.prefs.getLong("user_demo_timestamp", 0)
        // demo data expires after 7 days
        if (demoTime != 0L && (System.currentTimeMillis() - demoTime >= 604800000)) {
            clearSharedPrefs()
            UserSingleton.userMemberId = ""
            UserSingleton.userPhone = ""
        }
        callMetaDataAPI()
    }

    private fun callMetaDataAPI() {
        // The first callback receives the minimum version code, an error code and a message; the
        // second runs when the call itself fails. Both dismiss the progress dialog first. Example:
        // a minVersionCode of 352 gives 351 < 352 and forces the update dialog, while 351
        // proceeds. With err "0" but a null minVersionCode neither branch runs and nothing further
        // happens.
        Repository.metaData({ minVersionCode, err, msg ->
            dismissProgressBar()
            if (err == "0") {
                if (minVersionCode != null) {
                    // 351 is the installed version code
                    if (351 < minVersionCode as Int) {
                        updateVersion()
                    } else {
                        handleDeepLinkOrProceed()
                    }
                }
            } else {
                Log.e("ERROR", "metaData API Call Failed in Splash Screen on callCheckVoucherApi")
                OneButtonDialog(this, OneButtonDialog.ERROR_OCCURED, message = "$msg").show()
            }
        }, {
            dismissProgressBar()
            Log.e("ERROR", "metaData API Call Failed in Splash Screen on callCheckVoucherApi")
            OneButtonDialog(this, type = OneButtonDialog.ERROR_OCCURED,
                    message = "\u05e9\u05d2\u05d9\u05d0\u05ea \u05e9\u05e8\u05ea\n\u05d9\u05e9 \u05dc\u05e0\u05e1\u05d5\u05ea \u05de\u05d0\u05d5\u05d7\u05e8 \u05d9\u05d5\u05ea\u05e8\n\u05d0\u05d5 \u05dc\u05e4\u05e0\u05d5\u05ea \u05dc\u05ea\u05de\u05d9\u05db\u05d4 \u05e9\u05dc \u05e4\u05e8\u05d9\u05e4\u05d9\u05d8").show()
        })
    }


    private fun handleDeepLinkOrProceed() {
        // Without a stored phone the user is sent to StartActivity and, 1000 ms later,
        // VoucherActivity on top. With a phone only the singleton flags are set. Login starts in
        // every case.
        deepLink = intent.data
        if (deepLink != null && UserSingleton.userPhone.isEmpty()) {
            startActivity<StartActivity>()
            delay(1000) {
                startActivity<VoucherActivity>()
            }

        } else if (deepLink != null && UserSingleton.userPhone.isNotEmpty()) {
            UserSingleton.deepLinkToVoucher = true
            UserSingleton.deepLinkToVoucherBackBtn = true
        }
        executeLogin()
    }

    private fun clearSharedPrefs() {
        // Writes empty values rather than removing keys, so a later loadSharedPreferences reads
        // empty strings and a 0 timestamp, which onSharedPreferencesLoaded treats as no demo.
        app.prefs.edit().putString("member_id", "").apply()
        app.prefs.edit().putString("phone_number", "").apply()
        app.prefs.edit().putLong("user_demo_timestamp", 0).apply()
    }

    private fun onLoginSuccess(errorNumber: String?, message: String?) {
        // Fields are copied through string templates, so a null field becomes the text "null" in
        // the singleton; genderId is assigned as is.
        if (UserSingleton.userLoginData != null) {
            with(UserSingleton.userLoginData) {
                UserSingleton.recordId = "${this?.recordId}"
                UserSingleton.firstName = "${this?.firstName}"
                UserSingleton.lastName = "${this?.lastName}"
                UserSingleton.cardNumber = "${this?.cardNumber}"
                UserSingleton.cardType = "${this?.cardType}"
                UserSingleton.binId = "${this?.binId}"
                UserSingleton.gender = this?.genderId
            }
        }
        dismissProgressBar()
        // Without a connection the default callback only dismisses progress, and the routing below
        // is skipped.
        if (!isNetworkAvailable()) {
            return
        }
        // Example: "0" routes onward, and "12" shows the message, then leaves through onLoginFail.
        // An unlisted code such as "7", or a null errorNumber, shows the message and restarts the
        // login loop.
        when (errorNumber) {
            "0" -> moveToMainOrHealth()

            "1",
            "2",
            "3",
            "11",
            "12",
            "13",
            "14",
            "15",
            "100",
            "101",
            "102",
            "103",
            "104",
            "105",
            "106"
            -> {
                showError(message, onLoginFail)
            }
            else -> {
                showError(message, startLogin)
            }

        }
    }

    /**
     * The action runs only once the dialog is dismissed, so navigation or retry waits for the user
     * to close the error.
     */
    private fun showError(message: String?, action: () -> Unit) {
        val dialog = OneButtonDialog(this, OneButtonDialog.ERROR_OCCURED,
                message = message ?: "")
        dialog.show()
        dialog.setOnDismissListener {
            dialog.dismiss()
            action()
        }
    }

    /**
     * Held as a lambda value so it can be passed to showError. When a deep link was received no
     * StartActivity is started here, and this screen just finishes.
     */
    val onLoginFail = {
        dismissProgressBar()
        if (deepLink == null)
            startActivity<StartActivity>()

        finish()
    }


    /**
     * The cancel listener is the only exit wired here: it opens RegistrationActivity and finishes
     * this screen.
     */
    private fun updateVersion() {
        val dialog = OneButtonDialog(activity = this,
                type = OneButtonDialog.UPDATE_VERSION)
        dialog.setOnCancelListener {
            startActivity<RegistrationActivity>()
            finish()
        }
        dialog.setCancelable(false)
        dialog.show()

    }

    /**
     * Either form flag set to true opens HealthActivity; MainActivity opens only when both are
     * false. A null flag matches no branch and leaves this screen open. Missing login data
     * restarts Splash from the beginning.
     */
    private fun moveToMainOrHealth() {
        if (UserSingleton.userLoginData != null) {
            with(UserSingleton.userLoginData) {
                if (this?.showHealthConditionStatementForm == true) {
                    startActivity<HealthActivity>()
                    finish()
                } else if (this?.showHealthConditionStatementForm == false) {
                    if (this?.showTermOfUseConditionStatementForm == true) {
                        startActivity<HealthActivity>()
                        finish()
                    } else if (this?.showTermOfUseConditionStatementForm == false) {
                        CrashliticsAnswers.loginFabricCall()
                        startActivity<MainActivity>()
                        finish()
                    }
                }
            }
        } else {
            startActivity<Splash>()
            finish()
        }
    }

    /**
     * Returns the active network's connection state. When disconnected it also shows a
     * non-cancelable dialog given noConnection. The default only dismisses the progress dialog,
     * while startLogin passes executeLogin to retry.
     */
    internal fun isNetworkAvailable(noConnection: () -> Unit = { dismissProgressBar() }): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        val isConnected = networkInfo != null && networkInfo.isConnected
        if (!isConnected) {
            val dialog = OneButtonDialog(this, OneButtonDialog.NO_INTERNET_CONNECTION,
                    noConnection = { noConnection() })
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        return isConnected
    }
}
