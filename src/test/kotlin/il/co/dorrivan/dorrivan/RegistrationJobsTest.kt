/*
 * Walks registration and sign-in from Splash: new-install start, voucher entry, phone and SMS
 * code, demo numbers, new-member sign-up and back handling. Helpers chain in order:
 * newInstallStart leads to registration. registration is used by sendSms and codeScreen, each
 * starting where the previous one stops. Tests check the screens reached, dialog texts, shared
 * preferences and the codes and members recorded by backend. The @Before grant runs first so
 * StartActivity never stops to ask for location.
 */
package il.co.dorrivan.dorrivan

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import il.co.dorrivan.dorrivan.activities.StartActivity
import il.co.dorrivan.dorrivan.activities.VoucherActivity
import il.co.dorrivan.dorrivan.activities.health.HealthActivity
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.activities.registration.RegistrationActivity
import il.co.dorrivan.dorrivan.activities.splash.Splash
import il.co.dorrivan.dorrivan.fragments.notRegistered.NotRegisterNumberV2Fragment
import il.co.dorrivan.dorrivan.fragments.registerInsertCode.RegisterInsertFragment
import il.co.dorrivan.dorrivan.fragments.registerSendCode.RegisterSendFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import il.co.dorrivan.dorrivan.utils.UserSingleton
import org.robolectric.shadows.ShadowDialog

/** Issue 12: start, registration and sign-in from Splash against the backend stand-in (JOBS.md jobs 1-11). */
class RegistrationJobsTest : AppTest() {

