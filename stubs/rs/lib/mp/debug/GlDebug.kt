// Stand-in for the maker's GL debugging: reports a pending GL error.
package rs.lib.mp.debug

import android.opengl.GLES20
import rs.lib.mp.RsLog

object GlDebug {
    @JvmStatic
    fun checkError(where: String) {
        val error = GLES20.glGetError()
        if (error != 0) RsLog.error("GL error $error at $where")
    }
}
