// Stand-in for the maker's stream helpers.
package rs.lib.mp.io

import java.io.InputStream

object StreamUtil {
    fun readText(stream: InputStream) = stream.readBytes().toString(Charsets.UTF_8)
}
