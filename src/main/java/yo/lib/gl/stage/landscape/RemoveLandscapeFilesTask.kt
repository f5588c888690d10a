package yo.lib.gl.stage.landscape

import mp.app.lib.model.server.LandscapeServer
import rs.lib.mp.task.WorkerTask
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import java.io.File

/**
 * Removes the local files of a remote landscape on a worker thread.
 */
class RemoveLandscapeFilesTask(private val landscapeId: String) : WorkerTask() {
    override fun doRun() {
        val dir = File(LandscapeServer.getLocalDirPath(PhotoLandscape.parseShortId(landscapeId)))
        if (!dir.deleteRecursively()) throw java.io.IOException("Can't remove $dir")
    }
}
