package shared.model.assets.landscape

import app.landscape.LandscapeInfo
import kit.base.AppHost
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeManifestIo

/**
 * The landscapes bundled in the app's assets: one folder each under "landscape/", named by its
 * id and holding its landscape.ywlj. Their art is drawn by the app, so each builds a plain
 * Landscape.
 */
object NativeLandscapes {
    private const val DIR = "landscape"

    @JvmStatic
    fun getIds(): List<String> =
        AppHost.getInstance().getContext().assets.list(DIR)?.map { it.substringBefore('/') }?.distinct()?.sorted() ?: emptyList()

    @JvmStatic
    fun createInfo(dir: String, landscapeId: String): LandscapeInfo {
        val info = LandscapeInfo(landscapeId)
        val manifest = AppHost.getInstance().getContext().assets.open("$dir/$landscapeId/landscape.ywlj").use {
            LandscapeManifestIo.loadJson(it)
        }
        info.applyManifest(manifest)
        info.landscapeBuilder = { Landscape() }
        return info
    }
}
