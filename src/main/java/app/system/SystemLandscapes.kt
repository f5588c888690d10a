package app.system

/**
 * System landscapes are the app's own, named by a class id: not a path and not a URL.
 */
object SystemLandscapes {
    @JvmStatic
    fun isSystemLandscape(landscapeId: String) = !landscapeId.contains('/') && !landscapeId.contains(':')
}
