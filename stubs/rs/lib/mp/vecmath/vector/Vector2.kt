// Stand-in for the maker's vector maths.
package rs.lib.mp.vecmath.vector

import kotlin.math.cos
import kotlin.math.sin

class Vector2(@JvmField var x: Float, @JvmField var y: Float) {
    constructor() : this(0f, 0f)
    constructor(value: Float) : this(value, value)
    constructor(v: Vector2) : this(v.x, v.y)

    /** Rotates in place by the given degrees and returns this vector. */
    fun rotate(degrees: Float): Vector2 {
        val a = Math.toRadians(degrees.toDouble())
        val nx = (x * cos(a) - y * sin(a)).toFloat()
        val ny = (x * sin(a) + y * cos(a)).toFloat()
        x = nx
        y = ny
        return this
    }
}
