/*
 * Room DAO for the companies table; the observe queries return Flows that emit again when the
 * table changes, and upsertAll replaces any row whose primary key already exists.
 */
package ro.valdatra.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CompanyDao {

    @Query("SELECT * FROM companies ORDER BY name ASC")
    fun observeCompanies(): Flow<List<CompanyEntity>>

    @Query("SELECT * FROM companies WHERE companyId = :companyId LIMIT 1")
    fun observeCompany(companyId: Long): Flow<CompanyEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<CompanyEntity>)
}
