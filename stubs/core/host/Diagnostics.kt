// Stand-in for the host's diagnostics: a log and counters.
package core.host

import rs.lib.mp.RsLog

object Diagnostics {
    @JvmField
    var runningThreadCount = 0L

    @JvmField
    var totalThreadCount = 0L

    @JvmField
    var installVersionCode = 0

    @JvmStatic
    fun log(message: String) = RsLog.log(message)

    @JvmStatic
    fun log(tag: String, format: String, vararg args: Any?) = logf(tag, format, *args)

    @JvmStatic
    fun logf(tag: String, format: String, vararg args: Any?) = RsLog.log(tag + ": " + String.format(format, *args))
}
