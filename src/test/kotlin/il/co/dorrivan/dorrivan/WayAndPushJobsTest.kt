/*
 * Exercises the Basic/Premium way choice and OneSignal push handling inside MainActivity.
 * MainActivity.await finds the fragment in the container, and View.tap waits out the app's
 * double-tap guard; together they move through forced choices one screen at a time. The signing
 * test swaps in the PDF shadows, so the uploaded agreement is the small blank PDF they write. Push
 * tests build OneSignal's notification objects through non-public constructors and hand them to
 * the app's extender and opened handler. The @Before step resets the static card flag so each test
 * starts with no card filled.
 */
package il.co.dorrivan.dorrivan

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import androidx.core.app.NotificationCompat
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
import com.onesignal.OSNotificationController
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal
import il.co.dorrivan.dorrivan.fragments.searchFragmentNew.SearchFragmentNew
import il.co.dorrivan.dorrivan.models.WayType
import il.co.dorrivan.dorrivan.notification.OneSignalNotificationExtender
import org.robolectric.annotation.Config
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
        // A static flag outlives a single screen, so it is cleared here before each test.
        WaySignatureFragment.isFilledCreditCardOnce = false
    }

    /**
     * The fragment in the main container, or null while nothing is there.
     */
    private fun MainActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private inline fun <reified T : Fragment> MainActivity.await(): T {
        idle { top() is T }
        // Polls until the top fragment is of type T, then fails with the name of what is shown
        // instead.
        return top() as? T ?: throw AssertionError("${T::class.java.simpleName} not shown, but ${top()}")
    }

    /** A tap, then the 1.5 s the app's safe-click listeners wait before they take the next tap. */
    private fun View.tap(id: Int) {
        findViewById<View>(id).performClick()
        // 1600 ms of main-looper time passes the 1.5 s guard, so the next tap is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        idle(300)
    }

    /** A finger stroke across the pad. */
    private fun SignaturePad.stroke() {
        val t = SystemClock.uptimeMillis()
        // Every event shares the down time t and is sent to the pad as soon as it is made.
        fun ev(action: Int, dt: Long, x: Float, y: Float) = MotionEvent.obtain(t, t + dt, action, x, y, 0).also { dispatchTouchEvent(it) }
        ev(MotionEvent.ACTION_DOWN, 0, 20f, 20f)
        // Ten moves 16 ms apart, each stepping 15 px right and 8 px down, reach (170, 100) at 160
        // ms; the up at 200 ms ends the stroke there.
        for (i in 1..10) ev(MotionEvent.ACTION_MOVE, i * 16L, 20f + i * 15, 20f + i * 8)
        ev(MotionEvent.ACTION_UP, 200, 170f, 100f)
    }

    @Test
    fun forcedWayChoiceLeadsThroughTheQuestionAndTheCardFormToTheSignature() {
        // This member must choose a way, so MainActivity opens on the way description.
        startAs("0524444444", "100004")
        val main = awaitActivity(MainActivity::class.java)
        val description = main.await<WayDescriptionFragment>().requireView()
        // The drawer is locked closed while the choice is forced.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
            main.findViewById<DrawerLayout>(R.id.drawer_layout).getDrawerLockMode(android.view.Gravity.START))
        description.tap(R.id.way_description_continue)
        val question = main.await<QuestionChooseWay>()
        val text = question.requireView().findViewById<TextView>(R.id.question_way_text)
        assertTrue(text.text.toString(), text.text.startsWith("כל המועדונים"))
        question.requireView().tap(R.id.question_way_no)
        // Answering No changes the question's text in place, on the same fragment.
        assertTrue(text.text.toString(), text.text.startsWith("כניסה לחדרי כושר"))
        // "To clubs" shows the search of the clubs the way opens: Basic leaves out studios and RBox.
        question.requireView().tap(R.id.question_way_to_clubs)
        val search = main.await<SearchFragmentNew>()
        assertEquals(WayType.BASIC, search.wayType)
        val clubs = search.getClubList()!!.map { it.recordId }
        // Only club 11 is among the Basic way's clubs; 12 and 13 are left out.
        assertTrue(clubs.toString(), "11" in clubs && "12" !in clubs && "13" !in clubs)
        assertEquals(View.GONE, main.whatsappFab.visibility)
        // Back returns to the question, which starts over, so No is tapped again before Yes.
        main.onBackPressed()
        idle(500)
        main.await<QuestionChooseWay>().requireView().tap(R.id.question_way_no)
        // Premium without a card: the card form comes first, and its success opens the signature.
        question.requireView().tap(R.id.question_way_yes)
        val web = main.webView!!
        (shadowOf(web).getJavascriptInterface("Android") as MainActivity.WebAppInterface).doNativeFunction("{\"Error\":\"0\",\"Message\":\"\"}")
        val signature = main.await<WaySignatureFragment>().requireView()
        // The card web view is released once the signature opens.
        assertEquals(null, main.webView)
        assertEquals(app.getString(R.string.way_signature_premium_description), signature.findViewById<TextView>(R.id.text_description).text.toString())
    }

    /** A member let off the long choice goes straight to sign Premium; the signed agreement goes to the server as a PDF. */
    @Test
    @Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class, ShadowPdfDocument::class])
    fun signingTheAgreementSendsItsPdfAndReturnsHome() {
        // Skipping the long choice and already holding a card takes this member straight to
        // signing.
        backend.state.memberByPhone("0524444444")!!.apply { IgnoreLongWayChoice = true; HasCreditCard = true }
        startAs("0524444444", "100004")
        val main = awaitActivity(MainActivity::class.java)
        val signature = main.await<WaySignatureFragment>().requireView()
        idle(500)
        // With its back button hidden, the signing screen cannot be left.
        assertEquals(View.GONE, signature.findViewById<View>(R.id.back_btn).visibility)
        val confirm = signature.findViewById<View>(R.id.btn_confirm)
        assertFalse("an empty pad can be confirmed", confirm.isEnabled)
        signature.findViewById<SignaturePad>(R.id.signaturePad).stroke()
        assertTrue(confirm.isEnabled)
        // The server refuses the upload: its message shows.
        val types = backend.state.seed.WayChoiceTypes
        // With no way types seeded, the server refuses the upload; the list is put back before the
        // second confirm.
        backend.state.seed.WayChoiceTypes = emptyList()
        signature.tap(R.id.btn_confirm)
        assertTrue(texts(awaitDialog(R.id.dialog_text_button).window!!.decorView).contains("המסלול שנבחר אינו קיים"))
        tapDialog(R.id.dialog_text_button)
        backend.state.seed.WayChoiceTypes = types
        signature.tap(R.id.btn_confirm)
        main.await<MainScreenFragment>()
        val member = backend.state.memberByPhone("0524444444")!!
        // The way the member signed is stored as type 2.
        assertEquals(2, member.WayChoiceTypeID)
        // The MIME decoder accepts line breaks in the Base64. The result must be the one-page PDF
        // the document shadow writes: a header, /Count 1 and a final %%EOF.
        val pdf = String(java.util.Base64.getMimeDecoder().decode(member.Agreement), Charsets.US_ASCII)
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("/Count 1") && pdf.trimEnd().endsWith("%%EOF"))
        // A successful signing also marks the first registration as done in preferences.
        assertTrue(app.prefs.getBoolean(WaySignatureFragment.FIRST_REGISTER, false))
    }

    /** A push as OneSignal's worker takes it: the manifest's extender sets how it shows. */
    @Test
    fun pushShownWithTheAppsIconColourVibrationAndPriority() {
        // Reads OneSignal's private static handler through reflection: the extender registered
        // from the manifest.
        val extender = OneSignal::class.java.getDeclaredField("remoteNotificationReceivedHandler").apply { isAccessible = true }.get(null)
        assertTrue("$extender", extender is OneSignalNotificationExtender)
        val payload = JSONObject().put("alert", "השיעור מחר אושר").put("title", "DorriVan").put("custom", JSONObject().put("i", "n2").toString())
        val notification = OSNotification::class.java.getDeclaredConstructor(List::class.java, JSONObject::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(null, payload, 7)
        val controller = OSNotificationController::class.java.getDeclaredConstructor(android.content.Context::class.java, OSNotification::class.java,
            JSONObject::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, java.lang.Long::class.java)
            .apply { isAccessible = true }.newInstance(app, notification, payload, false, true, System.currentTimeMillis())
        val event = OSNotificationReceivedEvent::class.java.getDeclaredConstructor(OSNotificationController::class.java, OSNotification::class.java)
            .apply { isAccessible = true }.newInstance(controller, notification)
        (extender as OneSignalNotificationExtender).remoteNotificationReceived(app, event)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Waits up to 5000 ms for the one notification to be posted.
        idle(5000) { manager.allNotifications.isNotEmpty() }
        val shown = manager.allNotifications.single()
        assertEquals(R.drawable.logo_trans, shown.smallIcon.resId)
        assertTrue(shown.getLargeIcon() != null)
        // The extender's navy 061a3e, which Android makes opaque.
        assertEquals(0xFF061A3E.toInt(), shown.color)
        // Android 8+ takes vibration from the channel, so NotificationCompat drops the builder's: the extender's pattern is as set.
        @Suppress("DEPRECATION") val extended = NotificationCompat.Builder(app).extend(controller.notificationJob.notification.notificationExtender).build()
        assertTrue(longArrayOf(0, 1000, 500, 1000).contentEquals(extended.vibrate))
        @Suppress("DEPRECATION") assertEquals(Notification.PRIORITY_MAX, shown.priority)
    }

    /** A tapped push as OneSignal hands it over: its payload's "custom" holds the id and the additional data. */
    private fun opened(data: String): OSNotificationOpenedResult {
        val payload = JSONObject().put("alert", "הודעה").put("custom", JSONObject().put("i", "n1").put("a", JSONObject(data)).toString())
        // Only the payload is given; the "custom" JSON carries the id and the additional data
        // under "a", as opened puts them.
        val notification = OSNotification::class.java.getDeclaredConstructor(JSONObject::class.java)
            .apply { isAccessible = true }.newInstance(payload)
        return OSNotificationOpenedResult(notification, OSNotificationAction(OSNotificationAction.ActionType.Opened, null))
    }

    @Test
    fun pushOpenedGoesToSplashWithoutMemberElseToTheInboxOrHome() {
        MyNotificationOpenedHandler().notificationOpened(opened("""{"MsgID":"502","PageType":1,"ClubID":"0"}"""))
        // With no member signed in, opening the push starts Splash.
        assertEquals(Splash::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        startAs("0521111111", "100001")
        val main = awaitActivity(MainActivity::class.java)
        idle(1000)
        // Drains every activity start queued by sign-in, so the next one read is the push's.
        while (shadowOf(app).nextStartedActivity != null) Unit
        MyNotificationOpenedHandler().notificationOpened(opened("""{"MsgID":"502","PageType":1,"ClubID":"0"}"""))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The push's intent is delivered to the running MainActivity as a new intent rather than
        // as a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent)
        main.await<ListFragment>()
        // The message the push named opens by itself.
        val message = awaitDialog(R.id.dialog_text_button)
        assertTrue(texts(message.window!!.decorView).toString(), texts(message.window!!.decorView).contains("ההזמנה שלך לשיעור מחר אושרה"))
        tapDialog(R.id.dialog_text_button)

        // PageType 2 with no message id leads to the main screen.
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
        // The left button confirms switching way.
        tapDialog(R.id.left_btn)
        val again = main.await<WayDescriptionFragment>()
        // The forced description is still in the manager and a second one is added on top; only
        // the new one has withBack set.
        assertEquals(2, main.supportFragmentManager.fragments.count { it is WayDescriptionFragment })
        assertTrue(again.withBack)
    }
}
