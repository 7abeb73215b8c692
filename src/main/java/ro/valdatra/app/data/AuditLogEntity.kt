/*
 * One audit_log row; logId is assigned on insert when left at 0, and createdAtMs is indexed for
 * time-ordered queries.
 */
package ro.valdatra.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audit_log")
data class AuditLogEntity(
    @PrimaryKey(autoGenerate = true) val logId: Long = 0,
    @ColumnInfo(index = true) val createdAtMs: Long,
    val actor: String,
    val action: String,
    val detailsJson: String,
    val prevHash: String,
    val hash: String
)
