/*
 * Queries and appends audit_log rows, offering a newest-first live stream, a full oldest-first
 * list and the latest row.
 */
package ro.valdatra.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AuditDao {
    @Query("SELECT * FROM audit_log ORDER BY createdAtMs DESC LIMIT :limit")
    fun observeLatest(limit: Int): Flow<List<AuditLogEntity>>

    @Query("SELECT * FROM audit_log ORDER BY logId ASC")
    suspend fun getAllAsc(): List<AuditLogEntity>

    /**
     * Returns null when the table is empty; ordering by logId rather than time picks the most
     * recently inserted row.
     */
    @Query("SELECT * FROM audit_log ORDER BY logId DESC LIMIT 1")
    suspend fun getLastOrNull(): AuditLogEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(item: AuditLogEntity): Long
}
