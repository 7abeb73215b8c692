/*
 * Runs the app once under Robolectric against the local test server and saves a picture of its
 * first screen. CleanApp, the outer rule, clears prefs and starts the server before the compose
 * rule applies. The repository is then pointed at that server, and once "Log in" appears the
 * window is drawn into a PNG.
 */
package ro.valdatra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric beside the server stand-in, whose
 * address it prints; the screen that opens is saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val clean = CleanApp()
    private val compose = createEmptyComposeRule()

    /**
     * CleanApp is the outer rule, so its setup runs before the compose rule's and its cleanup runs
     * after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(clean).around(compose)

    @Test
    fun start() {
        println("Server stand-in: ${clean.url}  (account ${clean.server.email} / ${clean.server.password})")
        // This must come before launch(), and runBlocking waits until the URL is stored.
        runBlocking { app.authRepo.setServerBaseUrl(clean.url) }
        clean.launch().use { scenario ->
            compose.waitForText("Log in")
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap is sized after the idle wait, so it takes the decor view's laid-out
                // pixel width and height.
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("Screen saved: target/start.png")
    }
}
