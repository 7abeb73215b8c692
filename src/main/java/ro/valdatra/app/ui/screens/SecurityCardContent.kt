/*
 * Renders the security settings card where the user turns biometric or PIN unlock on or off and
 * picks a lock timeout. Everything it shows is read from the prefs, busy and error states it is
 * handed, and every user change is passed out through callbacks or handler objects. The card
 * stores no values of its own apart from the remembered timeout handler. Calling invoke inside a
 * composable redraws the card whenever any of those states change.
 */
package ro.valdatra.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.valdatra.app.data.UserPrefs
import ro.valdatra.app.ui.RRDimens

/**
 * The states arrive as State and MutableState holders rather than plain values, so each read of
 * .value inside invoke subscribes the composition and triggers a redraw when that value changes.
 */
internal class SecurityCardContent(
    private val d: RRDimens,
    private val available: Boolean,
    private val onBioTimeoutMin: (Int) -> Unit,
    private val prefs: State<UserPrefs>,
    private val enableBusy: MutableState<Boolean>,
    private val onBioEnabled: (Boolean) -> Unit,
    private val ctx: Context,
    private val bioErr: MutableState<String?>,
    private val onBioSetLastBgAtMs: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(d.cardPadding),
            verticalArrangement = Arrangement.spacedBy(d.itemSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "Security", style = MaterialTheme.typography.titleMedium)
            run {
                // This note appears only when unlock is unavailable. The switch below stays
                // visible but is disabled by the same flag.
                if (!available) {
                    Text(
                        text =
                            "Unavailable. Set a device screen lock (PIN/pattern) to " +
                                "enable unlock.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(end = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = "Biometric / PIN unlock", style = MaterialTheme.typography.bodyLarge)
                    // The checked position comes from prefs.bioEnabled, not from local state, so
                    // the switch moves only after the stored preference changes. The toggle
                    // handler receives the busy and error holders along with the callbacks. The
                    // switch is disabled while enableBusy is true, so no further toggles are
                    // accepted until the busy flag is cleared.
                    Switch(
                        checked = prefs.value.bioEnabled,
                        onCheckedChange =
                            BioToggleHandler(
                                onBioEnabled,
                                ctx,
                                bioErr,
                                enableBusy,
                                onBioSetLastBgAtMs,
                            ),
                        enabled =
                            available &&
                                !enableBusy.value,
                    )
                }
                // Reading bioErr once into a local lets the null check smart-cast it to String for
                // Text.
                val err = bioErr.value
                if (err != null) {
                    Text(
                        text = err,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The timeout label and slider are composed only while unlock is enabled.
                if (prefs.value.bioEnabled) {
                    run {
                        // Zero or any negative stored timeout shows "Instant", while 3 shows "3
                        // min".
                        val lbl =
                            if (prefs.value.bioTimeoutMin <= 0) {
                                "Instant"
                            } else {
                                "${prefs.value.bioTimeoutMin} min"
                            }
                        Text(text = "Lock timeout: $lbl", style = MaterialTheme.typography.bodySmall)
                    }
                    // 9 steps over 0..10 snap the slider to whole minutes.
                    Slider(
                        value = prefs.value.bioTimeoutMin.toFloat(),
                        onValueChange =
                            remember(onBioTimeoutMin) { TimeoutChangeHandler(onBioTimeoutMin) },
                        valueRange = 0f..10f,
                        steps = 9,
                    )
                }
            }
        }
    }
}
