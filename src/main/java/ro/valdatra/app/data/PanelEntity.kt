/*
 * Room row for a panel, keyed by a caller-supplied panelId and grouped by siteId.
 */
package ro.valdatra.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "panels")
data class PanelEntity(
    @PrimaryKey val panelId: Long,
    val siteId: Long,
    val name: String,
    val ip: String,
    val model: String
)
