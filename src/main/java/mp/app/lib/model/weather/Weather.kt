/*
 * A controller owns one model whose WeatherInfo holds the snow state; SnowIntensities maps the
 * names light, regular and heavy to the densities 0.3, 0.6 and 1.
 */
package mp.app.lib.model.weather

import mp.app.lib.model.weather.part.SnowInfo

/**
 * The weather that the host sets for the landscape.
 */
class WeatherController {
    private val model = WeatherModel()

    fun getModel() = model
}

class WeatherModel {
    @JvmField
    val weather = WeatherInfo()
}

class WeatherInfo {
    @JvmField
    val snow = SnowInfo()
}

object SnowIntensities {
    @JvmField
    val DENSITY_BY_INTENSITY = hashMapOf("light" to 0.3f, "regular" to 0.6f, "heavy" to 1f)
}
