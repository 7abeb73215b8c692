/*
 * Checks work the app does off screen: push messages become system notifications, demo mode writes
 * generated events, and the audit log's hash chain holds up under concurrent writes. Robolectric's
 * NotificationManager shadow records every posted notification, and posted() reads back each one's
 * title and text so tests can compare pairs. The demo test polls stored prefs and events with its
 * own until loop, which runs the main looper between checks so that work posted there can finish.
 * The audit test fires 24 repository calls at once, then checks the chain's verdict before and
 * after it deletes a row.
 */
package ro.valdatra.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ro.valdatra.app.data.EventSeverity
import ro.valdatra.app.data.ValdaTraRepository
import ro.valdatra.app.push.ValdaTraFcmService
import ro.valdatra.app.ui.MainViewModel

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    @get:Rule
    val clean = CleanApp()

    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * This is read anew on each access, so a call made after more posts sees all of them.
     */
    private val notifications get() = shadowOf(manager).allNotifications

    /**
     * Maps each notification to a (title, text) pair. A missing extra becomes the string "null",
     * because toString on a null CharSequence? yields that.
     */
    private fun posted() = notifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test
    fun pushMessagesBecomeNotifications() {
        val service = Robolectric.setupService(ValdaTraFcmService::class.java)
        // The notification block's title and body must win over the data key "title", which must
        // not appear in any posted pair.
        val withNotification = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Fire")
            putString("gcm.n.body", "Zone 1 in alarm")
            putString("title", "ignored")
        }
        service.onMessageReceived(RemoteMessage(withNotification))
        // This is a data-only message, so its title and body come from the data keys.
        service.onMessageReceived(RemoteMessage.Builder("x").addData("title", "Fault").addData("body", "Element 2/2").build())
        // An empty message still posts, using "VALDATRA" and "New event" as the set below
        // requires.
        service.onMessageReceived(RemoteMessage.Builder("x").build())
        // Three messages must give three notifications, so none is dropped or merged.
        assertEquals(3, notifications.size)
        // The pairs are compared as a set, so the order in which the posts land does not matter.
        assertEquals(setOf("Fire" to "Zone 1 in alarm", "Fault" to "Element 2/2", "VALDATRA" to "New event"), posted().toSet())
        // Posted on the channel made at app start, by the service Firebase finds in the manifest.
        assertTrue(notifications.all { manager.getNotificationChannel(it.channelId) != null })
        // Resolves the intent Firebase delivers messages with, limited to this package. This
        // proves the manifest routes that intent to this service.
        val found = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(ValdaTraFcmService::class.java.name, found?.serviceInfo?.name)
    }

    /**
     * Polls condition until it is true or the deadline passes. For example, the default 10_000 ms
     * becomes a deadline 10_000_000_000 ns ahead on the monotonic clock, and passing it throws
     * IllegalStateException("timed out").
     */
    private fun until(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "timed out" }
            // Runs the due main-looper tasks so that work posted to the main thread can finish;
            // the 50 ms sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Blocks for the current prefs value, read fresh on each call.
     */
    private fun prefs() = runBlocking { app.repo.prefsFlow.first() }

    private fun events(panelId: Long) = runBlocking { app.db.eventDao().observeLiveEvents(panelId).first() }

    @Test
    fun demoModeSeedsThenGeneratesEventsForSelectedPanelUntilOff() {
        // Sets the interval first, then enables demo mode, both through the view model as the
        // screen does.
        MainViewModel(app.repo).run { setDemoIntervalSec(2); setDemoEnabled(true) }
        until { prefs().demoEnabled && prefs().demoIntervalSec == 2 }
        // The app starts again with demo on and an empty event table.
        app.repo.stop()
        // This second repository is stopped in finally so its demo work cannot outlive the test.
        val repo = ValdaTraRepository(app, app.db)
        try {
            until { prefs().selectedPanelId == 1L }
            assertEquals(listOf("Panel 1", "Panel 2", "Panel 3"), runBlocking { repo.allPanels.first() }.map { it.name })
            assertEquals("Magazie Materii Prime", runBlocking { repo.observeZones(1).first() }.first().label)
            val alarm = { events(1).firstOrNull { it.severity == EventSeverity.ALARM && it.source == "demo" } }
            // Waits up to 180 s. Only an ALARM whose source is "demo" counts; other severities may
            // arrive first.
            until(180_000) { alarm() != null }
            until { ("VALDATRA ALARM (demo)" to alarm()!!.message) in posted() }
            // Panel 2 keeps exactly one event while generation targets the selected panel 1.
            assertEquals(1, events(2).size)
            MainViewModel(repo).setDemoEnabled(false)
            until { !prefs().demoEnabled }
            val count = events(1).size
            // 4.5 s spans more than two 2 s intervals, so an unchanged count shows that generation
            // stopped.
            Thread.sleep(4_500)
            assertEquals(count, events(1).size)
        } finally {
            repo.stop()
        }
    }

    @Test
    fun auditChainVerifiesAfterConcurrentActionsAndFindsBrokenLink() = runBlocking {
        val repo = app.repo
        (1..24).map { i ->
            async(Dispatchers.IO) {
                // For i in 1..24, each remainder gets six calls. For example, i=8 gives
                // setNotifFire(true), i=4 gives false, i=5 sets the interval to 5, i=6
                // acknowledges event 6 and i=7 clears panel 101's server events.
                when (i % 4) {
                    0 -> repo.setNotifFire(i % 8 == 0)
                    1 -> repo.setLiveIntervalSec(i)
                    2 -> repo.acknowledgeEvent(i.toLong())
                    else -> repo.replaceServerLiveEvents(101, emptyList())
                }
            }
        }.awaitAll()
        val rows = app.db.auditDao().getAllAsc()
        // 24 calls give "24 records", so each call must write exactly one audit row, whatever the
        // interleaving.
        assertEquals(true to "OK (24 records)", repo.verifyAuditChain())
        // rows[5] is the sixth record. Deleting it leaves rows[6] holding a prevHash that no
        // longer matches its new predecessor, so the report names rows[6].
        app.db.openHelper.writableDatabase.execSQL("DELETE FROM audit_log WHERE logId = ?", arrayOf<Any>(rows[5].logId))
        assertEquals(false to "Broken link at logId=${rows[6].logId}: prevHash mismatch", repo.verifyAuditChain())
    }
}
