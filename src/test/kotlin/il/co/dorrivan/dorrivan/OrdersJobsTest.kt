/*
 * Drives the member's orders screens from a signed-in start and checks each result in two places:
 * the views on screen and the records held in backend.state. openMyOrders reaches the orders
 * screen through the drawer. openHistoryTab builds on it by tapping the first tab. Rows are read
 * through row and texts. Tests that change the seeded backend, such as adding an entry or
 * narrowing a club's companies, must do so before signedIn, so the app loads the changed data.
 * Assertions follow each UI step, and the last test guards against a reply that lands after the
 * screen is gone.
 */
package il.co.dorrivan.dorrivan

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.history.HistoryLimitsFragment
import il.co.dorrivan.dorrivan.fragments.history.HistoryOrderFragment
import il.co.dorrivan.dorrivan.fragments.history.OrdersHistoryFragment
import il.co.dorrivan.dorrivan.fragments.mainScreenFragment.MainScreenFragment
import il.co.dorrivan.dorrivan.fragments.myOrdersFragment.MyOrdersFragment
import il.co.dorrivan.dorrivan.fragments.orderScreenFragment.OrderScreenFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.backend.Entry
import com.google.gson.JsonArray

/** Issue 17: my orders, limits and entries history (JOBS.md 36-40), from Splash with a signed-in member. */
class OrdersJobsTest : AppTest() {

    /**
     * The non-null assertion makes a wrong drawer result fail here with an exception, rather than
     * later on a missing view.
     */
    private fun openMyOrders(main: MainActivity): OrderScreenFragment {
        drawerItem(main, R.id.my_orders)
        return shown<OrderScreenFragment>(main)!!
    }

    private fun openHistoryTab(screen: OrderScreenFragment) {
        // Tab 0 is the history side; the pager itself opens on item 1, as the first test asserts,
        // so history needs this explicit tap. The 3000 ms idle lets the tab's fragment and its
        // lists appear before callers look them up.
        screen.requireView().findViewById<TabLayout>(R.id.tab_bar_order).getTabAt(0)!!.view.performClick()
        idle(3000)
    }

    @Test
    fun myOrdersShowsUpcomingOrderAndItsRowOpensHomeWithTheClub() {
        // This member is seeded with one upcoming order, at the studio checked below.
        val main = signedIn("0525555555", "100005")
        val screen = openMyOrders(main)
        // Item 1 of the pager is the upcoming orders, chosen without any tap.
        assertEquals(1, screen.requireView().findViewById<ViewPager>(R.id.vp_order).currentItem)
        val orders = shown<MyOrdersFragment>(main)!!
        val list = orders.requireView().findViewById<RecyclerView>(R.id.my_orders_recyclerView)
        val row = list.row(0)
        val rowTexts = texts(row)
        println("Upcoming: " + rowTexts.joinToString(" | "))
        // Exactly one upcoming row, so row 0 read above is the whole list.
        assertEquals(1, list.adapter!!.itemCount)
        assertTrue(rowTexts.contains("סטודיו יוגה פלורנטין") && rowTexts.contains("18:00"))
        // Tapping the row's main layout, not its cancel button, navigates home with the order's
        // club chosen.
        row.findViewById<View>(R.id.main_rel_lay).performClick()
        // Polls up to 5000 ms for chosenClub to be set instead of idling a fixed time, and returns
        // early once it is.
        idle(5000) { shown<MainScreenFragment>(main)?.chosenClub != null }
        val home = shown<MainScreenFragment>(main)!!
        // The chosen club's record id matches the club of the order in the row, the same club "12"
        // the restricting test edits.
        assertEquals("12", home.chosenClub?.recordId)
        assertEquals("סטודיו יוגה פלורנטין", home.requireView().findViewById<EditText>(R.id.edittext_gym_tv).text.toString())
    }

    @Test
    fun cancellingAnOrderAsksSendsCancelAndLeavesTheEmptyState() {
        val main = signedIn("0525555555", "100005")
        openMyOrders(main)
        val orders = shown<MyOrdersFragment>(main)!!
        val list = orders.requireView().findViewById<RecyclerView>(R.id.my_orders_recyclerView)
        // Cancel on the only row opens a two-button confirmation dialog; the 500 ms idle lets it
        // show before it is read.
        list.row(0).findViewById<View>(R.id.my_orders_cancel_btn).performClick()
        idle(500)
        println("Asks: " + texts(awaitDialog(R.id.right_btn).window!!.decorView).joinToString(" | "))
        // The right button confirms; a one-button result dialog then follows.
        tapDialog(R.id.right_btn)
        println("Done: " + texts(awaitDialog(R.id.dialog_text_button).window!!.decorView).joinToString(" | "))
        // Checks the backend's own record of order 5002 rather than the screen, so the cancel
        // request really reached it.
        val order = backend.state.memberByPhone("0525555555")!!.Orders.first { it.ID == 5002 }
        assertTrue(order.Cancelled)
        idle(1000)
        // The same RecyclerView found before the cancel is re-read, so the adapter must have been
        // refreshed in place to hold zero rows.
        assertEquals(0, list.adapter!!.itemCount)
        // With no rows left, the not-found view is visible instead of an empty list.
        assertTrue(orders.requireView().findViewById<View>(R.id.my_orders_not_found).isShown)
    }

