// Stand-in for the maker's easing: ease in and out.
package rs.lib.mp.animator

import kotlin.math.PI
import kotlin.math.cos

class EasingInterpolator {
    fun getInterpolation(phase: Float) = ((1 - cos(phase * PI)) / 2).toFloat()
}
