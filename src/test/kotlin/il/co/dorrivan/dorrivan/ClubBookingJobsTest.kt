/*
 * Robolectric tests of a club's page, pre-ordering at a studio, and booking and cancelling
 * classes, run against the stub backend with the phone's location and permissions simulated. The
 * private helpers build the usual path: grant location, sign in and place the phone, open a club
 * page from the all-clubs list, then enter the club and reach its classes screen. Screens are
 * found by polling the fragment manager for the last visible fragment of a type, and server
 * effects are read from the backend's active orders. Tests that change the default time zone or
 * stop the backend restore them in finally blocks.
 */
package il.co.dorrivan.dorrivan

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.singleClubFragment.SingleClubFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import android.Manifest
import android.content.Intent
import android.webkit.WebView
import il.co.dorrivan.dorrivan.utils.PermissionActivity
import il.co.dorrivan.dorrivan.fragments.classesFragment.ClassesFragment
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import android.widget.NumberPicker
import android.widget.TimePicker
import java.util.Calendar
import org.robolectric.annotation.GraphicsMode

/** Issue 16: the club page, studio pre-order, class booking and cancelling (JOBS.md jobs 30-35). */
class ClubBookingJobsTest : AppTest() {

    /** Noa signed in, on the home screen, with the phone's location at Tel Aviv. */
    private fun home(): MainActivity = signedIn("0521111111", "100001").also {
        // The position is simulated through the shadow LocationManager's GPS provider after
        // sign-in, giving club distances a fixed origin.
        val lm = app.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(lm).simulateLocation(android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply { latitude = 32.0853; longitude = 34.7818 })
        idle(300)
    }

    /** Location permission granted and GPS + network on, as entering a club needs. */
    private fun locationOn() {
        // Both location permissions are granted and both providers switched on, since the enter
        // flow here needs all of them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = app.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true)
    }

    /**
     * Polls for up to ms until the last visible fragment is a T, then returns it; otherwise the
     * error lists every fragment present, to show what was on screen instead.
     */
    private inline fun <reified T : Fragment> MainActivity.await(ms: Long = 8000): T {
        idle(ms) { supportFragmentManager.fragments.lastOrNull { it.isVisible } is T }
        return supportFragmentManager.fragments.lastOrNull { it.isVisible } as? T
            ?: throw AssertionError("${T::class.java.simpleName} not shown: ${supportFragmentManager.fragments}")
    }

