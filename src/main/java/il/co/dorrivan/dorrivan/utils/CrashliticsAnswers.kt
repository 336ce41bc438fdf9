/*
 * Records named app events by writing one info line per call to the log under a single tag.
 * Nothing is sent elsewhere, and each method only builds the message from its arguments.
 */
package il.co.dorrivan.dorrivan.utils

import android.util.Log

/**
 * The app's analytics events. They went to Fabric Crashlytics Answers, which can't be had, so
 * this stand-in only writes each event to the log.
 */
object CrashliticsAnswers {

    private const val TAG = "CrashliticsAnswers"

    fun loginFabricCall() {
        Log.i(TAG, "login")
    }

    fun signUpFabricCall() {
        Log.i(TAG, "sign up")
    }

    fun loginContentViewFabricCall(page: String) {
        Log.i(TAG, "content view: $page")
    }

    // The token is not written to the log.
    fun webViewCall(id: String?, phone: String?, token: String) {
        Log.i(TAG, "web view: id=$id phone=$phone")
    }

    fun onNotificationEnterListFragment(recordId: String?, messageId: String, fullName: String) {
        // The member's full name is written to the log as given.
        Log.i(TAG, "notification opened: recordId=$recordId messageId=$messageId name=$fullName")
    }
}
