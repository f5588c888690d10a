// Stand-in for the sky model of the sky drawing: it keeps the layout it is given.
package app.lib.gl.model.landscape.sky.model

class SkyModel {
    var pixelDensity = 1f
    var scale = 1f
    var width = 0f
        private set
    var height = 0f
        private set
    var landHeight = 0f
    var viewportSide = 0f
    var shiftX = 0f
        private set
    var shiftY = 0f
        private set

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun setShift(x: Float, y: Float) {
        shiftX = x
        shiftY = y
    }

    fun apply() {
    }
}
