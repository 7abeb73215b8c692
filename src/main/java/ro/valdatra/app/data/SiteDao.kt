/*
 * Room queries for sites: one company's sites sorted by name, or a single site by id, both
 * re-emitting on table changes, plus bulk upsert.
 */
package ro.valdatra.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SiteDao {
    @Query("SELECT * FROM sites WHERE companyId = :companyId ORDER BY name")
    fun observeSites(companyId: Long): Flow<List<SiteEntity>>

    /**
     * Emits null while no row has this siteId.
     */
    @Query("SELECT * FROM sites WHERE siteId = :siteId")
    fun observeSite(siteId: Long): Flow<SiteEntity?>

    /**
     * REPLACE overwrites an existing row with the same siteId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<SiteEntity>)
}
