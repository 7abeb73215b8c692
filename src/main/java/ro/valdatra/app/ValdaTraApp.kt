package ro.valdatra.app

import android.app.Application
import android.content.Context
import ro.valdatra.app.data.AppDatabase
import ro.valdatra.app.data.AuthRepository
import ro.valdatra.app.data.NotificationHelper
import ro.valdatra.app.data.ValdaTraRepository

/**
 * Holds the single database and repositories for the process; other components reach them through
 * this Application instance.
 */
class ValdaTraApp : Application() {
    lateinit var db: AppDatabase
        private set

    lateinit var repo: ValdaTraRepository
        private set

    lateinit var authRepo: AuthRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // The database is built before the repository because ValdaTraRepository takes it as a
        // constructor argument.
        db = AppDatabase.build(this)
        repo = ValdaTraRepository(this, db)
        authRepo = AuthRepository(this)

        // Ensure notification channel exists once.
        NotificationHelper.ensureChannel(this)
    }
}
