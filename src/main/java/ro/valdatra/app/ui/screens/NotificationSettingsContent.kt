/*
 * Builds the notification settings card: a label for the selected site, a device permission button
 * on API 33 and up, one switch per notification kind and a reset button. Each switch shows the
 * stored value read from prefs and passes changes to a toggle handler. That handler is built from
 * the kind's callback, the current site id, the remembered-site setter, the permission launcher
 * and the context. Because prefs is Compose State, any stored change recomposes the switches.
 */
package ro.valdatra.app.ui.screens

import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ro.valdatra.app.data.UserPrefs
import ro.valdatra.app.ui.RRDimens

@Composable
internal fun NotificationSettingsContent(
    d: RRDimens,
    currentSiteId: Long?,
    currentSiteName: String?,
    prefs: State<UserPrefs>,
    onClearNotifLastSiteId: () -> Unit,
    onNotifFire: (Boolean) -> Unit,
    onNotifFault: (Boolean) -> Unit,
    onNotifDisable: (Boolean) -> Unit,
    onNotifIo: (Boolean) -> Unit,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onSetNotifLastSiteId: (Long) -> Unit,
    ctx: Context
) {
    Column(
        modifier = Modifier.padding(d.cardPadding),
        verticalArrangement = Arrangement.spacedBy(d.itemSpacing)
    ) {
        Text("Notifications", style = MaterialTheme.typography.titleMedium)

        // The site id is always shown so that panels with the same name can be told apart. For
        // example, id 7 with a null or blank name gives "Site (siteId=7)".
        val siteLabel = when {
            currentSiteId == null -> "No site selected (pick a panel first)"
            else -> "${currentSiteName?.takeIf { it.isNotBlank() } ?: "Site"} (siteId=$currentSiteId)"
        }
        Text(siteLabel, style = MaterialTheme.typography.bodySmall)

        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // devices get no button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OutlinedButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = RequestNotifPermission(notifLauncher)
            ) { Text("Enable device notifications") }
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Fire + Prealarm", style = MaterialTheme.typography.bodyLarge)
            // The checked state comes only from the stored pref, so the switch moves only once the
            // handler's callback updates prefs, not on the tap itself.
            Switch(
                checked = prefs.value.notifFire,
                onCheckedChange = FireToggle(onNotifFire, currentSiteId, onSetNotifLastSiteId, notifLauncher, ctx)
            )
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Fault", style = MaterialTheme.typography.bodyLarge)
            Switch(
                checked = prefs.value.notifFault,
                onCheckedChange = FaultToggle(onNotifFault, currentSiteId, onSetNotifLastSiteId, notifLauncher, ctx)
            )
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Disable / Enable", style = MaterialTheme.typography.bodyLarge)
            Switch(
                checked = prefs.value.notifDisable,
                onCheckedChange = DisableToggle(onNotifDisable, currentSiteId, onSetNotifLastSiteId, notifLauncher, ctx)
            )
        }

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("IO activation + restore", style = MaterialTheme.typography.bodyLarge)
            // Same row layout as the three above; only the pref field, the callback and the
            // handler differ.
            Switch(
                checked = prefs.value.notifIo,
                onCheckedChange = IoToggle(onNotifIo, currentSiteId, onSetNotifLastSiteId, notifLauncher, ctx)
            )
        }

        // Unsubscribes the remembered site's four topics, clears the remembered site and stores all
        // four kinds as off; with no remembered site nothing happens.
        OutlinedButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = ClearNotifSubscriptions(onClearNotifLastSiteId, onNotifFire, onNotifFault, onNotifDisable, onNotifIo, prefs)
        ) { Text("Reset notification baseline") }
    }
}
