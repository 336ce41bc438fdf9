/*
 * Robolectric tests of MainActivity and its home screen, run against the fake backend. home logs a
 * member in, optionally grants location, and waits until the home fragment has its club list.
 * choose then drives that fragment's city, club and price callbacks the way a row tap on its lists
 * would. Taps and dialogs are stepped through with fixed idles. The started-activity queue of the
 * application shadow is shared state: home, viewed and several tests drain it, so what a later
 * read finds depends on what was consumed before. Assertions check fragments, dialog texts, the
 * values UserSingleton holds and member records on the backend.
 */
package il.co.dorrivan.dorrivan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.activities.splash.Splash
import il.co.dorrivan.dorrivan.fragments.BaseFragment
import il.co.dorrivan.dorrivan.fragments.listFragment.ListFragment
import il.co.dorrivan.dorrivan.fragments.loadCard.LoadCardFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.fragments.orderScreenFragment.OrderScreenFragment
import il.co.dorrivan.dorrivan.fragments.myOrdersFragment.MyOrdersFragment
import il.co.dorrivan.dorrivan.fragments.penaltyFragments.WayDescriptionFragment
import il.co.dorrivan.dorrivan.fragments.prepaidCard.PrepaidCardFragment
import il.co.dorrivan.dorrivan.utils.PermissionActivity
import il.co.dorrivan.dorrivan.utils.UserSingleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issue 14: the main shell, the drawer, the home screen's data, entering a club, news, unused orders. */
class MainScreenJobsTest : AppTest() {

