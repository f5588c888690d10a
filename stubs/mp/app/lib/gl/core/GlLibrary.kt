// Stand-in for the GL library's core textures: the snow texture is a plain placeholder image,
// textures/snow.png.
package mp.app.lib.gl.core

import android.graphics.BitmapFactory
import kit.base.gl.texture.BitmapTexture
import rs.lib.android.bitmap.TextureUtil

class GlLibrary {
    private val coreTexturesRepo = CoreTexturesRepo()

    fun getCoreTexturesRepo() = coreTexturesRepo

    companion object {
        private val library by lazy { GlLibrary() }

        fun getInstance() = library
    }
}

class CoreTexturesRepo {
    private val snowTextureTask = CoreTextureTask("textures/snow.png")

    fun getSnowTextureTask() = snowTextureTask
}

class CoreTextureTask(path: String) {
    private val texture = BitmapTexture()

    init {
        texture.name = path
        val stream = CoreTextureTask::class.java.classLoader!!.getResourceAsStream(path)
        val bitmap = stream.use { BitmapFactory.decodeStream(it) }
        if (bitmap != null) texture.setRsBitmapAndResetPath(TextureUtil.createRsBitmap(bitmap, TextureUtil.defaultFormat, path))
    }

    fun getTexture() = texture
}
