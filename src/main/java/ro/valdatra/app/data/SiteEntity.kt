/*
 * Room row of the sites table, keyed by siteId, grouped by companyId.
 */
package ro.valdatra.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sites")
data class SiteEntity(
    @PrimaryKey val siteId: Long,
    val companyId: Long,
    val name: String,
)
