/*
 * Room row for one panel event. An eventId of 0 lets Room assign the key on insert. The panelId
 * plus createdAtMs index serves the per-panel, newest-first queries.
 */
package ro.valdatra.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "events",
    indices = [
        Index(value = ["panelId"]),
        Index(value = ["panelId", "createdAtMs"]),
        Index(value = ["createdAtMs"]),
    ]
)
data class EventEntity(
    @PrimaryKey(autoGenerate = true)
    val eventId: Long = 0L,

    val panelId: Long,

    val createdAtMs: Long,
    val type: EventType,
    val severity: EventSeverity,
    val zoneNo: Int?,
    val message: String,
    val acknowledged: Boolean,
    val source: String
)
