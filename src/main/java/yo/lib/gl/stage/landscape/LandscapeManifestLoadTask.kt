package yo.lib.gl.stage.landscape

import android.net.Uri
import app.landscape.LandscapeInfo
import app.landscape.LandscapeInfoCollection
import lib.android.net.FileDownloadTask
import mp.app.lib.model.server.LandscapeServer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import java.io.File

/**
 * Loads the manifest of a landscape, on the main thread, into the collection's info for its id,
 * registering the info when it is absent. A remote landscape first downloads its manifest into
 * the server's local folder for its short id, and that folder becomes its local path.
 */
class LandscapeManifestLoadTask(val landscapeId: String) : CompositeTask() {
    override fun doInit() {
        var localDir: File? = null
        val uri = if (LandscapeInfo.isRemoteId(landscapeId)) {
            val shortId = PhotoLandscape.parseShortId(landscapeId)
            val dir = File(LandscapeServer.getLocalDirPath(shortId))
            localDir = dir
            if (!File(dir, MANIFEST_FILE).exists()) {
                add(FileDownloadTask(LandscapeServer.getFileUrl(shortId, MANIFEST_FILE), dir))
            }
            Uri.fromFile(dir)
        } else {
            Uri.parse(landscapeId)
        }
        val diskTask = LandscapeManifestDiskLoadTask(uri)
        diskTask.onFinishCallback = Task.Callback {
            val manifest = diskTask.result
            if (diskTask.isSuccess && manifest != null) {
                val info = LandscapeInfoCollection.getInfo(landscapeId)
                    ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.addInfo(it) }
                if (localDir != null) info.localPath = localDir.path
                info.applyManifest(manifest)
            }
        }
        add(diskTask)
    }

    companion object {
        const val MANIFEST_FILE = "landscape.ywlj"
    }
}
