/*
 * Caches one Database together with the file path it was opened on, and get() runs under the
 * object's lock.
 */
package shared.model.app.storage.database

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import kit.base.AppHost
import shared.db.Database
import java.io.File
import java.util.Properties

/**
 * Opens the app's database, landscape.db in the app's files dir, creating its schema when new.
 */
object DatabaseHolder {
    private var path: String? = null
    private var database: Database? = null

    @JvmStatic
    @Synchronized
    fun get(): Database {
        val file = File(AppHost.getInstance().getContext().filesDir, "landscape.db")
        // The cached database is returned only while the files dir still gives the same path;
        // otherwise a new one replaces it.
        database?.let { if (path == file.path) return it }
        // Creates the files dir if needed before SQLite opens the file.
        file.parentFile?.mkdirs()
        // Passing Database.Schema lets the driver create the tables in a new file.
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + file.path, Properties(), Database.Schema)
        return Database(driver).also {
            database = it
            path = file.path
        }
    }
}
