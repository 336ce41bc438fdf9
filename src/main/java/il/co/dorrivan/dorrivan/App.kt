/*
 * Sets up app-wide services when the process starts and exposes the App instance and helpers
 * through the companion object. onCreate stores the instance, registers ActivityLifecycleObserver,
 * loads the default shared preferences, starts Firebase and OneSignal, and only then marks
 * initialization done. The other members are helpers for activities: one progress dialog slot
 * shared by showProgressBar and dismissProgressBar, a connectivity check that shows a blocking
 * dialog when offline, phone and email checks, keyboard control, a device token, version
 * comparison and opening a chat link.
 */
package il.co.dorrivan.dorrivan

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.google.firebase.FirebaseApp
import com.onesignal.OneSignal

import il.co.dorrivan.dorrivan.dialogs.CustomProgressDialog
import il.co.dorrivan.dorrivan.dialogs.OneButtonDialog
import il.co.dorrivan.dorrivan.notification.MyNotificationOpenedHandler
import il.co.dorrivan.dorrivan.utils.ApiService
import il.co.dorrivan.dorrivan.utils.UserSingleton

import java.util.Random
import java.util.regex.Pattern

class App : Application() {
    var progressDialog: CustomProgressDialog? = null
    private var isInitialized = false

    /**
     * ApiService.create() runs on the first read of apiService, not in onCreate, and that result
     * is reused afterwards.
     */
    val apiService by lazy { ApiService.create() }

