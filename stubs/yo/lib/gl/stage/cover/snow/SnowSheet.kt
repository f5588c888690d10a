// Stand-in for the snow sheet drawing: it keeps what it is given and draws nothing.
package yo.lib.gl.stage.cover.snow

import kit.base.gl.texture.Texture
import rs.lib.mp.display.DisplayObject

class SnowSheet(val texture: Texture) : DisplayObject() {
    var isEnabled = false
    var isPlay = false
    var density = 0f
    var mode: String? = null
    var windSpeedMs = 0f
    val colorVector = FloatArray(3)
    var width = 0f
        private set
    var height = 0f
        private set

    override fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
