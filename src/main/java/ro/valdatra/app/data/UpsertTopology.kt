/*
 * Upserts companies, then sites, then panels, skipping empty lists; no transaction is opened here.
 */
package ro.valdatra.app.data

private suspend fun ValdaTraRepository.upsertTopology(
    companies: List<CompanyEntity>,
    sites: List<SiteEntity>,
    panels: List<PanelEntity>,
) {
    if (companies.isNotEmpty()) db.companyDao().upsertAll(companies)
    if (sites.isNotEmpty()) db.siteDao().upsertAll(sites)
    if (panels.isNotEmpty()) db.panelDao().upsertAll(panels)
}
