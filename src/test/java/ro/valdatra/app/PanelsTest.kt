/*
 * Tests the panel list: topology sync on login, picking a panel, a failed refresh, and accounts
 * with one panel or none. Most tests sign in to the CleanApp server with clean.login().
 * loginToServerWith instead starts a separate StubServer on a trimmed copy of the stub data and
 * logs in to it directly; the caller must stop that server in finally. storedPanelIds reads the
 * repository, so checks reach past what the screen shows.
 */
package ro.valdatra.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ro.valdatra.stub.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PanelsTest {
    private val clean = CleanApp()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(clean).around(compose)

    private fun storedPanelIds() = runBlocking { app.repo.allPanels.first().map { it.panelId } }

    /** Logs in to a stand-in serving only the first [count] panels of stub-data.json. */
    private fun loginToServerWith(count: Int): StubServer {
        val json = JSONObject(File("stubs/stub-data.json").readText())
        val panels = json.getJSONArray("panels")
        // Removing index count until the length equals count keeps the first count panels. For
        // example, count 1 on three panels removes index 1 twice, and count 0 empties the array.
        while (panels.length() > count) panels.remove(count)
        // The trimmed JSON goes to a temp file that is deleted when the JVM exits.
        val file = File.createTempFile("stub-data", ".json").apply { deleteOnExit(); writeText(json.toString()) }
        val server = StubServer(file)
        // server.start() supplies the URL to log in to. check throws if the login is not ok, which
        // fails the test before any UI runs.
        runBlocking { check(app.authRepo.login(server.start(), server.email, server.password).ok) }
        return server
    }

    @Test
    fun loginSyncsTopologyAndPickingAPanelShowsItInTheTopBar() {
        clean.login()
        clean.launch().use {
            compose.waitForText("Warehouse")
            compose.onNodeWithText("FP-8").assertExists()
            compose.onNodeWithText("10.0.20.12").assertExists()
            // Both panels are stored, in this order.
            assertEquals(listOf(101L, 102L), storedPanelIds())
            runBlocking {
                assertEquals("North warehouse", app.repo.observeSite(20).first()?.name)
                assertEquals("Acme Facilities SRL", app.repo.observeCompany(1).first()?.name)
            }
            // Polls until the sync has written its audit row.
            compose.waitUntil(10_000) { runBlocking { app.db.auditDao().getAllAsc() }.any { it.action == "sync_panels" } }

            compose.onNodeWithText("Main building").performClick()
            // The top bar shows company, site and panel, separated by "·".
            compose.waitForText("Acme Facilities SRL · Head office · Main building")
            compose.onNodeWithText("FP-8 · 10.0.10.11").assertExists()
        }
    }

    @Test
    fun changePanelFromSettingsSwitchesTheTabsToTheOtherPanel() {
        clean.login()
        runBlocking { app.repo.setSelectedPanel(101) }
        clean.launch().use {
            compose.waitForText("Fire alarm: Lobby smoke detector (L1/E1)")
            compose.onNodeWithText("Settings").performClick()
            compose.waitForText("Change panel")
            compose.onNodeWithText("Change panel").performClick()
            compose.waitForText("SELECTED")
            compose.onNodeWithText("Warehouse").performClick()
            compose.waitForText("Delta Logistics SA · North warehouse · Warehouse")
            // The choice is stored, not only shown.
            assertEquals(102L, runBlocking { app.repo.selectedPanelIdFlow.first() })

            compose.onNodeWithText("Live").performClick()
            compose.waitForText("Fault: Dock input module (L1/E3)")
            // Live now shows only the other panel's events; panel 101's event is gone.
            compose.onNodeWithText("Fire alarm: Lobby smoke detector (L1/E1)", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun failedSyncShowsTheErrorAndKeepsTheStoredPanels() {
        clean.login()
        clean.launch().use {
            compose.waitForText("Synced")
            clean.server.stop()
            compose.onNodeWithText("Refresh").performClick()
            // A failed refresh reports the error while the stored list stays on screen and in the
            // database.
            compose.waitForText("Sync failed: network_error")
            compose.onNodeWithText("Warehouse").assertExists()
            assertEquals(listOf(101L, 102L), storedPanelIds())
        }
    }

    @Test
    fun theOnlyPanelIsSelectedWithoutThePicker() {
        val server = loginToServerWith(1)
        try {
            clean.launch().use {
                compose.waitForText("Acme Facilities SRL · Head office · Main building")
                // Panel 101 is selected without a click, because it is the only one.
                assertEquals(101L, runBlocking { app.repo.selectedPanelIdFlow.first() })
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun anAccountWithoutPanelsIsToldSo() {
        val server = loginToServerWith(0)
        try {
            clean.launch().use {
                compose.waitForText("Synced")
                // An empty panel array still syncs and shows this message.
                compose.onNodeWithText("No panels available for this account.").assertExists()
            }
        } finally {
            server.stop()
        }
    }
}
