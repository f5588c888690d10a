/*
 * Loads a view's photo and optional maps in parallel, each as its own task, and a remote
 * landscape's missing file is first downloaded within a composite task. Each finish removes its
 * task from running. A failed photo fails the whole load and cancels the rest; a failed optional
 * map is skipped. When running empties, scale is derived from the photo and done is called.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap
import app.landscape.LandscapeInfo
import kit.base.gl.texture.BitmapTexture
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import java.io.File

/**
 * Loads the photo of a view and the maps that its manifest names: the mask when it wants sky,
 * the depth map, the parallax map and the water mask. A remote landscape downloads each missing
 * file first. Only the photo is required; a map that can't be loaded is left out.
 */
class PhotoLoadTask(private val view: PhotoLandscapeView) : Task() {
    /**
     * Set when the required photo loads; it is non-null whenever this task succeeds.
     */
    var texture: BitmapTexture? = null
        private set
    var maskBitmap8: Bitmap? = null
        private set
    var depthTexture: BitmapTexture? = null
        private set
    var parallaxTexture: BitmapTexture? = null
        private set
    var waterMaskTexture: BitmapTexture? = null
        private set

    /**
     * Photo pixels per manifest unit.
     */
    var scale = 1f
        private set
    /**
     * Tasks started but not yet finished. It becomes empty only after every load has reported.
     */
    private val running = ArrayList<Task>()

    override fun doStart() {
        val manifest = view.info.manifest
        load(PHOTO_FILE, true) { texture = it }
        if (manifest.isWantSky) load(MASK_FILE, false) { maskBitmap8 = it.bitmap }
        if (manifest.depthMap != null) load(DEPTH_FILE, false) { depthTexture = it }
        if (manifest.parallaxMap != null) load(PARALLAX_FILE, false) { parallaxTexture = it }
        if (manifest.water != null) load(WATER_MASK_FILE, false) { waterMaskTexture = it }
        // Every load is registered in running before any starts, so an early finisher can't empty
        // the list too soon. The copy allows a synchronously finishing task to remove itself
        // during the loop.
        for (task in ArrayList(running)) task.start()
    }

    private fun load(fileName: String, required: Boolean, onLoad: (BitmapTexture) -> Unit) {
        val info = view.landscape.info ?: throw IllegalStateException("Landscape info missing")
        val texture = BitmapTexture()
        val loadTask = LandscapeGrayscaleTextureLoadTask(texture, info, fileName)
        // A download comes first only for a remote id whose file is absent from the local path;
        // otherwise the texture loads directly.
        val task = if (LandscapeInfo.isRemoteId(info.landscapeId) && !File(info.localPath, fileName).exists()) {
            CompositeTask().apply {
                add(view.createFileDownloadTask(fileName))
                add(loadTask)
            }
        } else loadTask
        running.add(task)
        task.onFinishSignal.add {
            running.remove(task)
            // Late finishes are ignored once this task has failed or been cancelled.
            if (isFinished) return@add
            if (task.isSuccess) {
                onLoad(texture)
            } else if (required) {
                // Without an error from the failed task, a generic error naming the file is used;
                // then the other loads are cancelled.
                errorFinish(task.error ?: RsError("error", "Can't load $fileName"))
                doCancel()
                return@add
            }
            if (running.isEmpty()) {
                val width = view.info.manifest.width
                val photo = this.texture ?: return@add
                // For example, a 2000-pixel-wide photo and a manifest width of 1000 give a scale
                // of 2. A width of 0 or less keeps 1.
                if (width > 0) scale = photo.width / width.toFloat()
                done()
            }
        }
    }

    override fun doCancel() {
        for (task in ArrayList(running)) task.cancel()
    }

    companion object {
        const val PHOTO_FILE = "photo.png"
        const val MASK_FILE = "mask.png"
        const val DEPTH_FILE = "depth.png"
        const val PARALLAX_FILE = "parallax.png"
        const val WATER_MASK_FILE = "water_mask.png"
    }
}
