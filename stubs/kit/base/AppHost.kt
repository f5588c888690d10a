// Stand-in for the host app: the Android application context that the host hands to the library.
// A host whose assets are a folder (the example, the tests) has them packed into an asset APK.
package kit.base

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AppHost @JvmOverloads constructor(context: Context, assetsDir: File? = null) {
    private val context: Context = if (assetsDir == null) context else AssetsContext(context, packAssets(context, assetsDir))

    init {
        instance = this
    }

    fun getContext() = context

    private class AssetsContext(base: Context, private val assets: AssetManager) : ContextWrapper(base) {
        override fun getAssets() = assets
    }

    companion object {
        private var instance: AppHost? = null

        @JvmStatic
        fun getInstance(): AppHost = instance ?: throw IllegalStateException("The host has not made an AppHost")

        private fun packAssets(context: Context, assetsDir: File): AssetManager {
            val apk = File(context.cacheDir, "assets.apk")
            ZipOutputStream(apk.outputStream()).use { zip ->
                assetsDir.walkTopDown().filter { it.isFile }.forEach {
                    zip.putNextEntry(ZipEntry("assets/" + it.relativeTo(assetsDir).invariantSeparatorsPath))
                    it.inputStream().use { input -> input.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            val assets = AssetManager()
            assets.addAssetPath(apk.path)
            return assets
        }
    }
}
