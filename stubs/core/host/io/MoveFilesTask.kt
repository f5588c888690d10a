// Stand-in for the host's file I/O: moves files, given by relative paths, from one folder to
// another on a worker thread.
package core.host.io

import rs.lib.mp.task.WorkerTask
import java.io.File

class MoveFilesTask(val srcDir: File, val dstDir: File, val paths: Array<String>) : WorkerTask() {
    var okCopyFiles = false
        private set

    override fun doRun() {
        var ok = true
        for (path in paths) {
            val src = File(srcDir, path)
            val dst = File(dstDir, path)
            ok = ok && try {
                src.copyRecursively(dst, overwrite = true) && src.deleteRecursively()
            } catch (e: java.io.IOException) {
                false
            }
        }
        okCopyFiles = ok
    }
}
