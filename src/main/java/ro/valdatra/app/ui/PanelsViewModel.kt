/*
 * Fetches the panel list through PanelsRepository and turns each entry into company, site and
 * panel entities. These are written to ValdaTraRepository in one upsertTopology call. Progress and
 * errors are published through ui. When exactly one panel results, it is stored as the selected
 * panel and passed to the optional callback.
 */
package ro.valdatra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.CompanyEntity
import ro.valdatra.app.data.PanelEntity
import ro.valdatra.app.data.ValdaTraRepository
import ro.valdatra.app.data.SiteEntity
import ro.valdatra.app.data.net.PanelsRepository

class PanelsViewModel(
    private val repo: ValdaTraRepository,
    authRepo: AuthRepository
) : ViewModel() {

    private val net = PanelsRepository(authRepo)

    private val _ui = MutableStateFlow(PanelsUiState())
    val ui: StateFlow<PanelsUiState> = _ui.asStateFlow()

    fun refresh(onAutoSelected: ((Long) -> Unit)? = null) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, error = null)

            val resp = net.fetch()
            if (!resp.ok) {
                // On failure, lastSyncMs from the previous sync is kept. The error falls back to
                // server_error when the response gives none.
                _ui.value = _ui.value.copy(loading = false, error = resp.error ?: "server_error")
                return@launch
            }

            // Map -> entities
            val companies = LinkedHashMap<Long, CompanyEntity>()
            val sites = LinkedHashMap<Long, SiteEntity>()
            val panels = ArrayList<PanelEntity>(resp.panels.size)

            // Companies and sites are keyed by id, so one repeated across panels is stored once in
            // first-seen order, carrying the values of its last entry.
            for (p in resp.panels) {
                val cid = p.companyId
                val sid = p.siteId
                if (cid != null && !p.companyName.isNullOrBlank()) {
                    companies[cid] = CompanyEntity(companyId = cid, name = p.companyName)
                }
                if (sid != null) {
                    // A missing company id becomes 0 and a missing name becomes, for siteId 12,
                    // "Site 12".
                    sites[sid] = SiteEntity(siteId = sid, companyId = cid ?: 0L, name = p.siteName ?: "Site $sid")
                }
                // Panels with no site id are dropped, so they never count toward the single-panel
                // auto-selection below.
                if (sid != null) {
                    panels.add(
                        PanelEntity(
                            panelId = p.id,
                            siteId = sid,
                            name = p.name ?: "Panel ${p.id}",
                            ip = p.ip ?: "",
                            model = p.model ?: ""
                        )
                    )
                }
            }

            repo.upsertTopology(
                companies = companies.values.toList(),
                sites = sites.values.toList(),
                panels = panels
            )

            // Auto-select if exactly 1 panel
            if (panels.size == 1) {
                val onlyId = panels.first().panelId
                repo.setSelectedPanel(onlyId)
                onAutoSelected?.invoke(onlyId)
            }

            // Building a fresh state drops any earlier error, and lastSyncMs marks this sync.
            _ui.value = PanelsUiState(loading = false, lastSyncMs = System.currentTimeMillis())
        }
    }
}
