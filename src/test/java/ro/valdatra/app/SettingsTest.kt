/*
 * Tests the Settings screen: the update interval sliders and Live poll timing, value clamping,
 * site-based push topic subscriptions, the audit section's Verify, and the biometric lock.
 * openSettings signs in, selects panel 101, starts Firebase's init provider so that
 * FirebaseMessaging exists, launches the app and opens Settings; each test closes the returned
 * scenario with use. The main looper's clock moves only when told, so until runs due tasks without
 * moving it, settle waits real time for replies, and idleFor moves the clock by exact amounts.
 * topicOperations reads FirebaseMessaging's queued topic operations by reflection.
 */
package ro.valdatra.app

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.provider.FirebaseInitProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SettingsTest {
    private val clean = CleanApp()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(clean).around(compose)

    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun prefs() = runBlocking { app.repo.prefsFlow.first() }

    /**
     * Counts the audit rows left by Live syncs.
     */
    private fun syncs() = runBlocking { app.db.auditDao().getAllAsc().count { it.action == "sync_live_events" } }

    /** The topic operations FirebaseMessaging has queued for Google's push service, e.g. "S!site_10_fire". */
    private fun topicOperations(): List<String> {
        // Invokes a no-argument method by name, even a private one. Only methods declared on the
        // object's own class are found.
        fun Any.call(name: String) = javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(this)
        val field = FirebaseMessaging::class.java.getDeclaredField("topicsSubscriberTask").apply { isAccessible = true }
        // Task.result throws if the subscriber task has not completed yet.
        val subscriber = (field.get(FirebaseMessaging.getInstance()) as Task<*>).result!!
        // Each operation is serialized to a string such as "S!site_10_fire".
        return (subscriber.call("getStore")!!.call("getOperations") as List<*>).map { it!!.call("serialize") as String }
    }

    /** Waits for the app's state, running the main thread's due tasks (stored prefs, replies) meanwhile. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { looper.idle(); condition() }

    /** Lets network replies land on the main thread without moving its clock. */
    private fun settle() = repeat(20) { Thread.sleep(100); compose.waitForIdle() }

    private fun openSettings(): ActivityScenario<MainActivity> {
        clean.login()
        runBlocking { app.repo.setSelectedPanel(101) }
        // What Firebase's init provider does when the app starts on a device.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ro.valdatra.app.firebaseinitprovider")
        val scenario = clean.launch()
        compose.waitForText("Settings")
        compose.onNodeWithText("Settings").performClick()
        // This header shows that Settings has loaded for panel 101's site.
        compose.waitForText("Head office (siteId=10)")
        return scenario
    }

    private fun slide(index: Int, value: Float) =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test
    fun liveIntervalSliderStoresValueAndLivePollsAtIt() {
        openSettings().use {
            compose.onNodeWithText("Show").performClick()
            // Slider 0 sets the live interval and slider 1 the actions interval, as the prefs
            // check below confirms.
            slide(0, 10f)
            slide(1, 20f)
            until { prefs().liveIntervalSec == 10 && prefs().actionsIntervalSec == 20 }
            val before = syncs()
            compose.onNodeWithText("Live").performClick()
            // Opening Live triggers one sync right away.
            until { syncs() == before + 1 }
            settle()
            // 9.9 s of clock after the first poll is under the 10 s interval, so no new sync may
            // appear, checked after settling.
            looper.idleFor(9_900, TimeUnit.MILLISECONDS)
            settle()
            assertEquals(before + 1, syncs())
            // The last 100 ms brings the total to 10 000 ms, which is the 10 s interval, so the
            // second poll follows.
            looper.idleFor(100, TimeUnit.MILLISECONDS)
            until { syncs() == before + 2 }
        }
    }

    @Test
    fun intervalsOutsideRangeAreClamped() = runBlocking {
        app.repo.setLiveIntervalSec(100)
        app.repo.setActionsIntervalSec(1)
        // 100 is clamped down to 60 for live, and 1 is raised to 4 for actions.
        assertEquals(60 to 4, prefs().run { liveIntervalSec to actionsIntervalSec })
    }

    /** Picks another panel from Settings and waits for Settings to show its site. */
    private fun changePanel(panel: String, siteHeader: String) {
        compose.onNodeWithText("Change panel").performClick()
        compose.waitForText(panel)
        compose.onNodeWithText(panel).performClick()
        compose.waitForText(siteHeader)
    }

    @Test
    fun fireTopicFollowsSiteAndResetTurnsAllOff() {
        // Notifications are permitted first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openSettings().use {
            // Toggle 1 is the fire switch, as the prefs check shows.
            compose.onAllNodes(isToggleable())[1].performClick()
            until { prefs().notifFire && prefs().notifLastSiteId == 10L }
            until { "S!site_10_fire" in topicOperations() }
            changePanel("Warehouse", "North warehouse (siteId=20)")
            // Moving to site 20 queues U! for site 10's fire topic and S! for site 20's.
            until { prefs().notifLastSiteId == 20L && "U!site_10_fire" in topicOperations() && "S!site_20_fire" in topicOperations() }
            // Toggles 2 to 4 are fault, disable and io, as the next check shows.
            for (i in 2..4) compose.onAllNodes(isToggleable())[i].performClick()
            until { prefs().run { notifFault && notifDisable && notifIo } }
            changePanel("Main building", "Head office (siteId=10)")
            // Going back moves the topics from site 20 to site 10, shown here by fault.
            until { prefs().notifLastSiteId == 10L && "U!site_20_fault" in topicOperations() && "S!site_10_fault" in topicOperations() }
            // The switch stays on across site changes.
            compose.onAllNodes(isToggleable())[2].assertIsOn()
            compose.onNodeWithText("Reset notification baseline").performClick()
            until { prefs().run { !notifFire && !notifFault && !notifDisable && !notifIo } }
            // Reset queues U! for all four of site 10's topics.
            until { listOf("fire", "fault", "disable", "io").all { "U!site_10_$it" in topicOperations() } }
        }
    }

    @Test
    fun auditSectionListsEntriesAndVerifyFindsTamperedRow() {
        openSettings().use {
            compose.waitForText("system · sync_panels")
            compose.onNodeWithText("Verify").performClick()
            compose.waitForText("OK (${runBlocking { app.db.auditDao().getAllAsc().size }} records)")
            // Changes only logId 2's details, so Verify flags that row itself as tampered rather
            // than reporting a broken link.
            app.db.openHelper.writableDatabase.execSQL("UPDATE audit_log SET detailsJson = ? WHERE logId = ?", arrayOf<Any>("{}", 2))
            compose.onNodeWithText("Verify").performClick()
            compose.waitForText("Tamper detected at logId=2")
        }
    }

    private fun ActivityScenario<MainActivity>.stopAndRestart() {
        // Dropping to CREATED runs onPause and onStop, and RESUMED runs onStart and onResume
        // again, as when the user leaves and returns.
        moveToState(Lifecycle.State.CREATED)
        moveToState(Lifecycle.State.RESUMED)
    }

    /** Ends the current prompt; the library holds the next one back for a moment after a prompt closes. */
    private fun closePrompt(success: Boolean) {
        if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() else ShadowBiometricPrompt.cancelCurrentSession()
        looper.idleFor(1, TimeUnit.SECONDS)
    }

    @Test
    fun lockAfterTimeoutUntilUnlockedAndNotOnceTurnedOff() {
        openSettings().use { scenario ->
            compose.onAllNodes(isToggleable())[0].performClick()
            closePrompt(success = true)
            until { prefs().bioEnabled }
            compose.waitForText("Lock timeout: 5 min")
            // Restarting well within the 5 min timeout must not lock.
            scenario.stopAndRestart()
            compose.waitForText("Update intervals")
            compose.onNodeWithText("Locked").assertDoesNotExist()
            // Slider 0 is now the lock timeout, and 0 gives "Instant".
            slide(0, 0f)
            compose.waitForText("Lock timeout: Instant")
            scenario.stopAndRestart()
            compose.waitForText("Locked")
            // A cancelled prompt leaves the lock screen up, and Unlock opens a new prompt.
            closePrompt(success = false)
            compose.onNodeWithText("Unlock").performClick()
            closePrompt(success = true)
            // The tab bar is back, so the app is unlocked.
            compose.waitForText("History")
            compose.onNodeWithText("Settings").performClick()
            // Turning the switch off stops any later restart from locking.
            compose.onAllNodes(isToggleable())[0].performClick()
            until { !prefs().bioEnabled }
            scenario.stopAndRestart()
            compose.waitForText("Update intervals")
            compose.onNodeWithText("Locked").assertDoesNotExist()
        }
    }

    @Test
    fun startAfterTimeoutSinceLastStopIsLocked() {
        // A 1 min timeout is 60 000 ms, and the last background time is 61 000 ms ago, so the
        // start is 1 s past the timeout.
        runBlocking { app.repo.setBioEnabled(true); app.repo.setBioTimeoutMin(1); app.repo.setBioLastBackgroundAtMs(System.currentTimeMillis() - 61_000) }
        clean.login()
        runBlocking { app.repo.setSelectedPanel(101) }
        clean.launch().use {
            compose.waitForText("Locked")
            // Away and back within the timeout: the lock still stands.
            it.stopAndRestart()
            compose.onNodeWithText("Locked").assertExists()
        }
    }

    @Test
    fun withoutScreenLockCardSaysUnavailableAndLockScreenCanLogOut() {
        // The device reports that it cannot authenticate.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // The lock is preset on with a 0 min timeout, so any restart locks.
        runBlocking { app.repo.setBioEnabled(true); app.repo.setBioTimeoutMin(0) }
        openSettings().use { scenario ->
            compose.waitForText("Unavailable. Set a device screen lock")
            // The switch is disabled while the device cannot authenticate.
            compose.onAllNodes(isToggleable())[0].assertIsNotEnabled()
            scenario.stopAndRestart()
            compose.waitForText("Locked")
            // The lock screen offers Log out as a way out without authenticating.
            compose.onNodeWithText("Log out").performClick()
            compose.waitForText("Log in")
        }
    }
}
