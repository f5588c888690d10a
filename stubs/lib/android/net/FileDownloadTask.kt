// Stand-in for the host's downloads: fetches a URL into a folder, under the URL's file name.
package lib.android.net

import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class FileDownloadTask(val uri: String, val targetDir: File) : Task() {
    val file = File(targetDir, uri.substringAfterLast('/'))

    override fun doStart() {
        val own = threadController
        Thread {
            val error = try {
                val connection = URL(uri).openConnection() as HttpURLConnection
                if (connection.responseCode != 200) throw java.io.IOException("HTTP " + connection.responseCode + ", " + uri)
                targetDir.mkdirs()
                val temp = File(targetDir, file.name + ".part")
                connection.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
                if (!temp.renameTo(file)) throw java.io.IOException("Can't write $file")
                null
            } catch (e: Exception) {
                RsError("error", e.message)
            }
            own.post { if (!isFinished) if (error != null) errorFinish(error) else done() }
        }.start()
    }
}
