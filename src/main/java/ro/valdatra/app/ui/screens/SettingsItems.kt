/*
 * Builds the Settings list items: a title, a card for the current panel and account, and the
 * Security card. BiometricItem creates the card's per-item state and passes it, with prefs and
 * callbacks, to SecurityCardContent. That content wires the switch to BioToggleHandler and the
 * timeout slider to TimeoutChangeHandler. The handler and the prompt callbacks write back into the
 * shared state, and stored prefs change only through the callbacks, which the switch and slider
 * then read.
 */
package ro.valdatra.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.roundToInt
import ro.valdatra.app.data.UserPrefs
import ro.valdatra.app.ui.RRDimens
import ro.valdatra.app.ui.security.BiometricAuth
import ro.valdatra.app.ui.security.findFragmentActivity

@Composable
internal fun SettingsTitleItem() {
    Text("Settings", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
}

/**
 * Current panel and account: the panel title and subtitle, with buttons to change panel and to
 * log out.
 */
internal class PanelHeaderItem(
    private val d: RRDimens,
    private val currentPanelTitle: String,
    private val currentPanelSubtitle: String,
    private val onOpenPanelPicker: () -> Unit,
    private val onLogout: () -> Unit
) {
    /**
     * Draws the panel title and subtitle as given and forwards both button clicks straight to the
     * callbacks; it holds no state of its own.
     */
    @Composable
    fun Content(scope: LazyItemScope) {
        OutlinedCard {
            Column(
                modifier = Modifier.padding(d.cardPadding),
                verticalArrangement = Arrangement.spacedBy(d.itemSpacing)
            ) {
                Text(currentPanelTitle, style = MaterialTheme.typography.titleMedium)
                Text(currentPanelSubtitle, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onOpenPanelPicker) { Text("Change panel") }
                Button(onClick = onLogout) { Text("Log out") }
            }
        }
    }
}

/**
 * The Security card; enableBusy and bioErr live in this item, so they reset when it leaves
 * composition.
 */
internal class BiometricItem(
    private val ctx: Context,
    private val d: RRDimens,
    private val onBioTimeoutMin: (Int) -> Unit,
    private val prefs: State<UserPrefs>,
    private val onBioEnabled: (Boolean) -> Unit,
    private val onBioSetLastBgAtMs: (Long) -> Unit
) {
    @Composable
    fun Content(scope: LazyItemScope) {
        // Keyed on ctx, availability is checked once while the item stays composed with the same
        // context. Adding a screen lock meanwhile does not enable the switch until the item
        // re-enters composition or gets a new context.
        val available = remember(ctx) { BiometricAuth.canAuthenticate(ctx) }
        // These state objects are handed by reference to SecurityCardContent and BioToggleHandler,
        // so writes made from the prompt callbacks recompose this card.
        val enableBusy = remember { mutableStateOf(false) }
        val bioErr = remember { mutableStateOf<String?>(null) }
        OutlinedCard {
            SecurityCardContent(
                d = d,
                available = available,
                onBioTimeoutMin = onBioTimeoutMin,
                prefs = prefs,
                enableBusy = enableBusy,
                onBioEnabled = onBioEnabled,
                ctx = ctx,
                bioErr = bioErr,
                onBioSetLastBgAtMs = onBioSetLastBgAtMs
            ).invoke(this)
        }
    }
}

/**
 * Switch handler for the biometric lock: turning it on is stored only after the user confirms with
 * biometrics or the device PIN, together with the current time as the last background time;
 * turning it off is stored at once.
 */
internal class BioToggleHandler(
    private val onBioEnabled: (Boolean) -> Unit,
    private val ctx: Context,
    private val bioErr: MutableState<String?>,
    private val enableBusy: MutableState<Boolean>,
    private val onBioSetLastBgAtMs: (Long) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Any earlier error is cleared on every toggle, in either direction.
        bioErr.value = null
        if (!enabled) {
            // Turning unlock off needs no confirmation and leaves enableBusy untouched.
            onBioEnabled(false)
            return
        }
        val act = ctx.findFragmentActivity()
        if (act == null) {
            // Busy is not set on this path, so the switch stays enabled and, with prefs unchanged,
            // still shows off.
            bioErr.value = "Unlock unavailable (activity not found)"
            return
        }
        // Set before the prompt opens and cleared by each of the three prompt callbacks, so the
        // switch stays disabled for as long as the prompt is pending.
        enableBusy.value = true
        // On success the enabled flag is stored before the current time is recorded as the last
        // background time. A cancel clears busy without an error, and an error puts its message
        // under the switch.
        BiometricAuth.authenticate(
            activity = act,
            title = "Enable unlock",
            subtitle = "Confirm with biometrics or device PIN",
            onSuccess = {
                enableBusy.value = false
                onBioEnabled(true)
                onBioSetLastBgAtMs(System.currentTimeMillis())
            },
            onCancel = { enableBusy.value = false },
            onError = { msg ->
                enableBusy.value = false
                bioErr.value = msg
            }
        )
    }
}

/**
 * Slider handler for the lock timeout; rounds to whole minutes.
 */
internal class TimeoutChangeHandler(
    private val onBioTimeoutMin: (Int) -> Unit
) : (Float) -> Unit {
    override fun invoke(minutes: Float) {
        // roundToInt rounds to the nearest whole minute with halves going up; for example 4.6
        // gives 5 and 2.5 gives 3.
        onBioTimeoutMin(minutes.roundToInt())
    }
}
