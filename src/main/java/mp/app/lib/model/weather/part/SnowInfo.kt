package mp.app.lib.model.weather.part

class SnowInfo {
    var isSnowing = false
    var isSnowStorm = false

    /**
     * A key of SnowIntensities.DENSITY_BY_INTENSITY, "unknown" or null.
     */
    @JvmField
    var intensity: String? = null

    @JvmField
    var mode: String? = null
}
