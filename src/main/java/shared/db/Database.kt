// Written by hand as SQLDelight's plugin would generate it from a Landscape.sq file holding:
//
// CREATE TABLE LandscapeEntity (id TEXT NOT NULL PRIMARY KEY, isNew INTEGER NOT NULL,
//   isNotified INTEGER NOT NULL, likeStatus INTEGER AS Int NOT NULL,
//   isRedownloadPending INTEGER NOT NULL, timestamp INTEGER, portraitJson TEXT,
//   landscapeJson TEXT, filesExpirationGmt INTEGER NOT NULL, trialDaysCounter INTEGER NOT NULL,
//   isTrialDayNotificationPending INTEGER NOT NULL, trialTimestamp INTEGER NOT NULL,
//   serverJson TEXT, viewsJson TEXT);
// CREATE TABLE AppdataFileEntity (path TEXT NOT NULL PRIMARY KEY, expirationTime TEXT NOT NULL);
// selectAll: SELECT * FROM LandscapeEntity;
// insert: INSERT OR REPLACE INTO LandscapeEntity VALUES ?;
// deleteById: DELETE FROM LandscapeEntity WHERE id = ?;
// selectAllAppdataFiles: SELECT * FROM AppdataFileEntity;
package shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

data class LandscapeEntity(
    val id: String,
    val isNew: Long,
    val isNotified: Long,
    val likeStatus: Int,
    val isRedownloadPending: Long,
    val timestamp: Long?,
    val portraitJson: String?,
    val landscapeJson: String?,
    val filesExpirationGmt: Long,
    val trialDaysCounter: Long,
    val isTrialDayNotificationPending: Long,
    val trialTimestamp: Long,
    val serverJson: String?,
    val viewsJson: String?,
)

data class AppdataFileEntity(
    val path: String,
    val expirationTime: String,
)

class LandscapeQueries(driver: SqlDriver) : TransacterImpl(driver) {
    fun selectAll(): Query<LandscapeEntity> = Query(-1, arrayOf("LandscapeEntity"), driver, "Landscape.sq", "selectAll",
        "SELECT * FROM LandscapeEntity") { cursor: SqlCursor ->
        LandscapeEntity(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!.toInt(),
            cursor.getLong(4)!!, cursor.getLong(5), cursor.getString(6), cursor.getString(7), cursor.getLong(8)!!,
            cursor.getLong(9)!!, cursor.getLong(10)!!, cursor.getLong(11)!!, cursor.getString(12), cursor.getString(13))
    }

    fun selectAllAppdataFiles(): Query<AppdataFileEntity> = Query(-2, arrayOf("AppdataFileEntity"), driver, "Landscape.sq",
        "selectAllAppdataFiles", "SELECT * FROM AppdataFileEntity") { cursor: SqlCursor ->
        AppdataFileEntity(cursor.getString(0)!!, cursor.getString(1)!!)
    }

    fun insert(
        id: String, isNew: Long, isNotified: Long, likeStatus: Int, isRedownloadPending: Long, timestamp: Long?,
        portraitJson: String?, landscapeJson: String?, filesExpirationGmt: Long, trialDaysCounter: Long,
        isTrialDayNotificationPending: Long, trialTimestamp: Long, serverJson: String?, viewsJson: String?,
    ) {
        driver.execute(-3, "INSERT OR REPLACE INTO LandscapeEntity VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 14) {
            bindString(0, id)
            bindLong(1, isNew)
            bindLong(2, isNotified)
            bindLong(3, likeStatus.toLong())
            bindLong(4, isRedownloadPending)
            bindLong(5, timestamp)
            bindString(6, portraitJson)
            bindString(7, landscapeJson)
            bindLong(8, filesExpirationGmt)
            bindLong(9, trialDaysCounter)
            bindLong(10, isTrialDayNotificationPending)
            bindLong(11, trialTimestamp)
            bindString(12, serverJson)
            bindString(13, viewsJson)
        }
        notifyQueries(-3) { it("LandscapeEntity") }
    }

    fun deleteById(id: String) {
        driver.execute(-4, "DELETE FROM LandscapeEntity WHERE id = ?", 1) { bindString(0, id) }
        notifyQueries(-4) { it("LandscapeEntity") }
    }
}

class Database(driver: SqlDriver) {
    val landscapeQueries = LandscapeQueries(driver)

    object Schema : SqlSchema<QueryResult.Value<Unit>> {
        override val version = 1L

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            driver.execute(null, """
                |CREATE TABLE LandscapeEntity (id TEXT NOT NULL PRIMARY KEY, isNew INTEGER NOT NULL,
                |  isNotified INTEGER NOT NULL, likeStatus INTEGER NOT NULL, isRedownloadPending INTEGER NOT NULL,
                |  timestamp INTEGER, portraitJson TEXT, landscapeJson TEXT, filesExpirationGmt INTEGER NOT NULL,
                |  trialDaysCounter INTEGER NOT NULL, isTrialDayNotificationPending INTEGER NOT NULL,
                |  trialTimestamp INTEGER NOT NULL, serverJson TEXT, viewsJson TEXT)
                """.trimMargin(), 0)
            driver.execute(null, "CREATE TABLE AppdataFileEntity (path TEXT NOT NULL PRIMARY KEY, expirationTime TEXT NOT NULL)", 0)
            return QueryResult.Unit
        }

        override fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: app.cash.sqldelight.db.AfterVersion) =
            QueryResult.Unit
    }
}
