package yo.lib.utils

import android.media.ExifInterface
import java.io.InputStream

object ExifUtils {
    /**
     * The clockwise rotation in degrees that the photo's EXIF orientation asks for; 0 when the
     * stream has none. The stream is left open.
     */
    @JvmStatic
    fun getRotation(stream: InputStream): Int {
        val orientation = try {
            ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
