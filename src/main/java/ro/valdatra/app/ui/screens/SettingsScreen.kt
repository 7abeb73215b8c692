package ro.valdatra.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import ro.valdatra.app.ui.formatTs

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
    // Every prefs change recomposes the readers of this state: the effect keys below and the
    // switches in the list.
    val prefs = prefsFlow.collectAsState()
    val audit by auditFlow.collectAsState(initial = emptyList())
    val ctx = LocalContext.current

    // Whether the live/action interval pickers are shown. Defaults to collapsed.
    val intervalsExpanded = remember { mutableStateOf(false) }
    // Result of the last audit chain check, shown under the Verify button.
    var auditMsg by remember { mutableStateOf<String?>(null) }

    // Launcher used to request POST_NOTIFICATIONS on API 33+
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        NotifResultHandler
    )

    // Keep notification subscriptions consistent when the user switches the panel;
    // the last tracked site id is kept in prefs.
    val lastSiteId = prefs.value.notifLastSiteId
    // Runs again whenever the selected site or the tracked site changes. When they differ, the
    // toggles that are on move from the old site's topics to the new site's, and so does the
    // tracked id.
    LaunchedEffect(currentSiteId, lastSiteId) {
        if (currentSiteId != null && lastSiteId != null && lastSiteId != currentSiteId) {
            // move any ON toggles from the old site's topics to the new site's
            if (prefs.value.notifFire) { unsub(lastSiteId, "fire"); sub(currentSiteId, "fire") }
            if (prefs.value.notifFault) { unsub(lastSiteId, "fault"); sub(currentSiteId, "fault") }
            if (prefs.value.notifDisable) { unsub(lastSiteId, "disable"); sub(currentSiteId, "disable") }
            if (prefs.value.notifIo) { unsub(lastSiteId, "io"); sub(currentSiteId, "io") }
            onSetNotifLastSiteId(currentSiteId)
        } else if (currentSiteId != null && lastSiteId == null) {
            // first-time baseline
            onSetNotifLastSiteId(currentSiteId)
        }
    }

    RRScreen(scrollable = false) {
        val d = LocalRRDimens.current
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(d.sectionSpacing),
        ) {
            SettingsLazyContent(
                d = d,
                currentPanelTitle = currentPanelTitle,
                currentPanelSubtitle = currentPanelSubtitle,
                onOpenPanelPicker = onOpenPanelPicker,
                onLogout = onLogout,
                ctx = ctx,
                onBioTimeoutMin = onBioTimeoutMin,
                prefs = prefs,
                onBioEnabled = onBioEnabled,
                onBioSetLastBgAtMs = onBioSetLastBgAtMs,
                onLiveIntervalSec = onLiveIntervalSec,
                onActionsIntervalSec = onActionsIntervalSec,
                intervalsExpanded = intervalsExpanded,
                currentSiteId = currentSiteId,
                currentSiteName = currentSiteName.orEmpty(),
                onClearNotifLastSiteId = onClearNotifLastSiteId,
                onNotifFire = onNotifFire,
                onNotifFault = onNotifFault,
                onNotifDisable = onNotifDisable,
                onNotifIo = onNotifIo,
                notifLauncher = notifLauncher,
                onSetNotifLastSiteId = onSetNotifLastSiteId
            )(this)

            // Audit log: the latest entries and a check of the hash chain
            item {
                OutlinedCard {
                    Column(
                        modifier = Modifier.padding(d.cardPadding),
                        verticalArrangement = Arrangement.spacedBy(d.itemSpacing)
                    ) {
                        Text("Audit log", style = MaterialTheme.typography.titleMedium)
                        audit.take(10).forEach { e ->
                            Text("${formatTs(e.createdAtMs)} · ${e.actor} · ${e.action}", style = MaterialTheme.typography.bodySmall)
                        }
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { onVerifyAudit { _, msg -> auditMsg = msg } }
                        ) { Text("Verify") }
                        auditMsg?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}

/**
 * Returns true only if posting is already allowed; when it is not, the permission dialog is
 * launched and false is returned at once, so the caller treats this toggle as refused even if the
 * user grants it afterwards.
 */
private fun ensurePermissionOrRequest(
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    ctx: Context
): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    return granted
}

// Without a selected site or the notification permission the toggle is stored as off;
// otherwise the choice is stored, the site remembered and the topic (un)subscribed.
internal fun onToggle(
    currentSiteId: Long?,
    onSetNotifLastSiteId: (Long) -> Unit,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    ctx: Context,
    kind: String,
    enabled: Boolean,
    persist: (Boolean) -> Unit
) {
    // A toggle without a site is stored as off and nothing is subscribed.
    val site = currentSiteId ?: run { persist(false); return }
    // Only turning on needs the permission; turning off always passes through so unsubscribe still
    // happens.
    if (enabled && !ensurePermissionOrRequest(notifLauncher, ctx)) { persist(false); return }
    persist(enabled)
    onSetNotifLastSiteId(site)
    if (enabled) sub(site, kind) else unsub(site, kind)
}

// Topic names are built from the site id and kind, for example site 42 and "fire" give
// "site_42_fire". Subscribe and unsubscribe must use the same format or they miss each other.
private fun topic(siteId: Long, kind: String) = "site_${siteId}_$kind"

private fun sub(siteId: Long, kind: String) {
    val t = topic(siteId, kind)
    // The completion result is ignored, so a failed subscribe still leaves the toggle saved as
    // on.
    FirebaseMessaging.getInstance().subscribeToTopic(t)
        .addOnCompleteListener { }
}

internal fun unsub(siteId: Long, kind: String) {
    val t = topic(siteId, kind)
    FirebaseMessaging.getInstance().unsubscribeFromTopic(t)
        .addOnCompleteListener { }
}
