/*
 * Exposes repository data to the UI as StateFlows and sends user changes back to the repository.
 * The selected panel id drives a chain of lookups: the panel, then its site, then that site's
 * company. Each step re-subscribes when the step before it changes, and yields null when that step
 * is null. Every setter launches a coroutine in viewModelScope, so it returns at once, and its
 * write is dropped if the ViewModel is cleared first.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ro.valdatra.app.data.CompanyEntity
import ro.valdatra.app.data.PanelEntity
import ro.valdatra.app.data.ValdaTraRepository
import ro.valdatra.app.data.SiteEntity
import ro.valdatra.app.data.UserPrefs

class MainViewModel(private val repo: ValdaTraRepository) : ViewModel() {

    /**
     * Collectors see this hard-coded default until prefsFlow first emits. WhileSubscribed(5_000)
     * keeps the upstream running for five seconds after the last collector leaves, so a brief gap
     * such as a configuration change does not restart it.
     */
    val prefs: StateFlow<UserPrefs> = repo.prefsFlow
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            UserPrefs(null, false, 5, 5, 10, false, false, false, false, null, false, 5, null)
        )

    val panels: StateFlow<List<PanelEntity>> = repo.allPanels
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * flatMapLatest cancels the previous panel's observation when the id changes, and a null id
     * gives null without querying the repository.
     */
    val selectedPanel: StateFlow<PanelEntity?> =
        repo.selectedPanelIdFlow
            .flatMapLatest { id ->
                if (id == null) flowOf(null) else repo.observePanel(id)
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Derived from the panel itself, so an updated siteId on the same panel switches to the new
     * site.
     */
    val selectedSite: StateFlow<SiteEntity?> = selectedPanel
        .flatMapLatest { p -> if (p == null) flowOf(null) else repo.observeSite(p.siteId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val selectedCompany: StateFlow<CompanyEntity?> = selectedSite
        .flatMapLatest { s -> if (s == null) flowOf(null) else repo.observeCompany(s.companyId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)


    fun selectPanel(panelId: Long) { viewModelScope.launch { repo.setSelectedPanel(panelId) } }
    fun setDemoEnabled(enabled: Boolean) { viewModelScope.launch { repo.setDemoEnabled(enabled) } }
    fun setDemoIntervalSec(sec: Int) { viewModelScope.launch { repo.setDemoIntervalSec(sec) } }
    fun setLiveIntervalSec(sec: Int) { viewModelScope.launch { repo.setLiveIntervalSec(sec) } }
    fun setActionsIntervalSec(sec: Int) { viewModelScope.launch { repo.setActionsIntervalSec(sec) } }

    fun setNotifFire(enabled: Boolean) { viewModelScope.launch { repo.setNotifFire(enabled) } }
    fun setNotifFault(enabled: Boolean) { viewModelScope.launch { repo.setNotifFault(enabled) } }
    fun setNotifDisable(enabled: Boolean) { viewModelScope.launch { repo.setNotifDisable(enabled) } }
    fun setNotifIo(enabled: Boolean) { viewModelScope.launch { repo.setNotifIo(enabled) } }

    fun setNotifLastSiteId(siteId: Long) { viewModelScope.launch { repo.setNotifLastSiteId(siteId) } }
    fun clearNotifLastSiteId() { viewModelScope.launch { repo.clearNotifLastSiteId() } }

    /**
     * onResult runs on viewModelScope's main dispatcher after verifyAuditChain returns, and is
     * never called if the scope is cancelled first.
     */
    fun verifyAudit(onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            val (ok, msg) = repo.verifyAuditChain()
            onResult(ok, msg)
        }
    }

    fun setBioEnabled(enabled: Boolean) { viewModelScope.launch { repo.setBioEnabled(enabled) } }
    fun setBioTimeoutMin(minutes: Int) { viewModelScope.launch { repo.setBioTimeoutMin(minutes) } }
    fun setBioLastBgAtMs(tsMs: Long) { viewModelScope.launch { repo.setBioLastBackgroundAtMs(tsMs) } }
}
