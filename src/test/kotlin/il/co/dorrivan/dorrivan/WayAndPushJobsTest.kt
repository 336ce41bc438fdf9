package il.co.dorrivan.dorrivan

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.github.gcacace.signaturepad.views.SignaturePad
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.QuestionChooseWay
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WaySignatureFragment
import androidx.test.platform.app.InstrumentationRegistry
import com.onesignal.OSNotification
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenedResult
import il.co.dorrivan.dorrivan.activities.splash.Splash
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.notification.MyNotificationOpenedHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Issue 19: the Basic/Premium way choice and push notifications, from Splash on the backend stand-in. */
class WayAndPushJobsTest : AppTest() {
    /** Location was allowed before. */
    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun MainActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private inline fun <reified T : Fragment> MainActivity.await(): T {
        idle { top() is T }
        return top() as? T ?: throw AssertionError("${T::class.java.simpleName} not shown, but ${top()}")
    }

    /** A tap, then the 1.5 s the app's safe-click listeners wait before they take the next tap. */
    private fun View.tap(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        idle(300)
    }

    /** A finger stroke across the pad. */
    private fun SignaturePad.stroke() {
        val t = SystemClock.uptimeMillis()
        fun ev(action: Int, dt: Long, x: Float, y: Float) = MotionEvent.obtain(t, t + dt, action, x, y, 0).also { dispatchTouchEvent(it) }
        ev(MotionEvent.ACTION_DOWN, 0, 20f, 20f)
        for (i in 1..10) ev(MotionEvent.ACTION_MOVE, i * 16L, 20f + i * 15, 20f + i * 8)
        ev(MotionEvent.ACTION_UP, 200, 170f, 100f)
    }

    @Test
    fun forcedWayChoiceLeadsThroughTheQuestionToTheSignature() {
        startAs("0524444444", "100004")
        val main = awaitActivity(MainActivity::class.java)
        val description = main.await<WayDescriptionFragment>().requireView()
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
            main.findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(android.view.Gravity.START))
        description.tap(R.id.way_description_continue)
        val question = main.await<QuestionChooseWay>()
        val text = question.requireView().findViewById<android.widget.TextView>(R.id.question_way_text)
        assertTrue(text.text.toString(), text.text.startsWith("כל המועדונים"))
        question.requireView().tap(R.id.question_way_no)
        assertTrue(text.text.toString(), text.text.startsWith("כניסה לחדרי כושר"))
        question.requireView().tap(R.id.question_way_yes)
        val signature = main.await<WaySignatureFragment>().requireView()
        val confirm = signature.findViewById<View>(R.id.btn_confirm)
        assertFalse("an empty pad can be confirmed", confirm.isEnabled)
        signature.findViewById<SignaturePad>(R.id.signaturePad).stroke()
        assertTrue(confirm.isEnabled)
        // Confirm renders the agreement with PdfRenderer/PdfDocument, which Robolectric lacks (it throws in
        // PDFFormUtils, caught by the click): no agreement is made, so nothing is sent and the choice stays open.
        signature.tap(R.id.btn_confirm)
        assertEquals(0, backend.memberLoginData("0524444444")!!["ClientWayChoiceTypeID"])
    }

    /** A tapped push as OneSignal hands it over: its payload's "custom" holds the id and the additional data. */
    private fun opened(data: String): OSNotificationOpenedResult {
        val payload = JSONObject().put("alert", "הודעה").put("custom", JSONObject().put("i", "n1").put("a", JSONObject(data)).toString())
        val notification = OSNotification::class.java.getDeclaredConstructor(JSONObject::class.java)
            .apply { isAccessible = true }.newInstance(payload)
        return OSNotificationOpenedResult(notification, OSNotificationAction(OSNotificationAction.ActionType.Opened, null))
    }

    @Test
    fun pushOpenedGoesToSplashWithoutMemberElseToTheInboxOrHome() {
        MyNotificationOpenedHandler().notificationOpened(opened("""{"MsgID":"502","PageType":1,"ClubID":"0"}"""))
        assertEquals(Splash::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        startAs("0521111111", "100001")
        val main = awaitActivity(MainActivity::class.java)
        idle(1000)
        while (shadowOf(app).nextStartedActivity != null) Unit
        MyNotificationOpenedHandler().notificationOpened(opened("""{"MsgID":"502","PageType":1,"ClubID":"0"}"""))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent)
        main.await<ListFragment>()
        // The message the push named opens by itself.
        val message = awaitDialog(R.id.dialog_text_button)
        assertTrue(texts(message.window!!.decorView).toString(), texts(message.window!!.decorView).contains("ההזמנה שלך לשיעור מחר אושרה"))
        tapDialog(R.id.dialog_text_button)

        MyNotificationOpenedHandler().notificationOpened(opened("""{"MsgID":"","PageType":2,"ClubID":"0"}"""))
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, shadowOf(app).nextStartedActivity)
        main.await<MainScreenFragment>()
    }

    @Test
    fun drawerSwitchWayAsksThenOpensTheWayDescription() {
        startAs("0524444444", "100004")
        val main = awaitActivity(MainActivity::class.java)
        main.await<WayDescriptionFragment>()
        val item = main.findViewById<View>(R.id.menu_switch_way)
        assertTrue(item.isShown || item.visibility == View.VISIBLE)
        item.performClick()
        tapDialog(R.id.left_btn)
        val again = main.await<WayDescriptionFragment>()
        assertEquals(2, main.supportFragmentManager.fragments.count { it is WayDescriptionFragment })
        assertTrue(again.withBack)
    }
}