    /** StartActivity asks for location when it lacks it: granted here, as a user who allowed it before. */
    @Before
    fun grantLocation() {
        // Granted on the application shadow before any activity starts, so the permission check
        // already passes.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** A new install: Splash tells the member is unknown, its button leads to StartActivity. */
    private fun newInstallStart(): StartActivity {
        launch(Splash::class.java)
        // The one-button dialog saying the member is unknown; its button leads on to
        // StartActivity.
        tapDialog(R.id.dialog_text_button)
        return awaitActivity(StartActivity::class.java).also { idle(300) }
    }

    /** StartActivity's phone button, then the send screen of RegistrationActivity. */
    private fun registration(): RegistrationActivity {
        newInstallStart().findViewById<View>(R.id.btnWithPhone).performClick()
        // Waits until the activity shows its send fragment, so callers can find the phone field at
        // once.
        return awaitActivity(RegistrationActivity::class.java).also { idle(500) { it.currentFragment is RegisterSendFragment } }
    }

    /** Types [phone] on the send screen, taps send and confirms the number. */
    private fun sendSms(reg: RegistrationActivity, phone: String) {
        reg.findViewById<EditText>(R.id.enter_phone_number).setText(phone)
        reg.findViewById<View>(R.id.r_send_sms_btn).performClick()
        // The left button of the confirmation dialog accepts the typed number and sends the
        // request.
        tapDialog(R.id.left_btn)
    }

    /** Registration up to the code screen for [phone]. */
    private fun codeScreen(phone: String = "0521111111"): RegistrationActivity = registration().also {
        sendSms(it, phone)
        idle { it.currentFragment is RegisterInsertFragment }
    }

    private fun typeCode(reg: RegistrationActivity, code: String) {
        // Fills the four digit fields one character each in order, with no submit tap, so code
        // needs at least four characters. The tests show that entering the digits alone submits
        // the code.
        listOf(R.id.digitOne, R.id.digitTwo, R.id.digitThree, R.id.digitFour).forEachIndexed { i, id ->
            reg.findViewById<EditText>(id).setText(code[i].toString())
        }
    }

    // Job 1: a saved member with forms due is routed to HealthActivity after Metadata and Login.
    @Test
    fun splashRoutesMemberWithFormsDueToHealth() {
        startAs("0522222222", "100002")
        awaitActivity(HealthActivity::class.java)
    }

    // Job 1 gates: a higher minimum version asks to update and never signs in; an expired demo is forgotten.
    @Test
    fun splashKeepsVersionGateAndDemoExpiry() {
        // A required version above the app's own stops Splash at the update dialog.
        backend.minAndroidVersion = 352
        val splash = startAs("0521111111", "100001")
        println("Update: " + texts(awaitDialog(R.id.dialog_text_button).window!!.decorView))
        idle(3000)
        // No activity was started, no login data was set and Splash stays open: the gate stops
        // before sign-in.
        assertNull(shadowOf(app).peekNextStartedActivity())
        assertNull(UserSingleton.userLoginData)
        assertFalse(splash.isFinishing)
        // Lowered so the second start in this test is not stopped by the version gate.
        backend.minAndroidVersion = 351
        // Closes the update dialog so the next awaitDialog and tapDialog cannot find it.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }

        // A demo timestamp eight days old, 8 × 86,400,000 = 691,200,000 ms before now, which the
        // app treats as expired.
        app.prefs.edit().putLong("user_demo_timestamp", System.currentTimeMillis() - 8L * 86_400_000).apply()
        startAs("0512345678", "202429")
        tapDialog(R.id.dialog_text_button)
        awaitActivity(StartActivity::class.java)
        // The saved member id and phone are overwritten with empty strings rather than removed; a
        // removed key would return the null default.
        assertEquals("", app.prefs.getString("member_id", null))
        assertEquals("", app.prefs.getString("phone_number", null))
    }

    // Job 2: StartActivity's two choices.
    @Test
    fun startOffersPhoneAndVoucherPaths() {
        val start = newInstallStart()
        // Both buttons are tapped on the same StartActivity, which stays usable after
        // VoucherActivity opens.
        start.findViewById<View>(R.id.btnHaveVoucher).performClick()
        awaitActivity(VoucherActivity::class.java)
        start.findViewById<View>(R.id.btnWithPhone).performClick()
        awaitActivity(RegistrationActivity::class.java)
    }

    // Job 3: a valid voucher is stored and registration opens.
    @Test
    fun voucherFirstIsStoredAndOpensRegistration() {
        newInstallStart().findViewById<View>(R.id.btnHaveVoucher).performClick()
        val voucher = awaitActivity(VoucherActivity::class.java)
        voucher.findViewById<EditText>(R.id.etVoucher).setText("FIT2024")
        voucher.findViewById<View>(R.id.btnSendVoucher).performClick()
        tapDialog(R.id.dialog_text_button)
        awaitActivity(RegistrationActivity::class.java)
        val stored = app.getSharedPreferences("VoucherAndCompanyIdPreferences", Context.MODE_PRIVATE)
        assertEquals("FIT2024", stored.getString("VoucherCode", null))
        // The company id is stored as an Int, read here with 0 as the default for a missing key.
        assertEquals(113209, stored.getInt("CompanyId", 0))
    }

    // Job 3 errors: used, expired, unknown and empty codes each get their dialog and nothing is stored.
    @Test
    fun voucherErrorsShowTheirDialogs() {
        newInstallStart().findViewById<View>(R.id.btnHaveVoucher).performClick()
        val voucher = awaitActivity(VoucherActivity::class.java)
        // An empty code gets the same message as an unknown one.
        for ((code, message) in listOf("USED100" to "השובר כבר מומש", "OLD2020" to "השובר לא בתוקף",
                "NOPE1" to "השובר אינו תקין", "" to "השובר אינו תקין")) {
            voucher.findViewById<EditText>(R.id.etVoucher).setText(code)
            voucher.findViewById<View>(R.id.btnSendVoucher).performClick()
            awaitDialog(R.id.dialog_text_button)
            // awaitDialog only waits for the dialog's button, so this polls up to 500 ms more for
            // the expected message text.
            idle(500) { message in shownDialogTexts() }
            assertTrue("$code: ${shownDialogTexts()}", message in shownDialogTexts())
            // Each error dialog is closed before the next code is tried, so the next awaitDialog
            // finds the new one.
            tapDialog(R.id.dialog_text_button)
        }
        // Send tapped twice before the reply: no spinner stays over the screen once both answers are in.
        voucher.findViewById<EditText>(R.id.etVoucher).setText("NOPE1")
        // Both taps land before either reply, so two requests run at once.
        repeat(2) { voucher.findViewById<View>(R.id.btnSendVoucher).performClick() }
        awaitDialog(R.id.dialog_text_button)
        idle(1500)
        // Once both replies are in, no progress indicator may remain.
        assertFalse(progressShows())
        // After all the failures, no voucher was stored and no activity was started.
        assertNull(app.getSharedPreferences("VoucherAndCompanyIdPreferences", Context.MODE_PRIVATE).getString("VoucherCode", null))
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    // Job 4: a valid number, confirmed, gets an SMS and the code screen; bad numbers are refused by app and server.
    @Test
    fun phoneGetsSmsAndCodeScreen() {
        val reg = registration()
        reg.findViewById<EditText>(R.id.enter_phone_number).setText("12345")
        reg.findViewById<View>(R.id.r_send_sms_btn).performClick()
        idle(500)
        // "12345" is refused by the app itself: no two-button confirmation dialog ever shows.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.left_btn) != null })
        // Accepted here without its leading 0, the server refuses it (171): its message shows, no code screen.
        sendSms(reg, "521234567")
        awaitDialog(R.id.dialog_text_button)
        assertTrue(shownDialogTexts().toString(), "מספר הטלפון אינו תקין" in shownDialogTexts())
        tapDialog(R.id.dialog_text_button)
        // The server's refusal leaves the send fragment in place.
        assertTrue(reg.currentFragment is RegisterSendFragment)
        sendSms(reg, "0521111111")
        idle { reg.currentFragment is RegisterInsertFragment }
        assertTrue(reg.currentFragment is RegisterInsertFragment)
        // backend recorded a code for the number, which rightCodeSignsIn later types.
        assertNotNull(backend.lastSmsCode("0521111111"))
        // The number is saved to preferences once the send succeeds.
        assertEquals("0521111111", app.prefs.getString("phone_number", null))
    }

    // Job 4 (JOBS.md 7): a demo number signs in without a code.
    @Test
    fun demoNumberSignsInWithoutCode() {
        // A demo number goes from send straight to MainActivity without the code screen.
        sendSms(registration(), "0512345678")
        awaitActivity(MainActivity::class.java)
        assertEquals("202429", app.prefs.getString("member_id", null))
        // This is the timestamp splashKeepsVersionGateAndDemoExpiry backdates to make the demo
        // expire.
        assertTrue(app.prefs.getLong("user_demo_timestamp", 0) > 0)
    }

    // Job 5: the right code saves the member id, signs in and opens the main screen.
    @Test
    fun rightCodeSignsIn() {
        val reg = codeScreen()
        idle(2500)
        // The code typed is the one backend last recorded for the number.
        typeCode(reg, backend.lastSmsCode("0521111111")!!)
        awaitActivity(MainActivity::class.java)
        assertEquals("100001", app.prefs.getString("member_id", null))
    }

    // Job 5 errors: a wrong code shows its dialog; after 60 s the link leads to asking for a new code.
    @Test
    fun wrongCodeDialogAndNewCodeAfterMinute() {
        val reg = codeScreen()
        idle(2500)
        val sent = backend.lastSmsCode("0521111111")!!
        // Any code other than the one sent is wrong: 2222 if 1111 was sent, otherwise 1111.
        typeCode(reg, if (sent == "1111") "2222" else "1111")
        awaitDialog(R.id.dialog_two_buttons_title)
        assertTrue(shownDialogTexts().toString(), "הקוד שהוזן שגוי" in shownDialogTexts())
        tapDialog(R.id.right_btn)
        val link = reg.findViewById<View>(R.id.press_to_receive_new_code_text)
        // The link for a new code stays hidden until 60 s pass; the main looper is advanced 61 s
        // to cross that limit.
        assertFalse(link.isShown)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        assertTrue(link.isShown)
        link.performClick()
        idle(1000) { reg.currentFragment is RegisterSendFragment }
        sendSms(reg, "0521111111")
        // Waits until backend holds a new code and the code screen is back; the code must differ
        // from the first one.
        idle { backend.lastSmsCode("0521111111") != sent && reg.currentFragment is RegisterInsertFragment }
        assertTrue(backend.lastSmsCode("0521111111") != sent)
    }

    // Job 6: an unknown number fills the form with a voucher, is created, welcomed and signed in.
    @Test
    fun newMemberRegistersWithVoucher() {
        val phone = "0529999999"
        val reg = registration()
        sendSms(reg, phone)
        // An unknown number leads to the new-member form instead of the code screen.
        idle { reg.currentFragment is NotRegisterNumberV2Fragment }
        val register = reg.findViewById<View>(R.id.btnRegister)
        reg.findViewById<EditText>(R.id.etFirstName).setText("רון")
        reg.findViewById<EditText>(R.id.etLastName).setText("בר")
        reg.findViewById<View>(R.id.btnGender).performClick()
        idle(300)
        (ShadowDialog.getShownDialogs().last { it is AlertDialog } as AlertDialog).listView.performItemClick(null, 0, 0)
        idle(300)
        reg.findViewById<EditText>(R.id.etEmail).setText("ron@mail")
        // Register stays disabled while the email is "ron@mail", which has no dot after the @. It
        // enables once the email has a domain and a voucher is typed.
        assertFalse(register.isEnabled)
        reg.findViewById<EditText>(R.id.etEmail).setText("ron@mail.example")
        reg.findViewById<EditText>(R.id.etVoucher).setText("FIT2024")
        assertTrue(register.isEnabled)
        register.performClick()
        awaitDialog(R.id.dialog_text_button)
        assertTrue(shownDialogTexts().toString(), "ברוכים הבאים!" in shownDialogTexts())
        tapDialog(R.id.dialog_text_button)
        awaitActivity(MainActivity::class.java)
        // The member backend created, looked up by phone; its RecordID is the id saved as
        // member_id.
        val member = backend.memberLoginData(phone)!!
        assertEquals("רון", member["FirstName"])
        assertEquals(1, member["GenderId"])
        assertEquals(true, member["HasVouchers"])
        assertEquals(member["RecordID"], app.prefs.getString("member_id", null))
    }

    // Job 6: a voucher typed with a space loses it in its own field; the email stays as typed.
    @Test
    fun voucherSpacesAreStrippedAndTheEmailKept() {
        val reg = registration()
        sendSms(reg, "0529999999")
        idle { reg.currentFragment is NotRegisterNumberV2Fragment }
        reg.findViewById<EditText>(R.id.etEmail).setText("ron@mail.example")
        reg.findViewById<EditText>(R.id.etVoucher).setText("FIT 2024")
        assertEquals("ron@mail.example", reg.findViewById<EditText>(R.id.etEmail).text.toString())
        // Only the voucher field drops the space; the email field keeps what was typed.
        assertEquals("FIT2024", reg.findViewById<EditText>(R.id.etVoucher).text.toString())
    }

    // Job 7: back on the send screen asks to exit; on the code screen it goes back to the send screen.
    @Test
    fun backAsksToExitOnlyOnSendScreen() {
        val reg = codeScreen()
        // Back on the code screen returns to the send screen without asking anything.
        reg.onBackPressed()
        idle(1000) { reg.currentFragment is RegisterSendFragment }
        assertTrue(reg.currentFragment is RegisterSendFragment)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.dialog_two_buttons_title) != null })
        // Back on the send screen asks to exit, and the left button confirms, finishing the
        // activity.
        reg.onBackPressed()
        awaitDialog(R.id.dialog_two_buttons_title)
        tapDialog(R.id.left_btn)
        assertTrue(reg.isFinishing)
    }
}
