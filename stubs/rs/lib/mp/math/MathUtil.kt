// Stand-in for the maker's maths helpers.
package rs.lib.mp.math

object MathUtil {
    @JvmStatic
    fun toRadians(degrees: Double) = Math.toRadians(degrees)

    @JvmStatic
    fun toDegrees(radians: Double) = Math.toDegrees(radians)

    /** The largest power of two not above n, at least 1. */
    @JvmStatic
    fun toPowerOfTwo(n: Int) = if (n < 1) 1 else Integer.highestOneBit(n)
}
