/*
 * Restyles each remote OneSignal notification before it is shown. It takes a mutable copy of the
 * received notification, attaches a builder extender that sets the icons and display settings, and
 * hands the copy back to OneSignal.
 */
package il.co.dorrivan.dorrivan.notification

import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal
import il.co.dorrivan.dorrivan.App
import il.co.dorrivan.dorrivan.R
import java.math.BigInteger

class OneSignalNotificationExtender : OneSignal.OSRemoteNotificationReceivedHandler {

    override fun remoteNotificationReceived(context: Context?, event: OSNotificationReceivedEvent?) {
        var notification = event!!.notification
        val mutableNotification = notification.mutableCopy()
        val icon = BitmapFactory.decodeResource(App.instance.resources, R.drawable.ic_stat_onesignal_default)

        mutableNotification.setExtender { builder ->
            builder.setLargeIcon(icon)
                .setSmallIcon(R.drawable.logo_trans)
                .setColor(BigInteger("061a3e", 16).toInt())
                .setVibrate(longArrayOf(0, 1000, 500, 1000))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(true)
        }

        // Calling complete with the modified copy is what makes OneSignal display it with the
        // extender applied.
        event.complete(mutableNotification)

    }
}