    @Test
    fun historyTabShowsMonthLimitBarsThenTheEntries() {
        val main = signedIn("0521111111", "100001")
        openHistoryTab(openMyOrders(main))
        val history = shown<HistoryLimitsFragment>(main)!!
        val limits = history.requireView().findViewById<RecyclerView>(R.id.limits_recycler_view)
        val bar = texts(limits.row(0))
        println("Limits: " + bar.joinToString(" | "))
        // The first limit bar's texts must include one holding both a 2 and an 8, the used and
        // allowed counts for this member. The check is loose so the exact wording around the
        // numbers does not matter.
        assertTrue(bar.any { it.contains("2") && it.contains("8") })
        val entries = history.requireView().findViewById<RecyclerView>(R.id.history_recycler_view)
        // Reads every entry row's texts, one list per row, in adapter order.
        val shownEntries = (0 until entries.adapter!!.itemCount).map { texts(entries.row(it)) }
        println("Entries: $shownEntries")
        assertEquals(2, shownEntries.size)
        assertTrue(shownEntries.flatten().containsAll(listOf("דוריוואן ג'ים תל אביב", "בריכת הקאנטרי")))
    }

    @Test
    fun prepaidHistoryListsTheEntryAndItsRowOpensTheDetails() {
        // The entry is dated one day back, 86,400,000 ms before now, and priced 35.0. It is added
        // before sign-in so the history this member loads includes it.
        val now = System.currentTimeMillis()
        backend.state.memberByPhone("0523333333")!!.Entries += Entry("11", "T11", now - 86_400_000L, Price = 35.0)
        val main = signedIn("0523333333", "100003")
        openHistoryTab(openMyOrders(main))
        // For this member the history tab holds OrdersHistoryFragment, not the
        // HistoryLimitsFragment the earlier member gets.
        val history = shown<OrdersHistoryFragment>(main)!!
        val entries = history.requireView().findViewById<RecyclerView>(R.id.history_recycler_view)
        assertEquals(1, entries.adapter!!.itemCount)
        val row = entries.row(0)
        println("Entry: " + texts(row).joinToString(" | "))
        // The price 35.0 appears as "35" in the row's price text.
        assertTrue(texts(row).contains("מחיר כניסה 35 ש״ח"))
        row.performClick()
        idle(2000)
        val details = texts(shown<HistoryOrderFragment>(main)!!.requireView())
        println("Details: " + details.joinToString(" | "))
        // The details screen shows the entry's club name and some text starting with the price 35.
        assertTrue(details.contains("דוריוואן ג'ים תל אביב") && details.any { it.startsWith("35") })
    }

    @Test
    fun anOrderAtAClubMissingFromTheMembersListsCanBeCancelled() {
        // The studio is no longer offered to the member's company, so the app's club lists lack it.
        backend.state.club("12")!!.add("Companies", JsonArray().apply { add("0") })
        // Same member and order as the cancel test, but the order's club no longer appears in the
        // member's club lists.
        val main = signedIn("0525555555", "100005")
        openMyOrders(main)
        val list = shown<MyOrdersFragment>(main)!!.requireView().findViewById<RecyclerView>(R.id.my_orders_recyclerView)
        list.row(0).findViewById<View>(R.id.my_orders_cancel_btn).performClick()
        idle(500)
        tapDialog(R.id.right_btn)
        awaitDialog(R.id.dialog_text_button)
        // Cancelling still reaches the backend even though the app cannot find the club in its
        // lists.
        assertTrue(backend.state.memberByPhone("0525555555")!!.Orders.first { it.ID == 5002 }.Cancelled)
    }

    @Test
    fun leavingMyOrdersBeforeTheHistoryArrivesKeepsTheAppRunning() {
        val main = signedIn("0523333333", "100003")
        // The stand-in answers only once the member has gone back from the screen.
        val crashes = crashesWhile {
            // Holding backend's monitor across opening and going back is what holds the answer
            // until after back, as the comment above describes. The idle(3000) after releasing it
            // lets the late reply arrive at the screen that has already gone.
            synchronized(backend) {
                openMyOrders(main)
                main.onBackPressed()
                idle(500)
            }
            idle(3000)
        }
        // crashesWhile hands back the throwables raised during the block; an empty list means the
        // late reply caused none.
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
