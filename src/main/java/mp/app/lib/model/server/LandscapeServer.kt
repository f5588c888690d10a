package mp.app.lib.model.server

import kit.base.AppHost
import java.io.File

/**
 * Where remote landscapes live: a landscape "$baseUrl/l/$shortId" has its files under that URL
 * and keeps their copies in a local folder for the short id.
 */
object LandscapeServer {
    /**
     * The server, from the system property "landscape.server.url".
     */
    @JvmStatic
    var baseUrl: String = System.getProperty("landscape.server.url", "http://127.0.0.1:8080")

    @JvmStatic
    fun getFileUrl(shortId: String, fileName: String) = "$baseUrl/l/$shortId/$fileName"

    @JvmStatic
    fun getLocalDirPath(shortId: String): String = File(AppHost.getInstance().getContext().filesDir, "landscape/$shortId").path
}
