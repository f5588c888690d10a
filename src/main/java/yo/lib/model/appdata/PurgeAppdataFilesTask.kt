/*
 * Moves expired or unrecorded app data files out of the internal "appdata" folder into a backup
 * folder. Starting the task loads the file records asynchronously, and their arrival drives the
 * rest of the work. Every file under the folder is matched by path prefix against the records, and
 * the files to purge and the expired records are collected. A file move task then carries the
 * purge list, and its finish callback ends this task. The expired-record list is shared between
 * the matching step and the move callback.
 */
package yo.lib.model.appdata

import android.content.Context

import java.io.File

import core.host.Diagnostics
import core.host.file.storage.StorageDirs
import core.host.io.MoveFilesTask
import kit.base.AppHost

import rs.lib.mp.ErrorReporter
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.TimeUtil

import shared.db.AppdataFileEntity

class PurgeAppdataFilesTask : Task() {
    /**
     * Set by onFileEntitiesReady and read only after the move finishes; null until then, which
     * makes cleanExpiredEntities a no-op.
     */
    private var expiredEntities: ArrayList<AppdataFileEntity>? = null
    private val onMoveFiles = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val moveTask = event.task as MoveFilesTask
            val ok = moveTask.okCopyFiles
            // A failed copy ends the task without pruning the expired list, so failure and success
            // both reach done().
            if (!ok) {
                ErrorReporter.setValue("copiedFiles", moveTask.paths.contentToString())
                ErrorReporter.report(Exception("Failed to copy files"))
                done()
                return
            }
            Diagnostics.log(
                """
    PurgeAppdataFilesTask. Files moved, okCopyFiles=$ok, ok=${moveTask.isSuccess()}
    srcDir=${moveTask.srcDir}
    dstDir=${moveTask.dstDir}
    paths=${moveTask.paths.contentToString()}
    """.trimIndent()
            )
            cleanExpiredEntities()
            done()
        }

    }

    /**
     * When true, every record matched by path prefix counts as expired regardless of its
     * expiration time.
     */
    var debugPurgeAll: Boolean = false

    override fun doStart() {
        loadAppdataFileEntities()
    }

    private fun cleanExpiredEntities() {
        val now: Long = TimeUtil.now()
        val expiredEntities = this.expiredEntities ?: return
        // An explicit iterator is used so entries can be removed while walking the list.
        val it: MutableIterator<AppdataFileEntity> = expiredEntities.iterator()
        while (it.hasNext()) {
            val entity = it.next()
            val expires = TimeUtil.parseTime(entity.expirationTime)
            // Keeps only records still unexpired at this moment, comparing against a fresh now
            // rather than the scan's reference time.
            if (now > expires) {
                it.remove()
            }
        }
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                onFileEntitiesReady(task.entities)
            }
        }
        task.start()
    }

    internal fun onFileEntitiesReady(entities: List<AppdataFileEntity>) {
        val context: Context = AppHost.getInstance().getContext()
        // One reference time is taken for the whole scan, so all records are judged against the
        // same instant.
        val refTimestamp: Long = TimeUtil.now()
        val filesDir = context.filesDir
        val appdataDir = File(filesDir, "appdata")
        val allFiles = ArrayList<File>()
        deepCollectFiles(appdataDir, allFiles)
        val purgeFiles = ArrayList<String>()
        val expiredEntities = ArrayList<AppdataFileEntity>()
        Diagnostics.log("Purging AppData files...")
        val parentPath = appdataDir.path
        for (file in allFiles) {
            val path = file.path
            if (!path.startsWith(parentPath)) {
                ErrorReporter.setValue("path", path)
                ErrorReporter.setValue("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }
            // The +1 drops the separator after the appdata path, e.g.
            // ".../appdata/landscape/a/p.jpg" gives "landscape/a/p.jpg".
            val relativePath = file.path.substring(appdataDir.path.length + 1)
            var isEntityFound = false
            for (entity in entities) {
                val filePath = entity.path
                // A record matches if either path is a prefix of the other. When only the record
                // path starts with the file path, the file counts as recorded but is neither
                // purged nor logged.
                if (!relativePath.startsWith(filePath) && !filePath.startsWith(relativePath)) continue
                isEntityFound = true
                val expires = TimeUtil.parseTime(entity.expirationTime)
                val expired = refTimestamp > expires || debugPurgeAll
                if (relativePath.startsWith(filePath)) {
                    if (expired) {
                        expiredEntities.add(entity)
                        Diagnostics.log("$relativePath expired")
                        // With record "landscape/a" and file "landscape/a/p.jpg", the whole record
                        // directory is purged once. A file such as "landscape/a.zip" only shares a
                        // text prefix, so that file alone is queued.
                        if (relativePath.startsWith("$filePath/")) {
                            if (!purgeFiles.contains(filePath)) purgeFiles.add(filePath)
                        } else {
                            purgeFiles.add(relativePath)
                        }
                    } else {
                        // Converts milliseconds to fractional days, e.g. 129600000 ms left gives
                        // 1.5.
                        val remainingDays = (expires - refTimestamp) / (1000f * 60 * 60 * 24)
                        Diagnostics.log("$relativePath expires in $remainingDays days")
                    }
                }
                // Only the first matching record in list order is considered for each file.
                break
            }
            // Files with no record are reported and purged, unless their path was already queued.
            if (!isEntityFound && !purgeFiles.contains(relativePath)) {
                ErrorReporter.setValue("relativePath", relativePath)
                ErrorReporter.setValue("installVersionCode", Diagnostics.installVersionCode)
                ErrorReporter.report(Exception("file entity not found"))
                Diagnostics.log("$relativePath file missing in records")
                purgeFiles.add(relativePath)
            }
        }
        this.expiredEntities = expiredEntities
        if (purgeFiles.size == 0) {
            Diagnostics.log("No files to purge. Done.")
            done()
            return
        }
        val appFilesDir = context.filesDir
        val oldVersionAppdataDir = File(appFilesDir, "appdata")
        val backupDir = File(StorageDirs.getBackupDir(context), "appdata")
        val moveTask: Task = MoveFilesTask(oldVersionAppdataDir, backupDir, purgeFiles.toTypedArray())
        moveTask.onFinishCallback = onMoveFiles
        moveTask.start()
    }

    private fun deepCollectFiles(dir: File, files: ArrayList<File>) {
        // The filter always returns false and does its work as a side effect, recursing into
        // directories and appending plain files to the list. A directory that cannot be listed
        // adds nothing.
        dir.listFiles { _, filename ->
            filename ?: return@listFiles false
            val fileOrDir = File(dir, filename)
            if (fileOrDir.isDirectory) {
                deepCollectFiles(fileOrDir, files)
            } else {
                files.add(fileOrDir)
            }
            false // files are collected into the list, not into the listFiles() result
        }
    }

}