    /** Drawer "all clubs" → the list → the row of [name] (tapping its card) → the club page. */
    private fun MainActivity.openClubPage(name: String): SingleClubFragment {
        findViewById<View>(R.id.total_clubs_list).performClick()
        // Only attached children are searched, so a row not yet laid out is reached by scrolling
        // 400 pixels at a time until its title matches or 8 s pass; if none matches, row!! below
        // fails the test.
        val rv = await<ListFragment>().requireView().findViewById<RecyclerView>(R.id.rec_v)
        var row: View? = null
        idle(8000) {
            row = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.club_title)?.text == name }
            if (row == null) rv.scrollBy(0, 400)
            row != null
        }
        row!!.findViewById<View>(R.id.club_card_view).performClick()
        // The extra idle lets the page finish loading the club before the test reads it.
        return await<SingleClubFragment>().also { idle(1500) }
    }

    /**
     * Cancelled orders stay on the server with Cancelled set, so they are filtered out; an empty
     * result means none is active.
     */
    private fun serverOrders(phone: String = "0521111111") = backend.state.memberByPhone(phone)!!.Orders.filter { !it.Cancelled }

    /**
     * The texts of all shown dialogs in one string, with line breaks turned into spaces, so a
     * phrase split across lines still matches with contains.
     */
    private fun dialogs() = shownDialogTexts().joinToString(" / ").replace("\n", " ")

    /** Noa, location on, enters the RBox club from its page: its classes screen, on tomorrow (today's 07:00 WOD may have begun or be past its cancel time). */
    private fun rboxClasses(): MainActivity {
        locationOn()
        val ma = home()
        ma.openClubPage("RBox קרוספיט").requireView().findViewById<View>(R.id.enter_club_btn_click).performClick()
        // The 3 s wait lets the classes load before another day is chosen.
        ma.await<ClassesFragment>().also { idle(3000) }.requireView().findViewById<View>(R.id.circle2).performClick()
        idle(500)
        return ma
    }

    /** The WOD row; after a booking or a cancel the app opens the classes screen afresh. */
    private fun MainActivity.wod() = await<ClassesFragment>().rows().first { texts(it).contains("WOD") }

    /** Rows of the classes list: (row view, its texts). */
    private fun ClassesFragment.rows(): List<View> {
        // Only the views the list has attached, in screen order; rows scrolled out of view are
        // left out.
        val rv = requireView().findViewById<RecyclerView>(R.id.fragment_classes_rec_v)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    @Test
    fun clubPageShowsTheClubAndEnterRunsTheEnterFlow() {
        locationOn()
        val ma = home()
        val page = ma.openClubPage("דוריוואן ג'ים תל אביב")
        // Any left-to-right marks (U+200E) and surrounding spaces are removed so the exact
        // comparisons below can match.
        val shown = texts(page.requireView()).map { it.replace("\u200E", "").trim() }
        // name, category, notes, about, hours, parking ("יש") and the distance from the member
        assertTrue(shown.containsAll(listOf("דוריוואן ג'ים תל אביב", "חדר כושר", "יש להביא מגבת", "06:00-23:00", "08:00-20:00", "יש")))
        // The distance line is checked only by its ending, since its number depends on the
        // simulated position.
        assertTrue(shown.any { it.endsWith("ק\"מ ממך") })
        page.requireView().findViewById<View>(R.id.enter_club_btn_click).performClick()
        // Noa's subscription and voucher both hold this club: the sheet asks which; she takes the first.
        ma.takeTheSubscription()
        // After the product is chosen, the enter dialog must offer the enter string.
        val ask = texts(awaitDialog(R.id.entering_club).window!!.decorView)
        assertTrue(ask.toString(), app.getString(R.string.enter) in ask)
    }

    @Test
    fun clubPageLoadFailureGoesBackAndReadOnlyHidesEnterAndStar() {
        val ma = home()
        // The list instance is kept: going back from a page shows it, and the failure below must
        // return to it.
        val list = ma.openClubPage("סטודיו יוגה פלורנטין").let { ma.onBackPressed(); ma.await<ListFragment>() }
        // Club id 99 is not among the seeded clubs, so loading fails; after tapping the error
        // dialog's button the app must be back on the very same list instance.
        ma.open(SingleClubFragment(), androidx.core.os.bundleOf("clubId" to "99", "ClubName" to "?"))
        tapDialog(R.id.dialog_text_button)
        assertTrue(ma.await<ListFragment>() === list)
        // With isReadWriteMode false the page still loads the club by its id but must hide the
        // enter and star icons.
        ma.open(SingleClubFragment(), androidx.core.os.bundleOf("clubId" to "12", "isReadWriteMode" to false))
        val page = ma.await<SingleClubFragment>().also { idle(1500) }
        assertTrue(texts(page.requireView()).contains("סטודיו יוגה פלורנטין"))
        assertTrue(!page.requireView().findViewById<View>(R.id.club_enter_club_iv).isShown)
        assertTrue(!page.requireView().findViewById<View>(R.id.club_star_iv).isShown)
    }

    @Test
    fun callAsksThePermissionAndDialsAndSiteOpensInTheApp() {
        val ma = home()
        val page = ma.openClubPage("דוריוואן ג'ים תל אביב")
        page.requireView().findViewById<View>(R.id.club_call_iv).performClick()
        idle(500)
        // Without CALL_PHONE the call button starts PermissionActivity instead of dialling.
        assertEquals(PermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Once granted, the same button must start an ACTION_CALL intent with the club's number as
        // a tel: URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        page.requireView().findViewById<View>(R.id.club_call_iv).performClick()
        idle(500)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:03-5550011", call.data.toString())
        page.requireView().findViewById<View>(R.id.club_webView).performClick()
        idle(500)
        // The site link loads into the page's own web view, as its last loaded URL shows.
        assertEquals("https://gym.example/tlv", shadowOf(page.webView as WebView).lastLoadedUrl)
    }

    @Test
    fun studioPreOrderPicksATimeConfirmsAndIsOrdered() {
        locationOn()
        val ma = home()
        val page = ma.openClubPage("סטודיו יוגה פלורנטין")
        page.requireView().findViewById<View>(R.id.enter_club_btn_click).performClick()
        tapDialog(R.id.r_left_btn)          // the studio's info dialog: go on
        // PickDateDialog: tomorrow (today's offered quarter hour may have begun), at the time it offers
        awaitDialog(R.id.create_order_btn).findViewById<android.widget.NumberPicker>(R.id.pick_date_date_picker).value = 1
        tapDialog(R.id.create_order_btn)
        // Creating the order asks for a confirmation naming the studio.
        assertTrue(dialogs().contains("האם לאשר הזמנת שיעור בסטודיו יוגה פלורנטין"))
        tapDialog(R.id.r_left_btn)          // confirm
        awaitDialog(R.id.move_to_my_orders_btn)
        // Exactly one active order must exist on the server, and for club 12.
        val order = serverOrders().single()
        assertEquals("12", order.ClubID)
        // 15 * 60_000 is 900000 ms, a quarter hour; a zero remainder means the ordered time lies
        // on a quarter-hour boundary of epoch time, such as 10:15:00.000 in a zone a whole number
        // of hours from UTC.
        assertEquals(0L, order.Time % (15 * 60_000L))
        // The app's own order list must hold the order too, where clubId is a number.
        assertTrue(ma.mainActivityViewModel!!.orders.value!!.any { it.clubId == 12 })
    }

    @Test
    fun classIsBookedThenCancelled() {
        val ma = rboxClasses()
        // The seat count is read from the row's texts; booking must lower it by one and cancelling
        // must restore it.
        assertTrue(texts(ma.wod()).contains("12 מקומות פנויים"))
        // The row is found afresh through wod() at every step, since the classes screen is
        // reopened after each booking or cancel.
        ma.wod().findViewById<View>(R.id.item_class_btn).performClick()
        // Entry allowed within her limit: the class order dialog, its text in the class sub text
        assertTrue(awaitDialog(R.id.r_left_btn).findViewById<TextView>(R.id.order_class_dialog_sub_text).text.contains("RBox"))
        tapDialog(R.id.r_left_btn)          // confirm the booking
        idle(3000)
        // The 3 s let the order reach the server and the classes screen reload.
        assertEquals("WOD", serverOrders().single().LessonName)
        assertTrue(texts(ma.wod()).containsAll(listOf("11 מקומות פנויים", "ביטול הזמנה")))
        // Job 35: the booked row's cancel asks, cancels on the server and reloads.
        ma.wod().findViewById<View>(R.id.item_class_btn).performClick()
        tapDialog(R.id.right_btn)           // left closes, right cancels
        idle(3000)
        assertTrue(serverOrders().isEmpty())
        assertTrue(texts(ma.wod()).containsAll(listOf("12 מקומות פנויים", "הזמנת שיעור")))
    }

    @Test
    fun overTheLimitTheServerAsksToConfirmTheCardChargeAndTheOrderIsSentAgain() {
        // With a limit of 2 already used, the next entry is over the limit; payments are approved
        // so the card charge can go through once confirmed.
        backend.state.memberByPhone("0521111111")!!.MonthLimit = 2 // both used today; over it she pays by card
        backend.setPaymentApproves(true)
        val ma = rboxClasses()
        ma.wod().findViewById<View>(R.id.item_class_btn).performClick()
        tapDialog(R.id.r_left_btn)          // book
        // The server asks (4000) to confirm the charge to the card; confirming sends the order again.
        idle(3000) { backend.state.awaitingConfirmation.isNotEmpty() }
        assertTrue(dialogs(), dialogs().contains(app.getString(R.string.order_confirmation)))
        // Nothing is ordered until the member confirms.
        assertTrue(serverOrders().isEmpty())
        confirmAndAwaitTheOrderedDialog()
        // The progress bar of the first attempt must be gone by the time the ordered dialog shows.
        assertTrue(ma.progressDialog?.isShowing != true)
        // The order sent again was charged to the card.
        assertTrue(serverOrders().single().PriceCC > 0)
    }

    /** Confirms the order and looks at once when the ordered dialog shows (600 ms later the classes reload under their own progress bar). */
    private fun confirmAndAwaitTheOrderedDialog() {
        awaitDialog(R.id.r_left_btn).findViewById<View>(R.id.r_left_btn).performClick()
        awaitDialog(R.id.move_to_my_orders_btn)
    }

    @Test
    fun refusedEntryLeavesTheRowUsableAndABookingWithoutLimitEndsTheProgressBar() {
        val noa = backend.state.memberByPhone("0521111111")!!
        noa.MonthLimit = 2; noa.IsPayByCCOverLimit = false   // both entries used today, no card over the limit
        val ma = rboxClasses()
        ma.wod().findViewById<View>(R.id.item_class_btn).performClick()
        // A refused entry shows a plain message dialog with the used entries instead of the order
        // dialog.
        awaitDialog(R.id.dialog_text_button)
        assertTrue(dialogs(), dialogs().contains("ניצלת את כל 2 הכניסות"))
        tapDialog(R.id.dialog_text_button)
        // The refusal must not leave the progress bar showing, so the row can be tapped again, as
        // it is below.
        assertTrue(ma.progressDialog?.isShowing != true)
        noa.MonthLimit = 0                   // without a limit: the R-box confirmation, then the order
        ma.wod().findViewById<View>(R.id.item_class_btn).performClick()
        confirmAndAwaitTheOrderedDialog()
        assertTrue(ma.progressDialog?.isShowing != true)
        // The same row, tapped again with no limit, now books the class.
        assertEquals("WOD", serverOrders().single().LessonName)
    }

    /** RBox's weekly lessons held only on the days [offsets] from today. */
    private fun lessonsOn(vararg offsets: Int) = backend.state.club("13")!!.getAsJsonArray("Lessons").forEach { lesson ->
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs from 1 to 7, and (today + offset - 1) % 7 + 1 wraps back into that
        // range: today 7 with offset 1 gives (7 + 1 - 1) % 7 + 1 = 1, and today 6 with offset 3
        // gives 8 % 7 + 1 = 2. Every lesson of club 13 gets the same days.
        lesson.asJsonObject.add("Days", com.google.gson.JsonArray().apply { offsets.forEach { add((today + it - 1) % 7 + 1) } })
    }

    @Test
    fun theClassesScreenOpensOnTheFirstDayWithClassesAndTellsOfAFailedLoad() {
        lessonsOn(1, 3)                     // none today: tomorrow shows, and only tomorrow is marked
        val ma = rboxClasses()
        val days = listOf(R.id.circle1, R.id.circle2, R.id.circle3, R.id.circle4).map { ma.await<ClassesFragment>().requireView().findViewById<View>(it) }
        // circle1 to circle4 are today and the next three days; with lessons only on days 1 and 3,
        // the screen opens on the second and marks only it.
        assertEquals(listOf(false, true, false, false), days.map { it.isSelected })
        // On day 3 the lesson is gone when she books it (139); the reload finds days 3-5 empty and falls back to today.
        days[3].performClick()
        idle(500)
        ma.wod().findViewById<View>(R.id.item_class_btn).performClick()
        awaitDialog(R.id.r_left_btn)
        // The lessons move to today while the booking dialog is open, so the server no longer has
        // this lesson when the booking is confirmed.
        lessonsOn(0)
        tapDialog(R.id.r_left_btn)
        tapDialog(R.id.dialog_text_button)  // "the lesson is no longer available"
        idle(3000)
        // After the failure the reload must land on a day with the WOD row, which is now today.
        assertTrue(ma.await<ClassesFragment>().rows().any { texts(it).contains("WOD") })
        // No connection: the screen says the classes could not be loaded.
        val club = ma.await<ClassesFragment>().classesViewModel!!.bundleClub.value
        val port = backend.port
        // The backend is restarted on the same port in finally, so the app's server address stays
        // valid whether or not the assertion passes.
        backend.stop()
        try {
            ma.open(ClassesFragment(), androidx.core.os.bundleOf("club" to club))
            idle(5000) { dialogs().contains("אירעה שגיאה") }
            assertTrue(dialogs(), dialogs().contains("אירעה שגיאה"))
        } finally {
            backend.start(port)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the time picker's labels live in its real NumberPickers
    fun theStudiosLastDateOffersTimesUpToItsPreOrderLimit() {
        backend.state.club("12")!!.addProperty("PreOrderAllowTime", 1)   // today is the one (so the last) date
        // From 23:00 an hour ahead is tomorrow, a second date: the phone and the server then keep a zone three hours behind.
        val zone = java.util.TimeZone.getDefault()
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 23) java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-03:00"))
        // The default zone is JVM-wide, so it is restored in finally for the tests that follow.
        try { theLastDateCapsTheTime() } finally { java.util.TimeZone.setDefault(zone) }
    }

    private fun theLastDateCapsTheTime() {
        locationOn()
        val ma = home()
        ma.openClubPage("סטודיו יוגה פלורנטין").requireView().findViewById<View>(R.id.enter_club_btn_click).performClick()
        tapDialog(R.id.r_left_btn)
        val time = awaitDialog(R.id.create_order_btn).findViewById<TimePicker>(R.id.pick_time_date_picker)
        // TimePicker's hour and minute spinners have framework ids, looked up by name in the
        // android package and read as NumberPickers, which the NATIVE graphics mode above
        // provides.
        fun spinner(id: String) = time.findViewById<NumberPicker>(android.content.res.Resources.getSystem().getIdentifier(id, "id", "android"))
        // Up to an hour from now: its hour is the last, and at that hour its minute caps the quarters.
        val cap = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
        val quarters = listOf("00", "15", "30", "45")
        // For example, at 14:20 the cap is 15:20, so 15 must be the last hour offered.
        assertEquals(cap.get(Calendar.HOUR_OF_DAY), spinner("hour").maxValue)
        time.hour = cap.get(Calendar.HOUR_OF_DAY)
        // At the capped hour only the quarters up to its minute are shown: for 15:20, 00 and 15.
        assertEquals(quarters.filter { it.toInt() <= cap.get(Calendar.MINUTE) }, spinner("minute").displayedValues.toList())
        time.hour = cap.get(Calendar.HOUR_OF_DAY) - 1
        // An hour before the cap every quarter is offered.
        assertEquals(quarters, spinner("minute").displayedValues.toList())
    }
}
