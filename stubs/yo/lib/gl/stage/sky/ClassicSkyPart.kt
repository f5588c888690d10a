// Stand-in for the sky drawing: the sky part and its view hold a sky model and draw nothing.
package yo.lib.gl.stage.sky

import app.lib.gl.model.landscape.sky.model.SkyModel
import yo.lib.gl.stage.landscape.LandscapePart

class ClassicSkyPart : LandscapePart("sky") {
    private val skyView = SkyView()

    fun getSkyView() = skyView
}

class SkyView {
    private val model = SkyModel()

    fun getModel() = model
}
