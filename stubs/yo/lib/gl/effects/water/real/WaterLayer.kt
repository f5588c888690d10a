// Stand-in for the water layer drawing: it keeps what it is given and draws nothing.
package yo.lib.gl.effects.water.real

import kit.base.gl.texture.Texture
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

class WaterLayer(val view: PhotoLandscapeView) : DisplayObject() {
    private var waterMaskTexture: Texture? = null
    private var screenTextureObject: DisplayObject? = null
    var width = 0
        private set
    var height = 0
        private set

    fun setWaterMaskTexture(texture: Texture) {
        waterMaskTexture = texture
    }

    fun setScreenTextureObject(target: DisplayObject) {
        screenTextureObject = target
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}

/** Nothing to upload to a GPU: the layer is ready at once. */
class WaterLayerLoadTask(val waterLayer: WaterLayer) : Task() {
    override fun doStart() {
        done()
    }
}
