/*
 * Robolectric tests that sign a member in and walk the products screen, the top-up screen, the
 * credit-card web form and voucher entry, checking both what the screens show and what the stub
 * backend recorded. Each test starts from signedIn with a seeded phone and member number, moves by
 * clicking views, and lets the looper run with idle before reading views or dialogs. The card
 * form's answers are fed straight into its JavaScript bridge object, as the page would send them.
 * The tests read and write UserSingleton and the backend state directly, so a step that checks a
 * change first clears or seeds the value it expects to change.
 */
package il.co.dorrivan.dorrivan

import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.loadCard.LoadCardFragment
import il.co.dorrivan.dorrivan.fragments.prepaidCard.PrepaidCardFragment
import il.co.dorrivan.dorrivan.utils.UserSingleton
import il.co.dorrivan.dorrivan.utils.NoSuggestionsWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.backend.Product

/** Issue 18: products, top-up, the credit-card form and vouchers in the app (JOBS.md 41-44). */
class CardJobsTest : AppTest() {

    /**
     * Collects the NoSuggestionsWebView children placed directly in the fragment container, which
     * is where an opened card form sits; an empty result means the form was removed, not merely
     * hidden.
     */
    private fun formsIn(main: MainActivity): List<NoSuggestionsWebView> = main.findViewById<FrameLayout>(R.id.fragment_container).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<NoSuggestionsWebView>()
    }

    /**
     * Reaches the top-up screen the way a member does, from the products screen's load button; the
     * idle lets the fragment change finish before shown reads it, and the !! fails the test if
     * either screen is not on top.
     */
    private fun openLoadCard(main: MainActivity): LoadCardFragment {
        drawerItem(main, R.id.subscirption_date_time)
        shown<PrepaidCardFragment>(main)!!.requireView().findViewById<View>(R.id.btnLoadCardOrVoucher).performClick()
        idle(2000)
        return shown<LoadCardFragment>(main)!!
    }

    @Test
    fun productsShowActiveAndUsedAndOpenLoadCard() {
        val main = signedIn("0521111111", "100001")
        drawerItem(main, R.id.subscirption_date_time)
        val products = shown<PrepaidCardFragment>(main)!!
        val list = products.requireView().findViewById<RecyclerView>(R.id.rv_prepaidCardList)
        // One list of texts per adapter item, so the assertions below can search every row.
        val active = (0 until list.adapter!!.itemCount).map { texts(list.row(it)) }
        println("Active: $active")
        assertTrue(active.flatten().any { it.contains("מנוי דוריוואן") })
        // Tab 0 switches the same RecyclerView to the used products, so the list is read again
        // from its adapter rather than looked up anew.
        products.requireView().findViewById<TabLayout>(R.id.tab_bar_prepaid).getTabAt(0)!!.select()
        idle(2000)
        val used = (0 until list.adapter!!.itemCount).map { texts(list.row(it)) }.flatten()
        // The used tab must hold the old product and none of the active ones, which shows the tab
        // swaps the data rather than adding to it.
        assertTrue(used.any { it.contains("מנוי ישן") } && used.none { it.contains("מנוי דוריוואן") })
        products.requireView().findViewById<View>(R.id.btnLoadCardOrVoucher).performClick()
        idle(2000)
        assertTrue(shown<LoadCardFragment>(main) != null)
    }

    @Test
    fun topUpAsksChargesFailsThenRetriesAndTheBalanceGrows() {
        val main = signedIn("0523333333", "100003")
        val load = openLoadCard(main).requireView()
        load.findViewById<View>(R.id.choose_amount).performClick()
        idle(800)
        val sums = load.findViewById<RecyclerView>(R.id.sumRecyclerView)
        // The amount list runs from 200 to 600 in steps of 50, nine rows, and the first text of
        // each row is its amount.
        assertEquals((200..600 step 50).map { it.toString() }, (0 until sums.adapter!!.itemCount).map { texts(sums.row(it)).first() })
        // Row 2 is the third amount (200, 250, 300), so the choose-amount field must then read
        // 300.
        sums.row(2).findViewById<View>(R.id.item_main_screen).performClick()
        idle(500)
        assertEquals("300", load.findViewById<TextView>(R.id.choose_amount).text.toString())
        load.findViewById<View>(R.id.load_card_btn).performClick()
        // This first confirmation reaches a backend not yet set to approve payments, so the charge
        // is expected to fail and its dialog to offer a retry on the right button.
        tapDialog(R.id.right_btn)
        println("Failed: " + texts(awaitDialog(R.id.right_btn).window!!.decorView).joinToString(" | "))
        // Turned on only now, between the failed attempt and the retry, so the retry is the one
        // that succeeds.
        backend.setPaymentApproves(true)
        tapDialog(R.id.right_btn)
        println("Paid: " + texts(awaitDialog(R.id.dialog_text_button).window!!.decorView).joinToString(" | "))
        // The server keeps PrePaidAmount as a string; after the 300 charge it must read 400.0.
        assertEquals("400.0", backend.memberLoginData("0523333333")!!["PrePaidAmount"])
    }

    @Test
    fun creditCardFormCarriesTheMemberAndItsAnswerMarksTheCard() {
        // The form URL ends with the device's ANDROID_ID, so a known value is set before sign-in
        // and matched at the end of the URL.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val main = signedIn("0523333333", "100003")
        drawerItem(main, R.id.creditCard)
        val web = main.webView!!
        // The shadow keeps the last URL loaded into the web view, which carries the member number,
        // phone and token as query parameters.
        val url = shadowOf(web).lastLoadedUrl
        println("Form: $url")
        assertTrue(url.contains("ID=100003&Phone=0523333333&Token=1") && url.endsWith("a1b2c3"))
        // The page talks to the app through the object registered under the name Android; the test
        // calls that object directly instead of running JavaScript.
        val bridge = shadowOf(web).getJavascriptInterface("Android") as MainActivity.WebAppInterface
        // The page answers on a thread of the WebView's own.
        kotlin.concurrent.thread { bridge.doNativeFunction("{\"Error\":\"5\",\"Message\":\"הכרטיס נדחה\"}") }.join()
        // An answer whose Error is not 0 shows the page's Message in a dialog.
        assertTrue(texts(awaitDialog(R.id.dialog_text_button).window!!.decorView).contains("הכרטיס נדחה"))
        // Cleared first so that only the success answer below can set it back to true.
        UserSingleton.userLoginData?.hasCreditCard = false
        // Error 0 with an empty message is a success; this call comes from the test thread and
        // must still mark the card.
        bridge.doNativeFunction("{\"Error\":\"0\",\"Message\":\"\"}")
        idle(500)
        assertEquals(true, UserSingleton.userLoginData?.hasCreditCard)
        // Back must close the form entirely: the activity drops its webView reference and nothing
        // is left in the container.
        main.onBackPressed()
        idle(300)
        assertNull(main.webView)
        assertTrue(formsIn(main).isEmpty())
    }

    @Test
    fun topUpWithNoCardAsksForOneAndTheFormFromLoadCardReturnsThere() {
        // This member has no card on file, so topping up must ask for one before any charge.
        val main = signedIn("0525555555", "100005")
        drawerItem(main, R.id.load_card)
        val load = shown<LoadCardFragment>(main)!!
        load.requireView().findViewById<View>(R.id.choose_amount).performClick()
        idle(800)
        load.requireView().findViewById<RecyclerView>(R.id.sumRecyclerView).row(0).findViewById<View>(R.id.item_main_screen).performClick()
        idle(500)
        load.requireView().findViewById<View>(R.id.load_card_btn).performClick()
        // The dialog's left button opens the card form over the top-up screen.
        assertTrue(texts(awaitDialog(R.id.left_btn).window!!.decorView).contains(app.getString(R.string.need_credit_card_to_use_prepaid_card)))
        tapDialog(R.id.left_btn)
        val form = formsIn(main).single()
        println("Form: " + shadowOf(form).lastLoadedUrl)
        assertTrue(shadowOf(form).lastLoadedUrl.contains("AppClientCard.aspx?ID=100005&Phone=0525555555"))
        // Here the bridge belongs to LoadCardFragment, and the answers carry Error as a JSON
        // number rather than as a string.
        val bridge = shadowOf(form).getJavascriptInterface("Android") as LoadCardFragment.WebAppInterface
        // The page answers on a thread of the WebView's own: a refused card shows its message.
        kotlin.concurrent.thread { bridge.doNativeFunction("{\"Error\":5,\"Message\":\"הכרטיס נדחה\"}") }.join()
        assertTrue(texts(awaitDialog(R.id.dialog_text_button).window!!.decorView).contains("הכרטיס נדחה"))
        tapDialog(R.id.dialog_text_button)
        // The success answer must close the form and bring back a top-up screen.
        bridge.doNativeFunction("{\"Error\":0,\"Message\":\"\"}")
        idle(1000)
        assertEquals(true, UserSingleton.userLoginData?.hasCreditCard)
        assertTrue(formsIn(main).isEmpty())
        // Reference inequality with load shows the top-up screen was opened anew rather than left
        // as it was.
        assertTrue(shown<LoadCardFragment>(main).let { it != null && it !== load })
    }

    @Test
    fun voucherInLoadCardChecksUpdatesAndLogsIn() {
        val main = signedIn("0523333333", "100003")
        val load = openLoadCard(main).requireView()
        // The dialog text after sending is only printed; the result is judged by the server's
        // record of the voucher.
        load.findViewById<EditText>(R.id.etVoucher).setText("FIT2024")
        load.findViewById<View>(R.id.btnSendVoucher).performClick()
        println("Voucher: " + texts(awaitDialog(R.id.dialog_text_button).window!!.decorView).joinToString(" | "))
        tapDialog(R.id.dialog_text_button)
        idle(2000)
        // The server marks a redeemed voucher with the phone that used it.
        assertEquals("0523333333", backend.state.seed.Vouchers.first { it.Code == "FIT2024" }.UsedBy)
    }

    @Test
    fun voucherCodesUsedExpiredAndInvalidInLoadCard() {
        val main = signedIn("0523333333", "100003")
        val load = openLoadCard(main).requireView()
        val field = load.findViewById<EditText>(R.id.etVoucher)
        // Nulled so that the wait below ends only when the app reloads the product list after the
        // used code.
        UserSingleton.userProductListData = null
        field.setText("USED100")
        load.findViewById<View>(R.id.btnSendVoucher).performClick()
        idle(3000) { UserSingleton.userProductListData != null }
        idle(300)
        // A used code must leave reloaded products and an emptied field.
        assertTrue(UserSingleton.userProductListData != null && field.text.isEmpty())
        for ((code, text) in listOf("OLD2020" to R.string.voucher_expired, "NOSUCH1" to R.string.voucher_code_invalid)) {
            field.setText(code)
            // Waits over a second after typing each code before sending it.
            idle(1100)
            load.findViewById<View>(R.id.btnSendVoucher).performClick()
            assertTrue(texts(awaitDialog(R.id.dialog_text_button).window!!.decorView).contains(app.getString(text)))
            tapDialog(R.id.dialog_text_button)
        }
    }

    @Test
    fun aPrepaidCardListedBelowVouchersShowsItsBalanceAndValidity() {
        // Six voucher products are added to the member's products before sign-in, placing the
        // prepaid card last in the list.
        backend.state.memberByPhone("0523333333")!!.Products += (1..6).map {
            Product(900 + it, "שובר $it", "2099-12-31T00:00:00", IsVoucher = true, Type = "VOUCHER")
        }
        val main = signedIn("0523333333", "100003")
        drawerItem(main, R.id.subscirption_date_time)
        val list = shown<PrepaidCardFragment>(main)!!.requireView().findViewById<RecyclerView>(R.id.rv_prepaidCardList)
        // A list a row high, scrolled down: the vouchers' rows are bound again to the cards below them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 120)
        list.scrollBy(0, 100_000)
        // The last adapter position is the prepaid card; its balance and validity must be visible
        // even when the holder showing it last showed a voucher.
        val prepaid = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView
        assertTrue(texts(prepaid).toString(), texts(prepaid).contains(app.getString(R.string.prepaidCard)))
        assertEquals(View.VISIBLE, prepaid.findViewById<View>(R.id.card_balance_value).visibility)
        assertEquals(View.VISIBLE, prepaid.findViewById<View>(R.id.validity).visibility)
    }
}
