package yo.lib.model.appdata

import rs.lib.mp.task.WorkerTask
import shared.db.AppdataFileEntity
import shared.model.app.storage.database.DatabaseHolder

/**
 * Reads the app's file records from the database on a worker thread.
 */
class LoadAppdataFileEntities : WorkerTask() {
    var entities: List<AppdataFileEntity> = emptyList()
        private set

    override fun doRun() {
        entities = DatabaseHolder.get().landscapeQueries.selectAllAppdataFiles().executeAsList()
    }
}
