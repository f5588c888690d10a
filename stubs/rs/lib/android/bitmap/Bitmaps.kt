// Stand-in for the maker's Android bitmap helpers: a shared bitmap released by its owners,
// rotation, and the texture formats of the GL stand-in.
package rs.lib.android.bitmap

import android.graphics.Bitmap
import android.graphics.Matrix

class RsBitmap(val bitmap: Bitmap, val format: Int, owner: String) {
    private val owners = HashSet<String>().apply { add(owner) }

    fun release(owner: String) {
        owners.remove(owner)
        if (owners.isEmpty()) bitmap.recycle()
    }
}

object TextureUtil {
    val alpha8Format = 6406
    val defaultFormat = 6408

    /** The RsBitmap keeps its own copy, so the caller may recycle the given bitmap. */
    fun createRsBitmap(bitmap: Bitmap, format: Int, owner: String) =
        RsBitmap(bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false), format, owner)
}

object BitmapUtil {
    @JvmStatic
    fun rotate(bitmap: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        val result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (result != bitmap) bitmap.recycle()
        return result
    }
}