    //Setting the use as singleton
    companion object {
        /**
         * Both are assigned in onCreate, and reading either before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: App

        lateinit var imgr: InputMethodManager
    }

    override fun onCreate() {
        super.onCreate()
        // instance is set first because the next line reads it.
        instance = this

        imgr = instance.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Registered before any activity is created, so the observer receives every activity's
        // onActivityCreated.
        registerActivityLifecycleCallbacks(ActivityLifecycleObserver)

        prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // A failing Firebase setup is only logged, so startup still goes on to OneSignal.
        try {
            FirebaseApp.initializeApp(this)
        } catch (e: Exception) {
            Log.e("FirebaseInit", e.message.toString())
        }

        //OneSignal
        oneSignalInit()

        // Mark the app as initialized
        isInitialized = true
    }

    private fun oneSignalInit() {
        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")
        // The player id is read once here; if the device state or its userId is not yet available,
        // an empty string is stored.
        UserSingleton.oneSignalPlayerId = if (OneSignal.getDeviceState() != null && OneSignal.getDeviceState()!!.userId != null) {
            OneSignal.getDeviceState()!!.userId!!
        } else {
            ""
        }
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true)
        OneSignal.setNotificationOpenedHandler(MyNotificationOpenedHandler())
    }

    //Get unique id from the application
    val token: String get() {
        var androidId = ""
        if(UserSingleton.userPhone != "0512345678" && UserSingleton.userPhone != "0500000000") {
            androidId = Settings.Secure.getString(
                applicationContext.contentResolver, Settings.Secure.ANDROID_ID
            )
        }else{
            androidId = "00000000000000000000000000000000"
        }
        // For any other phone number the token is a random prefix from 10 to 19 followed by
        // ANDROID_ID, so repeated reads can differ; the two listed numbers get fixed tokens
        // instead.
        if(UserSingleton.userPhone != "0512345678" && UserSingleton.userPhone != "0500000000") {
            var num = Random().nextInt(10) + 10//2 digit number
            return "${num}${androidId}"
        }else if (UserSingleton.userPhone == "0512345678"){
            return "15123456789987654321"
        }else{
            return "1400000000000000000000000000000000"
        }
    }

    //chekc phone number
    fun isValidMobile(phoneNum: String): Boolean {
        if (phoneNum.isNotEmpty()) {
            // Accepts three shapes with optional space or dash separators: a + prefix then 5x, a
            // local 05x, or a bare 50 to 58. For example "050-123-4567", "+1 52 123 4567" and
            // "521234567" all match, since matches() needs the whole string to fit.
            val regExpn = "((\\+[0-9]{1,3}( |-)?5[0-9]( |-)?)|" +
                    "(05[0-9]( |-)?))([0-9]{3}( |-)?)([0-9]{4})|" +
                    "(5[0-8]( |-)?)([0-9]{3}( |-)?)([0-9]{4})"

            val pattern: Pattern = Pattern.compile(
                regExpn,
                Pattern.CASE_INSENSITIVE
            )

            return pattern.matcher(phoneNum).matches()
        }
        return false
    }

    //Check email
    fun isValidMail(inputMail: String): Boolean {
        if (inputMail.isNotEmpty()) {
            val emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}\$"
            val pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE)

            return pattern.matcher(inputMail).matches()
        }
        return false
    }

    /**
     * @return `true` once [onCreate] has finished initializing the application, `false` otherwise.
     */
    fun isAppInitialized(): Boolean = isInitialized

    lateinit var prefs: SharedPreferences

    internal fun showProgressBar(activity: Activity?) {
        try {
            // An earlier dialog still showing is closed first, so none is left over the screen. The
            // reference is then cleared, so a null activity leaves progressDialog null.
            dismissProgressBar()
            progressDialog = null

            if (activity == null)
                return
            progressDialog = CustomProgressDialog(activity)

            if (progressDialog?.isShowing!!.not())
                progressDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun dismissProgressBar() {
        try {
            // Does nothing when no dialog exists or it is already hidden; the reference is kept
            // here, and showProgressBar clears it.
            if (progressDialog != null && progressDialog!!.isShowing)
                progressDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false when there is no active network or it is not connected, after showing a
     * no-internet dialog that back or an outside touch cannot cancel. The result returns at once,
     * while noConnection, which by default dismisses the progress bar, is handed to the dialog.
     */
    internal fun isNetworkAvailable(
        activity: Activity?,
        noConnection: () -> Unit = { dismissProgressBar() }
    ): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnected == true

        if (!isConnected) {
            val noInternetConnectionDialog =
                OneButtonDialog(
                    activity, OneButtonDialog.NO_INTERNET_CONNECTION, noConnection = { noConnection() }
                )
            noInternetConnectionDialog.setCancelable(false)
            noInternetConnectionDialog.setCanceledOnTouchOutside(false)
            noInternetConnectionDialog.show()
        }

        return isConnected
    }

    fun showKeyboard(context: Context?, editText: EditText) {
        try {
            // A null context makes this cast fail, and that exception is logged like any other
            // here.
            val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            editText.isFocusable = true
            editText.requestFocus()
        }catch (e: Exception){
            Log.e("showKeyboard", e.localizedMessage)
        }
    }

    fun hideKeyboard(activity: Activity?) {
        try {
            if (activity != null && activity.window != null) {
                val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The decor view's window token hides the keyboard whichever view in the window
                // has focus; a null activity or window does nothing.
                inputManager.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
            }
        }catch (e: Exception){
            Log.e("hideKeyboard", e.localizedMessage)
        }
    }

    /**
     * Returns -1 when serverVersion is newer, 1 when appVersion is newer and 0 when equal,
     * comparing dot-separated parts as integers from the left. For example "3.4.0" against
     * "3.3.12" gives -1 at the second part, and "3.10" against "3.9" gives -1 since 10 > 9.
     */
    fun checkVersion(serverVersion: String, appVersion: String = "3.3.12"):Int{
        val splitVersion1 = serverVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val splitVersion2 = appVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray()
        var result = 0
        //Compare server version and app version
        for (i in 0 until Math.min(splitVersion1.size, splitVersion2.size)) {
            val v1Part1 = Integer.valueOf(splitVersion1[i])
            val v1Part2 = Integer.valueOf(splitVersion2[i])
            if (v1Part1 > v1Part2) {
                result = -1
                break
            }
            if (v1Part1 < v1Part2) {
                result = 1
                break
            }
        }
        if (result == 0 && splitVersion1.size != splitVersion2.size) {
            result = if (splitVersion1.size >= splitVersion2.size) -1 else 1
        }
        return result
    }

    fun openWhatsappChat() {
        try {
            val url = "https://api.whatsapp.com/send?phone=+972 50-123-4567"
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // FLAG_ACTIVITY_NEW_TASK is needed because this starts an activity from the
            // application context; any failure, such as no app to handle the link, is ignored.
            startActivity(i)
        } catch (e: Exception) {
        }
    }
}
