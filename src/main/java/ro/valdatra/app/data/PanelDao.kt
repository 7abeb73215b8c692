/*
 * Room access to panels. Flow queries list all panels or one site's panels by name, or watch a
 * single panel.
 */
package ro.valdatra.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PanelDao {

    @Query("SELECT * FROM panels ORDER BY name ASC")
    fun observeAllPanels(): Flow<List<PanelEntity>>

    @Query("SELECT * FROM panels WHERE panelId = :panelId")
    fun observePanel(panelId: Long): Flow<PanelEntity?>

    @Query("SELECT * FROM panels WHERE siteId = :siteId ORDER BY name ASC")
    fun observePanels(siteId: Long): Flow<List<PanelEntity>>

    /**
     * REPLACE deletes the conflicting row and then inserts, so a re-sent panel overwrites every
     * column.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<PanelEntity>)
}
