/*
 * One entry of a panel list: the same fields as PanelInfoDto plus an optional ip, with only id
 * required.
 */
package ro.valdatra.app.data.net

data class PanelListItemDto(
    val id: Long,

    val name: String? = null,
    val serial: String? = null,
    val model: String? = null,

    val ip: String? = null,

    val siteId: Long? = null,
    val siteName: String? = null,
    val companyId: Long? = null,
    val companyName: String? = null
)
