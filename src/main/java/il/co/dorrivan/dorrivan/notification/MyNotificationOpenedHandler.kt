/*
 * Handles a tap on a OneSignal push. It copies the push's extra data into UserSingleton, then
 * opens Splash when no user is stored, or MainActivity otherwise.
 */
package il.co.dorrivan.dorrivan.notification

import android.content.Intent
import android.util.Log
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.splash.Splash
import il.co.dorrivan.dorrivan.utils.UserSingleton

class MyNotificationOpenedHandler :
    OneSignal.OSNotificationOpenedHandler {
    val app: App
        get() = App.instance

    // This fires when a notification is opened by tapping on it.
    override fun notificationOpened(result: OSNotificationOpenedResult) {
        Log.i(":::notificationOpened", "called")
        Log.i(":::processing", result.toString())
        try {
            // getString and getInt throw on a missing key, and the catch keeps whatever was
            // already set. If MsgID is present but PageType is missing, only the message id
            // changes. A null additionalData yields an empty string, -1 and "0".
            UserSingleton.notificationMessageId = result.notification.additionalData?.getString("MsgID") ?: ""
            UserSingleton.pageType = result.notification.additionalData?.getInt("PageType") ?: -1
            UserSingleton.clubId = result.notification.additionalData?.getString("ClubID") ?: "0"
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val intent = if (UserSingleton.recordId == "" && UserSingleton.userPhone == "") Intent(
            app.applicationContext,
            Splash::class.java
        ).apply {
            // NEW_TASK is required to start from the application context, and CLEAR_TASK drops the
            // existing task so Splash starts fresh.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        } else Intent(app.applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        app.startActivity(intent)

    }
}
