/*
 * Holds one labelled zone per panel, with a unique (panelId, zoneNo) index allowing only one row
 * per zone number.
 */
package ro.valdatra.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "zones",
    indices = [Index("panelId"), Index("panelId", "zoneNo", unique = true)]
)
data class ZoneEntity(
    @PrimaryKey(autoGenerate = true) val zoneId: Long = 0,
    val panelId: Long,
    val zoneNo: Int,
    val label: String
)
