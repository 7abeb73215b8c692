/*
 * Keeps the form fields, a busy flag and an error message in saveable state, and hands the entered
 * values to onLogin together with a result callback. Only that callback ends a login attempt. The
 * click sets busy and clears the old error, and the callback clears busy and, on failure, stores
 * the message it was given. Because the fields use rememberSaveable, typed values and the busy
 * flag outlive a configuration change.
 */
package ro.valdatra.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import ro.valdatra.app.data.AuthPrefs
import ro.valdatra.app.ui.LocalRRDimens
import ro.valdatra.app.ui.components.RRScreen

/**
 * Sign-in form; prefs prefill the server URL and email. The button stays busy until onLogin
 * reports back, and a failure shows the server's error code under the form.
 */
@Composable
fun LoginScreen(
    onLogin: (serverUrl: String, email: String, password: String, deviceLabel: String?, onResult: (Boolean, String?) -> Unit) -> Unit,
    prefs: AuthPrefs? = null,
) {
    val d = LocalRRDimens.current
    // The prefs values only seed the first composition. A missing prefs object or field gives an
    // empty box, and later prefs changes do not overwrite what the user typed.
    var serverUrl by rememberSaveable { mutableStateOf(prefs?.serverBaseUrl.orEmpty()) }
    var email by rememberSaveable { mutableStateOf(prefs?.authEmail.orEmpty()) }
    // The password is never prefilled, whatever prefs holds.
    var password by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    RRScreen {
        Text("VALDATRA", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        OutlinedCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(d.cardPadding), verticalArrangement = Arrangement.spacedBy(d.itemSpacing)) {
                Text("Sign in", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(serverUrl, { serverUrl = it }, Modifier.fillMaxWidth(), label = { Text("Server URL") }, singleLine = true)
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                )
                // deviceLabel is always passed as null here. The error is cleared before onLogin
                // is called, so a stale message never sits beside a new attempt.
                Button(
                    onClick = {
                        busy = true
                        error = null
                        onLogin(serverUrl, email, password, null) { ok, err ->
                            busy = false
                            // On success the error stays as the click cleared it. A failure that
                            // reports a null message also leaves it null, so no failure text
                            // appears.
                            if (!ok) error = err
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (busy) "Logging in…" else "Log in") }
                error?.let { Text("Login failed: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