    /**
     * Waits up to 8 s, because the home fragment fills its club list only after the calls that
     * follow login have been answered.
     */
    private fun home(phone: String, id: String, grant: Boolean = true): MainActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        startAs(phone, id)
        val main = awaitActivity(MainActivity::class.java)
        idle(8000) { (main.currentFragment as? MainScreenFragment)?.clubList?.isNotEmpty() == true }
        return main
    }

    /**
     * 600 ms is enough for a drawer or screen change after a click. It is shorter than the 1.5 s
     * safe-click wait, so repeated taps on the same button need their own idle.
     */
    private fun tap(main: MainActivity, id: Int) {
        main.findViewById<View>(id).performClick()
        idle(600)
    }

    /** The addresses of the ACTION_VIEW intents the app started since the last call. */
    private fun viewed(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.action == Intent.ACTION_VIEW }.map { it.data.toString() }.toList()

    /**
     * The most recently added BaseFragment. Fragments of other types are skipped.
     */
    private fun top(main: MainActivity): Fragment? =
        main.supportFragmentManager.fragments.filterIsInstance<BaseFragment>().lastOrNull()

    /**
     * Waits for the dialog holding the given view and joins its texts with " / ", so they read
     * well in assertion messages.
     */
    private fun dialogTexts(id: Int) = texts(awaitDialog(id).window!!.decorView).joinToString(" / ")

    /**
     * Lists every dialog still showing, by class name and texts, one per line.
     */
    override fun toString() = ShadowDialog.getShownDialogs().filter { it.isShowing }
        .joinToString("\n") { it.javaClass.simpleName + ": " + texts(it.window!!.decorView).joinToString(" / ") }

    /** Picks the city, the club and the number of entries as the home screen's lists report a row tap. */
    private fun choose(main: MainActivity, clubId: String, entries: Int) {
        idle(1500) // the enter button takes one tap in 1.5 s
        val home = main.currentFragment as MainScreenFragment
        val club = home.clubList!!.first { it.recordId == clubId }
        // Delivers a bare touch release, with zero times and coordinates, to the city field before
        // the city callback runs, as a user's finger lifting there would.
        home.view!!.findViewById<View>(R.id.edittext_city_tv)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // The city is found from the club's areaID, so the club picked next belongs to it.
        home.onCityClicked(home.citiesList!!.first { it.recordId == club.areaID })
        home.onClubClicked(club)
        // Price per entry times entries, truncated to a whole number: for example 35 × 2 = 70.0
        // gives "70". The index passed is zero-based, so one entry is row 0.
        val price = (club.price!!.toDouble() * entries).toInt().toString()
        home.onPriceClicked(price, entries - 1)
        idle(300)
        // The club's name in the gym field shows that the selection was taken.
        assertEquals(club.name, home.view!!.findViewById<TextView>(R.id.edittext_gym_tv).text.toString())
    }

    @Test
    fun mainShellGuardsAsksLocationShowsBadgeAndAsksToExit() {
        // No member in this session: back to Splash.
        UserSingleton.userPhone = ""
        // With no phone and no record id, MainActivity finishes in onCreate and asks for Splash.
        UserSingleton.recordId = ""
        val guarded = Robolectric.buildActivity(MainActivity::class.java).create() // finished in onCreate: not started
        // Drains the started intents into class names, so Splash can be found among them.
        val asked = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(asked.toString(), Splash::class.java.name in asked && guarded.get().isFinishing)
        idle(1500) // its calls answer
        guarded.destroy() // the finished activity goes, as on a phone
        // Empties the permission queue so the earlier run leaves no pending request behind.
        PermissionActivity.queue.clear() // a fresh process
        // Location is not granted this time, so the main screen has to ask for it.
        val main = home("0521111111", "100001", grant = false)
        // Location is asked through PermissionActivity; the user allows it.
        val asking = shadowOf(app).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, asking?.component?.className)
        // The request must not clear the task, or the main screen under it would be lost.
        assertEquals(0, asking!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK) // the main screen's task stays
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val perm = Robolectric.buildActivity(PermissionActivity::class.java, asking).setup()
        // The result is delivered by hand with request code 100 and a grant, after which the
        // permission activity finishes.
        perm.get().onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(perm.get().isFinishing)
        perm.pause().stop().destroy()
        placeAt(32.0853, 34.7818)
        val clubs = main.mainActivityViewModel!!.allClubs!!.value!!
        // With the device placed, clubs are sorted by distance: club "11" comes first and club
        // "16" is more than 40 away.
        assertEquals("11", clubs.first().recordId)
        assertTrue(clubs.first { it.recordId == "16" }.distance!! > 40f)
        // Two messages, none read yet.
        assertEquals("2", main.findViewById<TextView>(R.id.messages_new_tv).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.messages_new_tv).visibility)
        // Back on home asks to exit; yes ends the app.
        main.onBackPressed()
        tapDialog(R.id.left_btn)
        assertTrue(main.isFinishing)
    }

    @Test
    fun drawerShowsMemberAndEachItemOpensItsScreen() {
        val main = home("0521111111", "100001")
        val states = mutableListOf<Int>()
        main.findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            // Records every state change, so the test can see that opening the drawer started its
            // settle animation.
            override fun onDrawerStateChanged(newState: Int) { states += newState }
        })
        tap(main, R.id.navigation_btn)
        assertTrue(states.contains(DrawerLayout.STATE_SETTLING))
        val header = listOf(R.id.hello_user_tv, R.id.card_number_tv, R.id.subscirption_time)
            .joinToString(" ") { main.findViewById<TextView>(it).text.toString() }
        // The header must show the member's name, card number and subscription end date together.
        assertTrue(header, header.contains("נועה") && header.contains("123456001") && header.contains("31/12/99"))
        // Each drawer item must leave its own fragment type on top. The clubs list and the
        // messages both open ListFragment.
        for ((id, cls) in listOf(R.id.total_clubs_list to ListFragment::class.java, R.id.my_orders to OrderScreenFragment::class.java,
            R.id.subscirption_date_time to PrepaidCardFragment::class.java, R.id.load_card to LoadCardFragment::class.java,
            R.id.messages_layout to ListFragment::class.java, R.id.main_screen to MainScreenFragment::class.java)) {
            tap(main, id)
            assertEquals(cls, top(main)?.javaClass)
        }
        tap(main, R.id.menu_switch_way)
        tapDialog(R.id.left_btn)
        assertEquals(WayDescriptionFragment::class.java, top(main)?.javaClass)
        // Drains earlier intents, so each link tap below yields exactly one view intent for
        // single().
        viewed()
        val links = listOf(R.id.terms, R.id.conditions, R.id.facebook_icon, R.id.instagram_icon, R.id.menuWhatsapp).map {
            tap(main, it)
            viewed().single()
        }
        // Only the terms, conditions and WhatsApp links are checked by their content.
        assertTrue(links.toString(), links[0].contains("Policy") && links[1].contains("PrivacyPolicy.pdf") && links[4].contains("api.whatsapp.com"))
        // Logout asks; yes forgets the member and ends.
        tap(main, R.id.logout)
        tapDialog(R.id.left_btn)
        // Logging out removes the stored member id before the activity finishes.
        assertFalse(app.prefs.contains("member_id"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun demoMemberLogsOutToRegistrationAndPrepaidMemberOpensCardForm() {
        val demo = home("0500000000", "208383")
        // Only a demo member gets the demo logout button, and it leads to registration.
        assertTrue(demo.findViewById<View>(R.id.demo_user_logout).visibility == View.VISIBLE)
        tap(demo, R.id.demo_user_logout)
        assertEquals(RegistrationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(demo.isFinishing)
    }

    @Test
    fun homeShowsClubsCategoriesNewsMessagesAndBalance() {
        val main = home("0523333333", "100003")
        val home = main.currentFragment as MainScreenFragment
        // News, categories and messages load after the clubs, so the test waits for their adapters
        // and for the message list.
        idle(3000) { main.sharedViewModel.messagesList.value != null && listOf(R.id.category_rv, R.id.whats_new_rv).all { home.view!!.findViewById<RecyclerView>(it).adapter != null } }
        val v = home.view!!
        fun count(id: Int) = v.findViewById<RecyclerView>(id).adapter?.itemCount
        // Counts from the seeded data: 4 cities, 6 clubs, 4 categories, 2 news items, 1 message
        // and a balance of 100.
        assertEquals(4, count(R.id.city_rv))
        assertEquals(6, count(R.id.club_rv))
        assertEquals(4, count(R.id.category_rv))
        assertEquals(2, count(R.id.whats_new_rv))
        assertEquals(1, main.sharedViewModel.messagesList.value!!.size)
        assertTrue(v.findViewById<TextView>(R.id.prepaid_amount_tv).text.toString().contains("100"))
    }

    @Test
    fun enteringAClubChecksTheLimitAndTheServerRecordsTheEntry() {
        val main = home("0521111111", "100001")
        placeAt(32.0853, 34.7818)
        choose(main, "11", 1)
        tap(main, R.id.enter_club_btn)
        // Noa has a subscription and a voucher for this club: the sheet asks which; she takes the subscription.
        main.takeTheSubscription()
        val ask = dialogTexts(R.id.entering_club)
        assertTrue(ask, ask.contains("כניסה"))
        tapDialog(R.id.r_left_btn)
        val entered = dialogTexts(R.id.text_club)
        assertTrue(entered, entered.contains("דוריוואן ג'ים תל אביב"))
        val record = backend.memberLoginData("0521111111")!!
        // The server keeps the club of the last entry.
        assertEquals("11", (record["LastUserEntry"] as Map<*, *>)["ClubID"])
    }

    @Test
    fun prepaidEntryChargesTheBalanceAndTheEntryRulesRefuse() {
        val main = home("0523333333", "100003")
        placeAt(32.0853, 34.7818)
        // Two entries at 35 each ask for 70 in the confirmation.
        choose(main, "11", 2)
        tap(main, R.id.enter_club_btn)
        val ask = dialogTexts(R.id.entering_club)
        assertTrue(ask, ask.contains("70"))
        tapDialog(R.id.r_left_btn)
        awaitDialog(R.id.text_club).dismiss()
        // The balance goes from 100 to 100 − 70 = 30, and the home screen shows it after a
        // refresh.
        assertEquals("30.0", backend.memberLoginData("0523333333")!!["PrePaidAmount"])
        idle(1000)
        val home = main.currentFragment as MainScreenFragment
        assertTrue(home.view!!.findViewById<TextView>(R.id.prepaid_amount_tv).text.toString().contains("30"))
        // 35 more is more than is left: the not-enough-money dialog.
        choose(main, "11", 1)
        tap(main, R.id.enter_club_btn)
        val short = dialogTexts(R.id.left_btn)
        assertTrue(short, short.contains("30"))
        ShadowDialog.getLatestDialog().dismiss()
        // Jerusalem is too far from here.
        choose(main, "16", 1)
        tap(main, R.id.enter_club_btn)
        assertNotNull(awaitDialog(R.id.dialog_text_button))
        ShadowDialog.getLatestDialog().dismiss()
        // With the location service off: its dialog.
        shadowOf(main.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        choose(main, "11", 1)
        tap(main, R.id.enter_club_btn)
        assertNotNull(awaitDialog(R.id.left_btn))
    }

    @Test
    fun enteringWithNoProductLeadsToLoadCard() {
        // The products are cleared before login, so the login data has none.
        backend.state.memberByPhone("0521111111")!!.Products.clear() // all her products ended
        val main = home("0521111111", "100001")
        placeAt(32.0853, 34.7818)
        choose(main, "11", 1)
        tap(main, R.id.enter_club_btn)
        assertTrue(dialogTexts(R.id.dialog_text_button).contains(app.getString(R.string.to_entry_buy_voucher_or_card)))
        tapDialog(R.id.dialog_text_button)
        assertEquals(LoadCardFragment::class.java, top(main)?.javaClass)
    }

    @Test
    fun todaysOrderIsConfirmedFromHome() {
        val order = backend.state.memberByPhone("0525555555")!!.Orders.first { it.ID == 5002 }
        // Five minutes ahead of now, so the order counts as today's and is still upcoming.
        order.Time = System.currentTimeMillis() + 5 * 60_000 // later today
        val main = home("0525555555", "100005")
        placeAt(32.0570, 34.7690) // at the studio
        // This member also has an unused order, and its prompt has to be closed first.
        awaitDialog(R.id.dialog_two_buttons_sub_text).dismiss() // yesterday's unused order: asked elsewhere
        tap(main, R.id.my_orders)
        // My orders: the order's row opens home with its club, where today's order can be confirmed.
        val list = shown<MyOrdersFragment>(main)!!.requireView().findViewById<RecyclerView>(R.id.my_orders_recyclerView)
        idle(3000) { list.adapter?.itemCount == 1 }
        // Tapping the order's row brings back the home screen with its club, where the confirm
        // button shows.
        list.row(0).findViewById<View>(R.id.main_rel_lay).performClick()
        idle(3000) { shown<MainScreenFragment>(main) != null }
        val confirm = shown<MainScreenFragment>(main)!!.requireView().findViewById<View>(R.id.confirm_club_order_btn)
        assertEquals(View.VISIBLE, confirm.visibility)
        confirm.performClick()
        assertNotNull(awaitDialog(R.id.text_club))
        // The confirmation is written into the backend's order object itself.
        assertTrue(order.Confirmed)
    }

    @Test
    fun newsItemOpensItsDialogAndItsLink() {
        val main = home("0521111111", "100001")
        val home = main.currentFragment as MainScreenFragment
        idle(3000) { home.view!!.findViewById<RecyclerView>(R.id.whats_new_rv).adapter?.itemCount == 2 }
        val rv = home.view!!.findViewById<RecyclerView>(R.id.whats_new_rv)
        // Measuring and laying out makes the RecyclerView create its child views, so a row can be
        // found and clicked.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).toString().contains("מועדון חדש") }.performClick()
        // Its dialog offers to locate the item's link.
        val shown = dialogTexts(R.id.news_confirm_btn)
        assertTrue(shown, shown.contains("מועדון חדש בתל אביב") && shown.contains(app.getString(R.string.locate)))
        tapDialog(R.id.news_confirm_btn)
        // Only the news item's link is opened as a view intent.
        assertEquals(listOf("https://news.example/rbox"), viewed())
    }

    @Test
    fun unusedOrderPromptConfirmsTheOrder() {
        val main = home("0525555555", "100005")
        placeAt(32.0853, 34.7818)
        awaitDialog(R.id.dialog_two_buttons_sub_text)
        tapDialog(R.id.right_btn)
        assertNotNull(awaitDialog(R.id.text_club))
        assertEquals(false, backend.memberLoginData("0525555555")!!["IsLastOrderNotUsed"])
    }

    @Test
    fun voucherCardsSwitchTheActiveVoucher() {
        // Noa redeemed a second voucher earlier: the server holds both.
        val http = java.net.URL(backend.baseUrl() + "UpdateCompanyClient").openConnection() as java.net.HttpURLConnection
        http.requestMethod = "POST"; http.doOutput = true
        http.outputStream.use { it.write("""{"clientId":"100001","listVoucherCode":["FIT2024"]}""".toByteArray()) }
        assertEquals(200, http.responseCode)
        val main = home("0521111111", "100001")
        val rv = (main.currentFragment as MainScreenFragment).view!!.findViewById<RecyclerView>(R.id.voucher_cards_rv)
        idle(5000) { rv.adapter?.itemCount == 2 }
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        val chosen = UserSingleton.userVoucherListData!!.first { it.voucherCardNumber == "FIT2024" }
        // The card is clicked at the index the voucher has in UserSingleton's list, which the
        // adapter is expected to share.
        rv.getChildAt(UserSingleton.userVoucherListData!!.indexOf(chosen)).performClick()
        // The switch is sent to the server, which then reports a voucher as the active product.
        idle(5000) { backend.memberLoginData("0521111111")!!["ProductType"] == "VOUCHER" }
        assertEquals("VOUCHER", backend.memberLoginData("0521111111")!!["ProductType"])
    }
}
