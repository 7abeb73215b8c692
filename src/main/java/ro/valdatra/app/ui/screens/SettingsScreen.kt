package ro.valdatra.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

/**
 * Returns true only if posting is already allowed; when it is not, the permission dialog is
 * launched and false is returned at once, so the caller treats this toggle as refused even if the
 * user grants it afterwards.
 */
private fun ensurePermissionOrRequest(
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    ctx: android.content.Context
): Boolean {
    if (Build.VERSION.SDK_INT < 33) return true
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
    ctx: android.content.Context,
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
