/*
 * Streams a panel's zones sorted by zoneNo and upserts batches, where REPLACE deletes any row
 * clashing on the unique (panelId, zoneNo) index before inserting.
 */
package ro.valdatra.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ZoneDao {
    @Query("SELECT * FROM zones WHERE panelId=:panelId ORDER BY zoneNo")
    fun observeZones(panelId: Long): Flow<List<ZoneEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ZoneEntity>)
}
