// Stand-in for the maker's device helpers, read from the host's display metrics.
package rs.lib.mp.device

import kit.base.AppHost

object DeviceProfile {
    @JvmStatic
    fun getDensity() = AppHost.getInstance().getContext().resources.displayMetrics.density
}

object Screen {
    @JvmStatic
    fun getDpi() = AppHost.getInstance().getContext().resources.displayMetrics.densityDpi
}
