package ro.valdatra.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import ro.valdatra.app.data.AuditLogEntity
import ro.valdatra.app.data.UserPrefs
import ro.valdatra.app.ui.LocalRRDimens
import ro.valdatra.app.ui.components.RRScreen

@Composable
fun SettingsScreen(
    prefsFlow: StateFlow<UserPrefs>,
    auditFlow: Flow<List<AuditLogEntity>>,
    onLiveIntervalSec: (Int) -> Unit,
    onActionsIntervalSec: (Int) -> Unit,
    onVerifyAudit: ((Boolean, String) -> Unit) -> Unit,
    currentPanelTitle: String,
    currentPanelSubtitle: String,
    currentSiteId: Long?,
    currentSiteName: String?,
    onOpenPanelPicker: () -> Unit,
    onNotifFire: (Boolean) -> Unit,
    onNotifFault: (Boolean) -> Unit,
    onNotifDisable: (Boolean) -> Unit,
    onNotifIo: (Boolean) -> Unit,
    onSetNotifLastSiteId: (Long) -> Unit,
    onClearNotifLastSiteId: () -> Unit,
    onBioEnabled: (Boolean) -> Unit,
    onBioTimeoutMin: (Int) -> Unit,
    onBioSetLastBgAtMs: (Long) -> Unit,
    onLogout: () -> Unit,
) {
    // Every prefs change recomposes the screen, and the effect keys and the switch states read
    // from this snapshot.
    val prefsState by prefsFlow.collectAsState()
    val ctx = LocalContext.current

    // Whether the live/action interval pickers are shown. Defaults to collapsed.
    var intervalsExpanded by remember { mutableStateOf(false) }

    // Launcher used to request POST_NOTIFICATIONS on API 33+
    val notifLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) {
        // Result not used here; toggles re-check via ensurePermissionOrRequest.
    }

    fun hasNotifPermission(ctx: Context): Boolean {
        // Below API 33 the notification permission does not need to be granted at runtime, so it
        // is treated as granted.
        return if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * On API 33+, requests POST_NOTIFICATIONS via the supplied launcher if not already granted.
     * Returns true when the permission is (already) granted and the caller may proceed;
     * false if the permission is missing — in which case the launcher has been invoked
     * to show the system permission dialog. On API < 33 the permission is granted at
     * install time so this always returns true.
     */
    fun ensurePermissionOrRequest(
        notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
        ctx: Context,
    ): Boolean {
        // If permission is already granted this returns early and the launcher is never invoked.
        if (hasNotifPermission(ctx)) return true
        if (Build.VERSION.SDK_INT >= 33) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        return false
    }

    // Topic names are built from the site id and kind, for example site 42 and "fire" give
    // "site_42_fire". Subscribe and unsubscribe must use the same format or they miss each other.
    fun topic(siteId: Long, kind: String) = "site_${siteId}_$kind"

    fun sub(siteId: Long, kind: String) {
        val t = topic(siteId, kind)
        // The completion result is ignored, so a failed subscribe still leaves the toggle saved as
        // on.
        FirebaseMessaging.getInstance().subscribeToTopic(t)
            .addOnCompleteListener { }
    }

    fun unsub(siteId: Long, kind: String) {
        val t = topic(siteId, kind)
        FirebaseMessaging.getInstance().unsubscribeFromTopic(t)
            .addOnCompleteListener { }
    }

    // Keep notification subscriptions consistent when the user switches the panel;
    // the last tracked site id is kept in prefs.
    val lastSiteId = prefsState.notifLastSiteId
    // Runs again whenever the selected site or the tracked site changes. When they differ, the
    // toggles that are on are dropped from the old site's topics and the tracked id moves to the
    // new site. This effect does not resubscribe the new site's topics.
    LaunchedEffect(currentSiteId, lastSiteId) {
        if (currentSiteId != null && lastSiteId != null && lastSiteId != currentSiteId) {
            // unsubscribe from old site topics for any ON toggles
            if (prefsState.notifFire) unsub(lastSiteId, "fire")
            if (prefsState.notifFault) unsub(lastSiteId, "fault")
            if (prefsState.notifDisable) unsub(lastSiteId, "disable")
            if (prefsState.notifIo) unsub(lastSiteId, "io")
            onSetNotifLastSiteId(currentSiteId)
        } else if (currentSiteId != null && lastSiteId == null) {
            // first-time baseline
            onSetNotifLastSiteId(currentSiteId)
        }
    }

    RRScreen(verticalScroll = false) {
        val d = LocalRRDimens.current
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(d.sectionSpacing),
        ) {
            // Current panel and account
            item {
                Column(verticalArrangement = Arrangement.spacedBy(d.sectionSpacing)) {
                    Text(currentPanelTitle, style = MaterialTheme.typography.titleMedium)
                    Text(currentPanelSubtitle, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = onOpenPanelPicker) { Text("Change panel") }
                    Button(onClick = onLogout) { Text("Log out") }
                }
            }

            // Biometric lock
            item {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Biometric lock", modifier = Modifier.weight(1f))
                        Switch(
                            checked = prefsState.bioEnabled,
                            onCheckedChange = { on ->
                                onBioEnabled(on)
                                if (on) onBioSetLastBgAtMs(System.currentTimeMillis())
                            },
                        )
                    }
                    if (prefsState.bioEnabled) {
                        OutlinedTextField(
                            value = prefsState.bioTimeoutMin.toString(),
                            onValueChange = { text -> text.toIntOrNull()?.let(onBioTimeoutMin) },
                            label = { Text("Lock timeout (min)") },
                        )
                    }
                }
            }

            // Refresh intervals
            item {
                Column {
                    // The expanded state lives only in remember, so it resets to collapsed when
                    // the screen leaves composition.
                    TextButton(onClick = { intervalsExpanded = !intervalsExpanded }) {
                        Text(if (intervalsExpanded) "Hide intervals" else "Show intervals")
                    }
                    if (intervalsExpanded) {
                        OutlinedTextField(
                            value = prefsState.liveIntervalSec.toString(),
                            onValueChange = { text -> text.toIntOrNull()?.let(onLiveIntervalSec) },
                            label = { Text("Live interval (s)") },
                        )
                        OutlinedTextField(
                            value = prefsState.actionsIntervalSec.toString(),
                            onValueChange = { text -> text.toIntOrNull()?.let(onActionsIntervalSec) },
                            label = { Text("Actions interval (s)") },
                        )
                    }
                }
            }

            // Notification topics for the current site
            item {
                // The nullable site id is captured once, so the setTopic closure and the enabled
                // flags see the same value for this composition.
                val siteId = currentSiteId
                // Subscribes or unsubscribes the given topic kind and stores the toggle.
                val setTopic: (String, Boolean, (Boolean) -> Unit) -> Unit = { kind, on, save ->
                    if (siteId != null) {
                        // Turning a toggle off never needs the notification permission, so it
                        // unsubscribes and saves at once.
                        if (!on) {
                            unsub(siteId, kind)
                            save(false)
                        } else if (ensurePermissionOrRequest(notifLauncher, ctx)) {
                            sub(siteId, kind)
                            // Subscribing records this site as tracked, so a later panel switch
                            // unsubscribes from this site's topics.
                            onSetNotifLastSiteId(siteId)
                            save(true)
                        }
                    }
                }
                Column {
                    Text(currentSiteName ?: "No site selected", style = MaterialTheme.typography.titleMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Fire", modifier = Modifier.weight(1f))
                        Switch(
                            checked = prefsState.notifFire,
                            onCheckedChange = { setTopic("fire", it, onNotifFire) },
                            enabled = siteId != null,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Fault", modifier = Modifier.weight(1f))
                        Switch(
                            checked = prefsState.notifFault,
                            onCheckedChange = { setTopic("fault", it, onNotifFault) },
                            enabled = siteId != null,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Disable", modifier = Modifier.weight(1f))
                        Switch(
                            checked = prefsState.notifDisable,
                            onCheckedChange = { setTopic("disable", it, onNotifDisable) },
                            enabled = siteId != null,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("I/O", modifier = Modifier.weight(1f))
                        Switch(
                            checked = prefsState.notifIo,
                            onCheckedChange = { setTopic("io", it, onNotifIo) },
                            enabled = siteId != null,
                        )
                    }
                    // This clears the tracked id. The next effect run with a selected site then
                    // records it as a fresh baseline, without unsubscribing anything.
                    TextButton(onClick = onClearNotifLastSiteId) { Text("Reset tracked site") }
                }
            }
        }
    }
}
