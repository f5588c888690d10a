/*
 * Builds the single view from the info's default view, adds it as a child part and appends the
 * view's preload to the given task.
 */
package yo.lib.gl.stage.landscape.photo

import rs.lib.mp.task.CompositeTask
import yo.lib.gl.stage.landscape.LandscapePart

/**
 * Makes the photo landscape's view once its info is loaded.
 */
class PhotoViewsController : LandscapePart("photoViews") {
    fun afterManifestPreload(preloadTask: CompositeTask) {
        val landscape = landscape as PhotoLandscape
        val info = landscape.info ?: throw IllegalStateException("Landscape info missing")
        val view = PhotoLandscapeView(landscape, info.getDefaultView())
        add(view)
        preloadTask.add(view.createPreloadTask())
    }
}
