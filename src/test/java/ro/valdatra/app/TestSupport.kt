package ro.valdatra.app

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import ro.valdatra.app.data.ValdaTraRepository
import ro.valdatra.stub.StubServer

val app: ValdaTraApp get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric keeps one class loader for all tests, so the app's DataStore singleton and the
 * repository scopes of earlier tests' apps outlive them: this rule starts each test with empty
 * prefs and a fresh server stand-in, and stops what the test's app left running.
 */
class CleanApp : ExternalResource() {
    lateinit var server: StubServer
    lateinit var url: String

    override fun before() {
        clearPrefs()
        server = StubServer()
        url = server.start()
    }

    override fun after() {
        server.stop()
        app.repo.stop()
        clearPrefs()
        FirebaseApp.clearInstancesForTest()
    }

    /** Stores a session the way a successful login does. */
    fun login() = runBlocking {
        check(app.authRepo.login(url, server.email, server.password).ok)
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    @Suppress("UNCHECKED_CAST")
    private fun clearPrefs() = runBlocking {
        val get = Class.forName("ro.valdatra.app.data.PrefsKt").getDeclaredMethod("getDataStore", Context::class.java)
        get.isAccessible = true
        (get.invoke(null, app) as DataStore<Preferences>).edit { it.clear() }
    }
}

/** Ends the repository's jobs (prefs collector, seed, demo loop), which nothing in the app stops. */
fun ValdaTraRepository.stop() =
    (ValdaTraRepository::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(this) as CoroutineScope).cancel()

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
