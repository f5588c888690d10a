// Stand-in for the maker's geometry (rs.lib.mp.geom): points, sizes and rectangles.
package rs.lib.mp.geom

data class Point @JvmOverloads constructor(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f) {
    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun copyFrom(p: Point) = set(p.x, p.y)
}

/** An unknown size is NaN. */
data class Size @JvmOverloads constructor(@JvmField var width: Float = Float.NaN, @JvmField var height: Float = Float.NaN) {
    fun copyFrom(s: Size) {
        width = s.width
        height = s.height
    }
}

data class Rectangle @JvmOverloads constructor(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    fun copyFrom(r: Rectangle) {
        x = r.x
        y = r.y
        width = r.width
        height = r.height
    }
}
