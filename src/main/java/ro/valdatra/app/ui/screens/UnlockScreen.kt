/*
 * Shows a locked card and asks BiometricAuth to authenticate the user as soon as the screen
 * appears. startAuth is the single entry point, called once on entry and again from the Unlock
 * button. Its failures reach the card through the shared errorText state. Success hands control to
 * onUnlocked, and Log out bypasses authentication entirely through onLogout.
 */
package ro.valdatra.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ro.valdatra.app.ui.LocalRRDimens
import ro.valdatra.app.ui.components.RRScreen
import ro.valdatra.app.ui.security.BiometricAuth
import ro.valdatra.app.ui.security.findFragmentActivity

@Composable
fun UnlockScreen(
    onUnlocked: () -> Unit,
    onLogout: () -> Unit
) {
    val ctx = LocalContext.current
    val d = LocalRRDimens.current
    // Null means no message. Each attempt clears it first, so an old error disappears while a new
    // attempt runs.
    var errorText by remember { mutableStateOf<String?>(null) }

    fun startAuth() {
        errorText = null

        val act = ctx.findFragmentActivity()
        // Without a FragmentActivity there is nothing to pass to authenticate, so the attempt
        // stops here and only the message is shown.
        if (act == null) {
            errorText = "Unlock unavailable (activity not found)"
            return
        }

        BiometricAuth.authenticate(
            activity = act,
            title = "Unlock VALDATRA",
            subtitle = "Confirm with biometrics or device PIN",
            onSuccess = onUnlocked,
            onCancel = { /* stay on screen */ },
            onError = { msg -> errorText = msg }
        )
    }

    // The constant Unit key starts this effect once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { startAuth() }

    RRScreen(scrollable = false) {
        OutlinedCard {
            Column(Modifier.fillMaxWidth().padding(d.cardPadding), verticalArrangement = Arrangement.spacedBy(d.itemSpacing)) {
                Text("Locked", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text("Unlock with biometrics or device PIN to continue.", style = MaterialTheme.typography.bodyMedium)

                if (errorText != null) {
                    Text(text = errorText!!, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }

                Button(onClick = { startAuth() }, modifier = Modifier.fillMaxWidth()) { Text("Unlock") }
                OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Log out") }
                Spacer(Modifier.height(2.dp))
            }
        }
    }
}
