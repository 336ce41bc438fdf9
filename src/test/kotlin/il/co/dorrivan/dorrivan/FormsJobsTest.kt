/*
 * Robolectric tests that take a member with both the health declaration and the terms of use due
 * from Splash into HealthActivity and sign the forms there. The private helpers build on each
 * other: openHealthForm logs in and returns the activity with the health form's view, answer ticks
 * questions through tap, and signHealth answers, agrees and sends until the terms fragment shows.
 * Each test then checks the fragment in the container, the send button's state and the member's
 * form flags in the fake backend. The flags are what decide which form Splash leads to next.
 */
package il.co.dorrivan.dorrivan

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import il.co.dorrivan.dorrivan.activities.health.HealthActivity
import il.co.dorrivan.dorrivan.activities.main.MainActivity
import il.co.dorrivan.dorrivan.fragments.healthFormPartA.HealthFormPartAFragment
import il.co.dorrivan.dorrivan.fragments.termsForm.TermsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Issue 13: a member whose health declaration and terms of use are due (Dan) signs both, from Splash. */
class FormsJobsTest : AppTest() {
    private val questions = listOf(R.id.question_1, R.id.question_2, R.id.question_3, R.id.question_4, R.id.question_5,
        R.id.question_6, R.id.question_7, R.id.question_8, R.id.question_9, R.id.question_10, R.id.question_11,
        R.id.question_12, R.id.question_13)

    /**
     * The fragment now in the activity's old frame container; the tests cast it to the form they
     * expect to see.
     */
    private fun HealthActivity.shown() = supportFragmentManager.findFragmentById(R.id.frame_container_old)

    /** A tap, then the 1.5 s the app's safe-click listeners wait before they take the next tap. */
    private fun View.tap(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
    }


    /**
     * Answers the first count questions, yes on the second and no on every other. Each question's
     * own yes or no box is tapped, and every tap waits 1.6 s, so answer(13) moves the main looper
     * on by 20.8 s.
     */
    private fun View.answer(count: Int) = questions.take(count).forEachIndexed { i, q ->
        findViewById<View>(q).tap(if (i == 1) R.id.checkbox_yes else R.id.checkbox_no)
    }

    /** Splash → HealthActivity with the health form (Dan has both forms due). */
    private fun openHealthForm(): Pair<HealthActivity, View> {
        startAs("0522222222", "100002")
        val health = awaitActivity(HealthActivity::class.java)
        idle(500)
        // The 500 ms idle lets the health fragment attach before its view is taken.
        return health to (health.shown() as HealthFormPartAFragment).requireView()
    }

    /** Answers all and agrees: the statement goes to the server and, terms being due, the terms form follows. */
    private fun signHealth(health: HealthActivity, form: View) {
        form.answer(13)
        form.tap(R.id.checkbox_i_agree_to_declaration)
        assertTrue(form.findViewById<View>(R.id.r_edit_details_btn).isEnabled)
        form.tap(R.id.r_edit_details_btn)
        idle { health.shown() is TermsFragment }
    }

    @Test
    fun healthDeclarationIsSentAndTheTermsFormFollows() {
        val (health, form) = openHealthForm()
        // The thirteenth numbered question has to be on screen, so all thirteen are shown.
        assertTrue(texts(form).any { it.startsWith("13. ") })
        signHealth(health, form)
        assertTrue(health.shown() is TermsFragment)
        // After sending, the server has cleared the health flag and keeps the terms flag, which is
        // why the terms form comes next.
        val member = backend.memberLoginData("0522222222")!!
        assertEquals(false, member["ShowHealthConditionStatementForm"])
        assertEquals(true, member["ShowTermOfUseConditionStatementForm"])
    }

    @Test
    fun healthFormRefusesUnansweredQuestionsOrNoAgreementAndBackAsksToExit() {
        val (health, form) = openHealthForm()
        val send = form.findViewById<View>(R.id.r_edit_details_btn)
        // Question 13 is left unanswered, so ticking the agreement must not enable sending.
        form.answer(12)
        form.tap(R.id.checkbox_i_agree_to_declaration)
        assertFalse("agreement taken with a question unanswered", send.isEnabled)
        // This taps the first twelve again and answers the thirteenth; the agreement was never
        // taken, so sending stays off.
        form.answer(13)
        assertFalse("sendable without the agreement", send.isEnabled)
        form.tap(R.id.checkbox_i_agree_to_declaration)
        assertTrue(send.isEnabled)
        form.tap(R.id.checkbox_i_agree_to_declaration)
        assertFalse("agreement untick keeps it sendable", send.isEnabled)
        // None of these taps reached the server, so the health form is still due.
        assertEquals(true, backend.memberLoginData("0522222222")!!["ShowHealthConditionStatementForm"])

        health.onBackPressed()
        val exit = awaitDialog(R.id.left_btn)
        assertTrue(texts(exit.window!!.decorView).contains(health.getString(R.string.exit_app)))
        tapDialog(R.id.left_btn)
        assertTrue(health.isFinishing)
    }

    @Test
    fun termsAcceptedLeadThroughLoginToMainAndTheNextStartSkipsTheForms() {
        val (health, form) = openHealthForm()
        signHealth(health, form)
        val terms = (health.shown() as TermsFragment).requireView()
        // The terms text comes from a page bundled in the app's assets.
        assertEquals("file:///android_asset/terms_2021.html", shadowOf(terms.findViewById<WebView>(R.id.terms1)).lastLoadedUrl)
        val accept = terms.findViewById<View>(R.id.r_edit_details_btn)
        assertFalse(accept.isEnabled)
        terms.tap(R.id.checkbox_i_agree_to_declaration)
        assertTrue(accept.isEnabled)
        terms.tap(R.id.r_edit_details_btn)
        awaitActivity(MainActivity::class.java)
        assertTrue(health.isFinishing)
        assertEquals(false, backend.memberLoginData("0522222222")!!["ShowTermOfUseConditionStatementForm"])

        // The next start (what MainActivity asked for is left behind): Splash → Login → MainActivity, no form.
        while (shadowOf(app).nextStartedActivity != null) Unit
        startAs("0522222222", "100002")
        awaitActivity(MainActivity::class.java)
    }

    /** The phone loses its network, taps send, and closes the no-network message: the form is free again. */
    private fun View.sendOffline(id: Int) {
        // Keeps the current network so it can be put back after the offline tap; later sends in
        // the same test need it.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        tap(id)
        tapDialog(R.id.dialog_text_button)
        shadowOf(cm).setActiveNetworkInfo(online)
        // With the message closed, no progress indicator may stay up, so the form still takes
        // taps.
        assertFalse(progressShows())
    }

    @Test
    fun sendingEitherFormOfflineTellsSoAndLeavesTheFormFree() {
        val (health, form) = openHealthForm()
        form.answer(13)
        form.tap(R.id.checkbox_i_agree_to_declaration)
        // The offline send leaves the form as it was, so the online send that follows moves on to
        // the terms.
        form.sendOffline(R.id.r_edit_details_btn)
        form.tap(R.id.r_edit_details_btn)
        idle { health.shown() is TermsFragment }
        val terms = (health.shown() as TermsFragment).requireView()
        terms.tap(R.id.checkbox_i_agree_to_declaration)
        terms.sendOffline(R.id.r_edit_details_btn)
        // The terms were only sent offline, so the server still has them due.
        assertEquals(true, backend.memberLoginData("0522222222")!!["ShowTermOfUseConditionStatementForm"])
    }
}
