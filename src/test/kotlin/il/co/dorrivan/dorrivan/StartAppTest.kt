/*
 * Checks the plain new-install start: Splash asks Metadata and Login, shows the server's
 * unknown-member dialog, and its button ends on StartActivity with both choices visible. A
 * java.util.logging handler on the HTTP client's logger collects every logged line while this
 * runs. The lines must mention /Login but never contain a JSON brace, so bodies are not logged.
 * Native graphics mode lets the final screen draw into a real bitmap, which is saved as a PNG.
 */
package il.co.dorrivan.dorrivan

import android.graphics.Bitmap
import android.graphics.Canvas
import il.co.dorrivan.dorrivan.activities.StartActivity
import il.co.dorrivan.dorrivan.activities.splash.Splash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the host creates the App from the manifest and launches Splash, which asks Metadata and tries
 * Login on the backend stand-in; a new install (no member saved) is told so and ends on StartActivity. README's start
 * command runs this class alone: it prints the screen it ends on and saves target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest : AppTest() {
    @Test
    fun newInstallEndsOnStartActivityWithItsTwoChoices() {
        // The host built the application class the manifest names, not a default Application.
        assertEquals(App::class.java, app.javaClass)
        // The calls are logged as their request and reply lines, never their bodies (phone, token).
        val logged = mutableListOf<String>()
        val okLog = java.util.logging.Logger.getLogger("okhttp3.OkHttpClient")
        val lines = object : java.util.logging.Handler() {
            override fun publish(r: java.util.logging.LogRecord) { logged += r.message }
            override fun flush() {}
            override fun close() {}
        }
        okLog.addHandler(lines)
        launch(Splash::class.java)
        // Login knows no member yet: Splash shows the server's message, and its button leads on.
        println("Dialog: " + texts(awaitDialog(R.id.dialog_text_button).window!!.decorView).joinToString(" / "))
        tapDialog(R.id.dialog_text_button)
        val start = awaitActivity(StartActivity::class.java)
        // The handler is removed before asserting, so only the start's own calls are checked.
        okLog.removeHandler(lines)
        // Any "{" in a logged line would mean a JSON body was logged.
        assertTrue(logged.toString(), logged.any { "/Login" in it } && logged.none { "{" in it })
        idle(300)
        val root = start.window.decorView
        val shown = texts(root)
        println("Screen: ${start.javaClass.simpleName}\n  " + shown.joinToString("\n  "))
        // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
        // gets a 1×1 bitmap.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(start.findViewById<android.view.View>(R.id.btnWithPhone).isShown)
        assertTrue(start.findViewById<android.view.View>(R.id.btnHaveVoucher).isShown)
    }
}
