// Stand-in for the host's downloads: fetches a URL into a folder, under the URL's file name.
package lib.android.net

import rs.lib.mp.task.WorkerTask
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class FileDownloadTask(val uri: String, val targetDir: File) : WorkerTask() {
    val file = File(targetDir, uri.substringAfterLast('/'))

    override fun doRun() {
        val connection = URL(uri).openConnection() as HttpURLConnection
        if (connection.responseCode != 200) throw IOException("HTTP " + connection.responseCode + ", " + uri)
        targetDir.mkdirs()
        val temp = File(targetDir, file.name + ".part")
        connection.inputStream.use { input -> temp.outputStream().use { input.copyTo(it) } }
        if (!temp.renameTo(file)) throw IOException("Can't write $file")
    }
}
