/*
 * Gives every test a running BackendServer and a UserSingleton reset to its first values. It also
 * provides helpers that drive Robolectric the way a phone would. Every waiting helper builds on
 * idle, which advances the main looper in small steps while real time passes, so work on
 * background threads can finish. The helpers launch activities through Robolectric controllers,
 * follow the app's started intents, and search dialogs and view trees for views and texts.
 */
package il.co.dorrivan.dorrivan

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.splash.Splash
import il.co.dorrivan.dorrivan.dialogs.CustomProgressDialog
import il.co.dorrivan.dorrivan.fragments.CardsBottomSheetFragment
import il.co.dorrivan.dorrivan.utils.PermissionActivity
import il.co.dorrivan.dorrivan.utils.UserSingleton
import java.lang.reflect.Modifier
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer

/**
 * Base of the app's tests: the backend stand-in runs on 127.0.0.1 (ApiService is pointed at it through
 * dorrivan.api.url), and the helpers do a phone's part: run the main looper while the app's calls finish,
 * and start each activity the app starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Initialized once per class loader, so one server and one snapshot serve all tests in a
     * sandbox.
     */
    companion object {
        /**
         * The server is started before any test runs, and its URL is published as soon as it
         * exists.
         */
        val backend = BackendServer().also {
            it.start()
            System.setProperty("dorrivan.api.url", it.baseUrl())
        }
        /**
         * Reads every non-final static field of the object, which excludes its final INSTANCE. It
         * records the values they hold when this companion is first initialized, and isAccessible
         * is needed because the fields are private.
         */
        private val initialMember = UserSingleton::class.java.declaredFields
            .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
            .onEach { it.isAccessible = true }.associateWith { it.get(null) }
    }

    /**
     * A getter, so each use returns the application of the current test.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun resetBackendAndMember() {
        backend.reset()
        // Payment approval starts off in every test, and a test that needs approval must turn it
        // on after this.
        backend.setPaymentApproves(false)
        // Frames come every 16 ms of looper time, as on a phone's screen, not at once.
        ShadowChoreographer.setPaused(true)
        // While paused, a frame runs only when looper time passes its 16 ms slot, so idle's steps
        // drive the animations.
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        // Robolectric's clock starts in 1970; the phone's shows today, as the server's does.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Each graphics mode runs in a sandbox of its own, with its own stand-in: point ApiService at this one.
        System.setProperty("dorrivan.api.url", backend.baseUrl())
        // UserSingleton's fields are static and outlive a test in the sandbox: each test starts from the first values.
        initialMember.forEach { (field, value) -> field.set(null, value) }
        // So are the activities the app keeps track of: the last test's are gone.
        ActivityLifecycleObserver.activities.clear()
        // Permission requests queued by an earlier test would otherwise be answered in this one.
        PermissionActivity.queue.clear()
    }

    /** Saves [phone]'s member as an install that signed in before has it, and starts Splash. */
    fun startAs(phone: String, memberId: String): Splash {
        // apply updates the in-memory prefs at once, so Splash already sees both keys when it
        // starts right after.
        app.prefs.edit().putString("phone_number", phone).putString("member_id", memberId).apply()
        return launch(Splash::class.java)
    }

    /** [startAs], then follows Splash to MainActivity and lets the home screen load. */
    fun signedIn(phone: String, memberId: String): MainActivity {
        startAs(phone, memberId)
        // The extra 3 s of idling lets the home screen's calls return before the test checks it.
        return awaitActivity(MainActivity::class.java).also { idle(3000) }
    }

    /** Runs the main looper (and its delayed tasks) for [ms] of real and looper time, or until [done]. */
    fun idle(ms: Long = 5000, done: () -> Boolean = { false }) {
        // The limit is real time: each pass advances looper time by 100 ms and sleeps 10 ms, so
        // network threads get to run. The default done never returns true, so the loop runs until
        // the limit.
        val end = System.currentTimeMillis() + ms
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            looper.idleFor(java.time.Duration.ofMillis(100))
            // done is checked after each step, so the wait stops as soon as the condition holds.
            if (done()) return
            Thread.sleep(10)
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        // setup takes the activity through create, start, postCreate, resume and visible.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers += controller
        return controller.get()
    }

    /** Starts the activity the app asked for last, as a phone would; null when none (of the app's) was asked for. */
    fun follow(): Activity? {
        // Drains the queue and keeps only the last intent; the earlier ones are discarded.
        var intent = shadowOf(app).nextStartedActivity ?: return null
        while (true) intent = shadowOf(app).nextStartedActivity ?: break
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component?.className ?: return null) as Class<Activity>
        return launch(cls, intent)
    }

    /** Runs the looper until the app starts [cls], and starts it. */
    fun <T : Activity> awaitActivity(cls: Class<T>, ms: Long = 10000): T {
        var started: Activity? = null
        idle(ms) {
            // peek leaves the intent queued for follow to take.
            val intent = shadowOf(app).peekNextStartedActivity()
            // Activities other than cls are launched as well, so a chain of screens can reach cls.
            if (intent?.component?.className == cls.name) started = follow() else if (intent != null) follow()
            started != null
        }
        // If the time runs out with no match, the wait fails as an assertion rather than returning
        // null.
        @Suppress("UNCHECKED_CAST")
        return (started ?: throw AssertionError("${cls.simpleName} was not started")) as T
    }

    /** The last dialog that shows and holds the view [id], once one does within [ms]. */
    fun awaitDialog(id: Int, ms: Long = 10000): android.app.Dialog {
        // lastOrNull picks the most recently shown dialog that still shows and contains the view.
        fun find() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
        idle(ms) { find() != null }
        return find() ?: throw AssertionError("no dialog with that view shows")
    }

    /** Taps the view [id] of the dialog that shows it, as a user would. */
    fun tapDialog(id: Int) {
        awaitDialog(id).findViewById<View>(id).performClick()
        // Gives the click's effects 300 ms of looper time to run.
        idle(300)
    }

    /** Every text the dialogs that show hold, in order. */
    fun shownDialogTexts(): List<String> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

    /** Whether the app's progress dialog still shows over the screen. */
    fun progressShows() = ShadowDialog.getShownDialogs().any { it is CustomProgressDialog && it.isShowing }

    /** What would crash the app on a phone while [block] runs, on the main thread or a background one. */
    fun crashesWhile(block: () -> Unit): List<Throwable> {
        // Uncaught-exception handlers can run on several threads at once, which is why a
        // copy-on-write list is used.
        val crashes = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val main = Thread.currentThread()
        // Both handlers are saved so the finally block restores them even when block throws.
        val (mainHandler, defaultHandler) = main.uncaughtExceptionHandler to Thread.getDefaultUncaughtExceptionHandler()
        val catcher = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        main.uncaughtExceptionHandler = catcher
        Thread.setDefaultUncaughtExceptionHandler(catcher)
        try { block() } finally {
            main.uncaughtExceptionHandler = mainHandler
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        }
        // Returns a copy, so exceptions recorded later don't change the result.
        return crashes.toList()
    }

    /** The phone's location service is on and gives a fix at [lat], [lon]. */
    fun placeAt(lat: Double, lon: Double) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The fix is stamped with the current time, and the 1 s of idling delivers it to
        // registered listeners.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })
        idle(1000)
    }

    /** Opens the drawer as its toolbar button does, and taps its item [id]. */
    fun drawerItem(main: MainActivity, id: Int) {
        main.checkDrawer()
        // Lets the drawer open and lay out before its item is looked up.
        idle(500)
        main.findViewById<View>(id).performClick()
        idle(3000)
    }

    /** The shown fragment of type [T], child fragments included. */
    inline fun <reified T : Fragment> shown(main: MainActivity): T? =
        main.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
            .filterIsInstance<T>().lastOrNull { it.isResumed && it.view?.isShown == true }

    /** The products sheet that asks which product enters the club: the member takes the first. */
    fun MainActivity.takeTheSubscription() {
        // Waits up to 5 s for the sheet, then 500 ms more so its list is filled.
        idle(5000) { supportFragmentManager.findFragmentByTag("CardsBottomSheetDialog") != null }
        idle(500)
        val sheet = supportFragmentManager.findFragmentByTag("CardsBottomSheetDialog") as CardsBottomSheetFragment
        // measure(0, 0) passes unspecified specs and layout gives the list a 1000 by 1000 box, so
        // rows are created before the first is clicked.
        sheet.requireView().findViewById<RecyclerView>(R.id.rv_cards).let { it.measure(0, 0); it.layout(0, 0, 1000, 1000); it.getChildAt(0).performClick() }
    }

    /** The view of row [i], laid out on a phone-sized screen. */
    fun RecyclerView.row(i: Int): View {
        // Exact phone-sized specs make the list bind the rows that fit; a row off screen has no
        // holder, and the !! then throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Every text the view tree shows, in order. */
    fun texts(view: View): List<String> = when {
        // Any view that is GONE or INVISIBLE hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped, and child groups are walked depth first in child order.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
