package app.landscape

/**
 * "x, y, width, height" as LandscapeMask.formatRect writes it.
 */
object MaskRectFormat {
    private const val NUMBER = """\s*(-?\d+(?:\.\d+)?)\s*"""

    @JvmStatic
    val regex = Regex("$NUMBER,$NUMBER,$NUMBER,$NUMBER")
}
