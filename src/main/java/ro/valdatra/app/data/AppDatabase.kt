/*
 * Declares the Room database over six entity tables, exposing one DAO accessor for each and using
 * Converters for column types Room cannot store directly.
 */
package ro.valdatra.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [
        CompanyEntity::class,
        SiteEntity::class,
        PanelEntity::class,
        ZoneEntity::class,
        EventEntity::class,
        AuditLogEntity::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun companyDao(): CompanyDao
    abstract fun siteDao(): SiteDao
    abstract fun panelDao(): PanelDao
    abstract fun zoneDao(): ZoneDao
    abstract fun eventDao(): EventDao
    abstract fun auditDao(): AuditDao

    companion object {
        /**
         * Opens valdatra_mockup.db; with destructive fallback, a version change that has no
         * migration drops and recreates every table, losing stored rows.
         */
        fun build(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "valdatra_mockup.db"
            ).fallbackToDestructiveMigration().build()
        }
    }
}
