/*
 * Closes a possibly null Closeable, ignoring any IOException it throws.
 */
package yo.lib.utils

import java.io.Closeable
import java.io.IOException

object IoUtils {
    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
        }
    }
}
