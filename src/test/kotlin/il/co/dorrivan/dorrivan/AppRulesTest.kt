/*
 * Unit checks on the App's version comparison and on its phone and mail validators, with each
 * expected result written out.
 */
package il.co.dorrivan.dorrivan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the App that Robolectric creates from the manifest holds: version gate and phone/mail checks. */
class AppRulesTest : AppTest() {
    @Test
    fun versionComparisonIsNumericPerPart() {
        // Parts compare as numbers, so 10 beats 3 and "3.10" is newer. A newer first argument
        // gives -1.
        assertEquals(-1, app.checkVersion("3.10", "3.3.12"))
        // A missing part counts as older, so "3.3.12" is newer and the result is 1.
        assertEquals(1, app.checkVersion("3.3", "3.3.12"))
        assertEquals(0, app.checkVersion("3.3.12", "3.3.12"))
    }

    @Test
    fun mobileAndMailValidation() {
        assertTrue(app.isValidMobile("0521234567"))
        assertTrue(app.isValidMobile("+972-52-123-4567"))
        // A number starting with 03 must fail, as must an empty one.
        assertFalse(app.isValidMobile("0321234567"))
        assertFalse(app.isValidMobile(""))
        assertTrue(app.isValidMail("a.b@example.co.il"))
        // A domain without a dot must fail.
        assertFalse(app.isValidMail("a@b"))
    }
}
