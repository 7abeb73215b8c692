/*
 * Covers sign-in, sign-out and the stored session through the login form. signIn fills the form's
 * editable fields, matched by their labels, with the URL and email of the CleanApp server, then
 * submits. assertPrefilled checks what the form keeps after a session ends. Tests either start
 * signed out or call clean.login() before launching to begin with a stored token.
 */
package ro.valdatra.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val clean = CleanApp()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(clean).around(compose)

    private fun signIn(password: String) {
        // hasSetTextAction picks the editable field rather than a plain label with the same text.
        // Replacing the text clears any earlier input.
        compose.onNode(hasText("Server URL") and hasSetTextAction()).performTextReplacement(clean.url)
        compose.onNode(hasText("Email") and hasSetTextAction()).performTextReplacement(clean.server.email)
        compose.onNode(hasText("Password") and hasSetTextAction()).performTextReplacement(password)
        compose.onNodeWithText("Log in").performClick()
    }

    /** The form after a session ends: stored server URL and email, no password. */
    private fun assertPrefilled() {
        fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())
        field("Server URL").assert(hasText(clean.url))
        field("Email").assert(hasText(clean.server.email))
        // The password's editable text must equal an empty AnnotatedString, so nothing typed
        // earlier survives.
        field("Password").assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
    }

    @Test
    fun wrongPasswordShowsServerErrorThenRightOneOpensApp() {
        clean.launch().use {
            compose.waitForText("Log in")
            signIn("wrong")
            compose.waitForText("Login failed: invalid_credentials")
            // The form stays open after the rejected attempt, so the second signIn can refill it.
            compose.onNodeWithText("Server URL").assertExists()
            signIn(clean.server.password)
            compose.waitForText("Panels")
            // A successful login stores the email used.
            assertEquals(clean.server.email, runBlocking { app.authRepo.authPrefsFlow.first().authEmail })
        }
    }

    @Test
    fun storedTokenOpensAppUntilServerRejectsIt() {
        clean.login()
        clean.launch().use {
            compose.waitForText("Panels")
            compose.onNodeWithText("Log in").assertDoesNotExist()
        }
        // Between launches the server drops its tokens, so the next launch's stored token is
        // rejected.
        clean.server.revokeTokens()
        clean.launch().use {
            compose.waitForText("Log in")
            // Rejection clears the stored token, not only the screen.
            assertNull(runBlocking { app.authRepo.authPrefsFlow.first().authToken })
            assertPrefilled()
        }
    }

    @Test
    fun logOutFromSettingsShowsLogin() {
        clean.login()
        runBlocking { app.repo.setSelectedPanel(101) }
        clean.launch().use {
            compose.waitForText("Settings")
            compose.onNodeWithText("Settings").performClick()
            compose.waitForText("Log out")
            compose.onNodeWithText("Log out").performClick()
            compose.waitForText("Log in")
            // Logging out clears the stored token while keeping the URL and email.
            assertNull(runBlocking { app.authRepo.authPrefsFlow.first().authToken })
            assertPrefilled()
        }
    }
}
