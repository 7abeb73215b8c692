/*
 * Robolectric Compose tests of the Actions tab against panel 101's data: listing each segment,
 * disabling a zone, filtering, and confirming commands. Every test stores the panel and the poll
 * interval, launches the app through CleanApp and opens the tab. It then waits for text to appear,
 * since lists and command results arrive asynchronously.
 */
package ro.valdatra.app

import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Panel 101 has 4 zones, 7 elements (5 on line 1, 2 on line 2) and 4 inputs/outputs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ActionsTest {
    private val clean = CleanApp()
    /**
     * The empty rule starts no activity itself; each test launches the app with clean.launch() and
     * closes it through use.
     */
    private val compose = createEmptyComposeRule()

    /**
     * clean is the outer rule, so its setup runs before the compose rule's and its teardown after
     * it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(clean).around(compose)

    /** The longest poll interval, so that only the screen's own refreshes reload the lists. */
    private fun openActions() {
        clean.login()
        // Both settings are written and waited for before the app is launched, so the first screen
        // already shows panel 101.
        runBlocking {
            app.repo.setSelectedPanel(101)
            app.repo.setActionsIntervalSec(60)
        }
    }

    private fun showTab() {
        compose.waitForText("Actions")
        // Several nodes can read "Actions", so the first one is clicked; "Zones (4)" then shows
        // the zone list has loaded.
        compose.onAllNodesWithText("Actions")[0].performClick()
        compose.waitForText("Zones (4)")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** The Enable/Disable button in the row titled [title]. */
    private fun rowButton(title: String, label: String) = hasText(label) and hasParent(hasAnyChild(hasText(title)))

    @Test
    fun segmentsListZonesElementsAndIos() {
        openActions()
        clean.launch().use {
            showTab()
            compose.onNodeWithText("Stairwell").assertExists()
            click("Elements")
            compose.waitForText("Elements (7)")
            compose.onNodeWithText("L1 / E1").assertExists()
            click("I/O")
            compose.waitForText("I/O (4)")
            compose.onNodeWithText("Door contact", substring = true).assertExists()
        }
    }

    @Test
    fun disableZoneShowsItDisabledAfterRefresh() {
        openActions()
        clean.launch().use {
            showTab()
            compose.onNode(rowButton("Zone 2", "Disable")).performClick()
            // The button turns from Disable to Enable only after the list reloads, so the test
            // polls for up to 10 seconds before checking the command result.
            compose.waitUntil(10_000) { compose.onAllNodes(rowButton("Zone 2", "Enable")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForText("Command OK")
        }
    }

    @Test
    fun filtersNarrowTheListsAndClearingRestoresThem() {
        openActions()
        clean.launch().use {
            showTab()
            click("Elements")
            compose.waitForText("Elements (7)")
            compose.onNode(hasContentDescription("Expand filters")).performClick()
            compose.onNode(hasText("Line") and hasSetTextAction()).performTextReplacement("2")
            // The view model asks for line 2 alone: line 1's "alarm" leaves the State chips.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("alarm").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Elements (2)").assertExists()
            click("Clear filters")
            compose.waitForText("Elements (7)")

            // A row click puts its line and element (an I/O's number and direction too) into the filters.
            compose.onNode(hasScrollToKeyAction()).performScrollToNode(hasText("L1 / E5"))
            click("L1 / E5")
            compose.waitForText("Elements (1)")
            click("I/O")
            // The line and element filters from the row click carry over to the I/O list, which
            // drops from 4 to 3.
            compose.waitForText("I/O (3)")
            compose.onNodeWithText("Door contact", substring = true).performClick()
            compose.waitForText("I/O (1)")
            compose.waitForText("Line: 1 · Element: 5 · IO: 1")
            compose.onNode(hasContentDescription("Clear filters")).performClick()
            compose.waitForText("I/O (4)")

            click("Zones")
            compose.onNode(hasContentDescription("Expand filters")).performClick()
            // The one toggleable filter cuts the zones from 4 to 2, and searching "lobby" then
            // leaves 1.
            compose.onNode(isToggleable()).performClick()
            compose.waitForText("Zones (2)")
            compose.onNode(hasText("Search") and hasSetTextAction()).performTextReplacement("lobby")
            compose.waitForText("Zones (1)")
            compose.onNode(hasContentDescription("Clear filters")).performClick()
            compose.waitForText("Zones (4)")
        }
    }

    @Test
    fun ackAsksFirstAndShowsTheResultOrTheRefusal() {
        openActions()
        clean.launch().use {
            showTab()
            // Each command opens a confirmation dialog before anything is sent.
            click("ACK")
            click("Cancel")
            click("ACK")
            click("Confirm")
            // cmdId 1: the cancelled ACK sent nothing.
            compose.waitForText("Command OK · cmdId 1 · ack")

            // Revoking the tokens on the test server makes the next command fail; the RESET still
            // asks for confirmation first.
            clean.server.revokeTokens()
            click("RESET")
            compose.waitForText("Send RESET?")
            click("Confirm")
            compose.waitForText("Command failed: unauthorized")
        }
    }
}
