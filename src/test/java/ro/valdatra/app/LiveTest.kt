/*
 * Exercises the Live tab for panel 101: the status summary and event list from the server,
 * repeated polling, poll failures, acknowledging events and bottom-bar navigation. A @Before signs
 * in and selects panel 101, so every launch opens on Live with data. Polling waits on delays
 * against the main looper's clock, so waitWhileTimePasses advances that clock between checks.
 * Audit rows written for each sync and each acknowledgement let tests count polls and actions from
 * the database.
 */
package ro.valdatra.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * These are the messages of the two server events that the tests find both on screen and in the
 * store.
 */
private const val FIRE = "Fire alarm: Lobby smoke detector (L1/E1)"
private const val FAULT = "Fault: Stairwell sounder (L2/E2)"

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveTest {
    private val clean = CleanApp()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(clean).around(compose)

    @Before
    fun signedInWithMainBuilding() {
        clean.login()
        runBlocking { app.repo.setSelectedPanel(101) }
    }

    /**
     * Counts the rows with this action across the whole audit log.
     */
    private fun audits(action: String) = runBlocking { app.db.auditDao().getAllAsc() }.count { it.action == action }

    /**
     * single throws unless exactly one stored live event has this message, so a duplicate after a
     * poll fails the test.
     */
    private fun storedEvent(message: String) = runBlocking { app.repo.observeLiveEvents(101).first() }.single { it.message == message }

    /** The main looper's clock only moves when told, so the pollers' delays need time moved on, a second per check. */
    private fun waitWhileTimePasses(done: () -> Boolean) =
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); done() }

    @Test
    fun liveTabShowsStatusAndEventsAndLaterPollsReplaceTheEvents() {
        clean.launch().use {
            compose.waitForText(FIRE)
            compose.waitForText("Zones: 4 · alarm 1 · prealarm 0 · disabled 1")
            // Matches only a FIRE node without a click action, not any clickable element with the
            // same text.
            compose.onNode(hasText("FIRE") and !hasClickAction()).assertExists()
            compose.onNodeWithText("Devices: 7 · alarm 1 · fault 1 · disabled 1").assertExists()
            compose.onNodeWithText("L2 / E2 Stairwell sounder: fault").assertExists()
            // Three sync rows mean at least two polls after the first load.
            waitWhileTimePasses { audits("sync_live_events") >= 3 }
            // Still three events after three syncs: each poll replaces the stored events instead
            // of adding to them.
            assertEquals(3, runBlocking { app.repo.observeLiveEvents(101).first() }.size)
        }
    }

    @Test
    fun failingPollsShowTheErrorOverTheLastStatus() {
        clean.launch().use {
            compose.waitForText(FIRE)
            compose.waitForText("Zones: 4")
            clean.server.stop()
            // Polling keeps running after the server stops, so the error appears after a few clock
            // steps.
            waitWhileTimePasses { compose.onAllNodesWithText("⚠ network_error").fetchSemanticsNodes().isNotEmpty() }
            // The last known status and event stay visible under the error.
            compose.onNode(hasText("FIRE") and !hasClickAction()).assertExists()
            compose.onNodeWithText(FIRE, substring = true).assertExists()
        }
    }

    @Test
    fun acknowledgingFromTheListAndFromTheDetailMarksBoth() {
        clean.launch().use {
            compose.waitForText(FIRE)
            // Clicks only the Acknowledge button inside the FIRE row.
            compose.onNode(hasText("Acknowledge") and hasAnyAncestor(hasText(FIRE, substring = true))).performClick()
            compose.waitUntil(10_000) { storedEvent(FIRE).acknowledged }
            // Both texts must sit on one merged node, which ties the Acknowledged state to the
            // FIRE row.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Acknowledged") and hasText(FIRE)).fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithText(FAULT, substring = true).performClick()
            // Opening the FAULT row shows its detail, identified by its source line.
            compose.waitForText("Source: server_live")
            compose.onNodeWithText("Acknowledge").performClick()
            compose.waitForText("Acknowledged")
            assertTrue(storedEvent(FAULT).acknowledged && storedEvent(FIRE).acknowledged)
            // Exactly one audit row is written per acknowledgement, from the list and from the
            // detail alike.
            assertEquals(2, audits("ack_event"))

            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Status")
        }
    }

    @Test
    fun bottomBarOpensEachTabOnceAndBackArrowLeavesPanelSelection() {
        clean.launch().use { scenario ->
            compose.waitForText("Status")
            for (tab in listOf("History", "Actions", "Settings")) {
                // !isSelected keeps the click off an already-selected node with the same text.
                compose.onNode(hasText(tab) and !isSelected()).performClick()
                compose.waitUntil(10_000) { compose.onAllNodes(hasText(tab) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
            }
            compose.onNodeWithText("Change panel").performClick()
            compose.waitForText("Panel selection")
            // Back from the panel picker returns to Settings, where "Change panel" shows again.
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitForText("Change panel")

            // Each tab replaced the one before it above Live, so Back goes straight to Live.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // A single system Back lands on Live, not on an earlier tab.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Live") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForText("Status")
        }
    }
}
