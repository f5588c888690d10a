// Stand-in for the maker's engine helpers: display size and load counters.
package engine.core

import kit.base.AppHost

object DisplayInfo {
    @JvmStatic
    fun getWidth() = AppHost.getInstance().getContext().resources.displayMetrics.widthPixels

    @JvmStatic
    fun getHeight() = AppHost.getInstance().getContext().resources.displayMetrics.heightPixels
}

object LoadStats {
    @JvmField
    var textureLoadCount = 0
}
