/*
 * Drives the History tab of panel 101 through Compose UI tests: paging, kind and date filters, and
 * a reload that fails. CleanApp is the outer link of the RuleChain, so it is set up before the
 * compose rule and torn down after it. Each test signs in and selects panel 101 before launching.
 * showTab then waits for the newest row, whose timestamp ts derives from an event id, so every
 * check can name rows by id.
 */
package ro.valdatra.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Panel 101 has 150 history events, one an hour; the screen asks for pages of 120. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HistoryTest {
    private val clean = CleanApp()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(clean).around(compose)

    /** The row timestamp of stand-in event [id] (ids count up from the oldest). */
    private fun ts(id: Int) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(1735689600000 + (id - 1) * 3600000L))

    /**
     * This must run before launch, so the app opens already signed in with panel 101 selected.
     */
    private fun openHistory() {
        clean.login()
        runBlocking { app.repo.setSelectedPanel(101) }
    }

    private fun showTab() {
        compose.waitForText("History")
        // More than one node may carry the text "History"; the first one is clicked.
        compose.onAllNodesWithText("History")[0].performClick()
        // ts(150) is the newest event, so its row shows that the first page has loaded.
        compose.waitForText(ts(150))
    }

    private fun expandFilters() = compose.onNodeWithText(">").performClick()

    @Test
    fun listsNewestPageAndLoadsOlderPagesUntilTheLast() {
        openHistory()
        clean.launch().use {
            showTab()
            // The history list is the node that supports scrolling to an item key.
            val list = compose.onNode(hasScrollToKeyAction())
            list.performScrollToNode(hasText("Load more"))
            compose.onNodeWithText("Load more").performClick()
            // The first page covers ids 150 down to 31, which is 120 rows. The next page starts at
            // 30, and its 30 rows are fewer than 120, so it is the last page.
            compose.waitForText(ts(30))
            // Scrolls by item key; key 1L is the oldest event.
            list.performScrollToKey(1L)
            compose.onNodeWithText(ts(1), substring = true).assertExists()
            // The button is gone once the short last page has arrived.
            compose.onNodeWithText("Load more").assertDoesNotExist()
        }
    }

    @Test
    fun applySendsKindsAndDates() {
        // West of UTC, where the picker's UTC midnight is still the day before in local time.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        openHistory()
        clean.launch().use {
            showTab()
            expandFilters()
            compose.onNodeWithText("Fire").performClick()
            compose.onNodeWithText("Apply").performClick()
            // After the Fire chip is toggled and applied, no FIRE label may remain, while ACTIVE
            // rows still show.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("FIRE").fetchSemanticsNodes().isEmpty() }
            compose.onAllNodesWithText("ACTIVE")[0].assertExists()

            // Today, after every stand-in event.
            expandFilters()
            compose.onNodeWithText("From: Any").performClick()
            compose.onNode(hasText("Today", substring = true) and hasClickAction()).performClick()
            compose.onNodeWithText("OK").performClick()
            // The From label must read today's local date, not the day before.
            compose.onNodeWithText("From: ${LocalDate.now()}").assertExists()
            compose.onNodeWithText("Apply").performClick()
            // Every event is older than today, so the list comes back empty.
            compose.waitForText("No events for selected filters")

            expandFilters()
            // ⟲ clears the filters, and applying brings back the newest page.
            compose.onNodeWithText("⟲").performClick()
            compose.onNodeWithText("Apply").performClick()
            compose.waitForText(ts(150))
        }
        // Restores the zone saved above for later tests.
        TimeZone.setDefault(zone)
    }

    @Test
    fun stoppedServerShowsErrorOverTheList() {
        openHistory()
        clean.launch().use {
            showTab()
            // With the server stopped, the next Apply fails.
            clean.server.stop()
            expandFilters()
            compose.onNodeWithText("Apply").performClick()
            compose.waitForText("⚠ network_error")
            // The rows loaded before the failure stay under the error.
            compose.onNodeWithText(ts(150), substring = true).assertExists()
        }
    }
}
