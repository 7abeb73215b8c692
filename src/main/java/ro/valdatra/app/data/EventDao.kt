/*
 * Room access to the events table. Panel-scoped queries return Flows that re-emit newest-first
 * lists whenever the table changes. Suspend writes insert, update, clear rows by source and
 * acknowledge rows.
 */
package ro.valdatra.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface EventDao {

    // Ordered by recency (createdAtMs)
    @Query("""
        SELECT * FROM events
        WHERE panelId = :panelId
        ORDER BY createdAtMs DESC
        LIMIT :limit
    """)
    /**
     * The caller sets the row cap. In SQLite a negative limit removes the cap entirely.
     */
    fun observeRecent(panelId: Long, limit: Int): Flow<List<EventEntity>>

    @Query("""
        SELECT * FROM events
        WHERE panelId = :panelId
        ORDER BY createdAtMs DESC
        LIMIT 500
    """)
    fun observeEventsForPanel(panelId: Long): Flow<List<EventEntity>>

    @Query("""
        SELECT * FROM events
        WHERE panelId = :panelId
        ORDER BY createdAtMs DESC
        LIMIT 1000
    """)
    /**
     * Same query as observeEventsForPanel, but it keeps up to 1000 rows instead of 500.
     */
    fun observeLiveEvents(panelId: Long): Flow<List<EventEntity>>

    /**
     * Emits null when no row has this id, including after the row is deleted.
     */
    @Query("SELECT * FROM events WHERE eventId = :eventId")
    fun observeEvent(eventId: Long): Flow<EventEntity?>

    @Query("SELECT COUNT(*) FROM events")
    suspend fun countAll(): Int

    @Insert
    suspend fun insert(event: EventEntity): Long

    @Insert
    suspend fun insertAll(events: List<EventEntity>)

    @Update
    suspend fun update(event: EventEntity)

    /**
     * Only rows matching both the panel and the source are removed, so other sources' events for
     * that panel stay.
     */
    @Query("DELETE FROM events WHERE panelId = :panelId AND source = :source")
    suspend fun deleteBySource(panelId: Long, source: String)

    /**
     * An unknown id, or a row that is already acknowledged, leaves the table unchanged.
     */
    @Query("UPDATE events SET acknowledged = 1 WHERE eventId = :eventId")
    suspend fun acknowledge(eventId: Long)
}
