// Stand-in for the maker's colour helpers: plain working code with only the members that are called.
package rs.lib.mp.color

object ColorUtil {
    @JvmStatic
    fun createVector() = FloatArray(3)

    @JvmStatic
    fun parseHex(s: String, defaultValue: Int): Int = s.removePrefix("#").toLongOrNull(16)?.toInt() ?: defaultValue

    @JvmStatic
    fun red(color: Int) = color shr 16 and 0xff

    @JvmStatic
    fun green(color: Int) = color shr 8 and 0xff

    @JvmStatic
    fun blue(color: Int) = color and 0xff

    @JvmStatic
    fun toRgbArray(out: FloatArray, color: Int) {
        out[0] = red(color) / 255f
        out[1] = green(color) / 255f
        out[2] = blue(color) / 255f
    }
}

/** A colour transform is r, g, b, a multipliers. */
object ColorTransformUtil {
    @JvmStatic
    fun create() = floatArrayOf(1f, 1f, 1f, 1f)

    @JvmStatic
    fun setTint(transform: FloatArray, tint: Int, alpha: Float) {
        ColorUtil.toRgbArray(transform, tint)
        transform[3] = alpha
    }

}
