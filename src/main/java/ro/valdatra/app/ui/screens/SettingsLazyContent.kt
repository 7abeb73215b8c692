/*
 * Builds the settings screen as a lazy list by adding five items in a fixed order: a title, the
 * panel header, biometric settings, interval settings and notification settings. The class holds
 * every value and callback the sections need and hands each section only its own subset, while
 * prefs, d and ctx go to several sections. Each item lambda builds a fresh holder and calls its
 * Content with the item's LazyItemScope, so the holders carry nothing between compositions. State
 * that must persist comes in as State or MutableState.
 */
package ro.valdatra.app.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ro.valdatra.app.data.UserPrefs
import ro.valdatra.app.ui.RRDimens

/**
 * prefs is a read-only State shared by the biometric, interval and notification sections, so an
 * update to it reaches all three; none of them can write it through this reference.
 */
internal class SettingsLazyContent(
    private val d: RRDimens,
    private val currentPanelTitle: String,
    private val currentPanelSubtitle: String,
    private val onOpenPanelPicker: () -> Unit,
    private val onLogout: () -> Unit,
    private val ctx: Context,
    private val onBioTimeoutMin: (Int) -> Unit,
    private val prefs: State<UserPrefs>,
    private val onBioEnabled: (Boolean) -> Unit,
    private val onBioSetLastBgAtMs: (Long) -> Unit,
    private val onLiveIntervalSec: (Int) -> Unit,
    private val onActionsIntervalSec: (Int) -> Unit,
    private val intervalsExpanded: MutableState<Boolean>,
    private val currentSiteId: Long?,
    private val currentSiteName: String,
    private val onClearNotifLastSiteId: () -> Unit,
    private val onNotifFire: (Boolean) -> Unit,
    private val onNotifFault: (Boolean) -> Unit,
    private val onNotifDisable: (Boolean) -> Unit,
    private val onNotifIo: (Boolean) -> Unit,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onSetNotifLastSiteId: (Long) -> Unit
) : (LazyListScope) -> Unit {
    /**
     * Called with a LazyListScope. The order of the calls below sets the on-screen order of the
     * items, and since no keys are given, each item is identified by its position.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // Static title item with no captured state
        lazyColumn.item {
            SettingsTitleItem()
        }
        lazyColumn.item {
            // The item lambda's receiver is the LazyItemScope that Content is called with.
            PanelHeaderItem(
                d = d,
                currentPanelTitle = currentPanelTitle,
                currentPanelSubtitle = currentPanelSubtitle,
                onOpenPanelPicker = onOpenPanelPicker,
                onLogout = onLogout
            ).Content(this)
        }
        // ctx is shared by this item and the notification item, so both depend on the same Context
        // the caller supplied.
        lazyColumn.item {
            BiometricItem(
                ctx = ctx,
                d = d,
                onBioTimeoutMin = onBioTimeoutMin,
                prefs = prefs,
                onBioEnabled = onBioEnabled,
                onBioSetLastBgAtMs = onBioSetLastBgAtMs
            ).Content(this)
        }
        lazyColumn.item {
            IntervalsItem(
                d = d,
                onLiveIntervalSec = onLiveIntervalSec,
                onActionsIntervalSec = onActionsIntervalSec,
                prefs = prefs,
                intervalsExpanded = intervalsExpanded
            ).Content(this)
        }
        // The notification item is the only one that gets notifLauncher, and it is also where the
        // site id and name are used.
        lazyColumn.item {
            NotifItem(
                d = d,
                currentSiteId = currentSiteId,
                currentSiteName = currentSiteName,
                prefs = prefs,
                onClearNotifLastSiteId = onClearNotifLastSiteId,
                onNotifFire = onNotifFire,
                onNotifFault = onNotifFault,
                onNotifDisable = onNotifDisable,
                onNotifIo = onNotifIo,
                notifLauncher = notifLauncher,
                onSetNotifLastSiteId = onSetNotifLastSiteId,
                ctx = ctx
            ).Content(this)
        }
    }
}
