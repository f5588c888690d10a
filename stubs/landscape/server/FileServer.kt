// Stand-in for the landscape server: a small HTTP file server that serves a folder on 127.0.0.1.
// LandscapeServer.baseUrl is pointed at it.
package landscape.server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class FileServer(private val rootDir: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val file = File(rootDir, exchange.requestURI.path.removePrefix("/"))
            exchange.use {
                if (!file.isFile || !file.canonicalPath.startsWith(rootDir.canonicalPath)) {
                    it.sendResponseHeaders(404, -1)
                } else {
                    it.sendResponseHeaders(200, file.length())
                    file.inputStream().use { input -> input.copyTo(it.responseBody) }
                }
            }
        }
    }

    /** Starts serving and returns the server's base URL. */
    fun start(): String {
        server.start()
        return "http://127.0.0.1:" + server.address.port
    }

    fun stop() = server.stop(0)
}
