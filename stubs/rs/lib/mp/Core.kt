// Stand-in for the maker's general framework (rs.lib.mp): a small working replacement with only
// the members that the landscape code calls.
package rs.lib.mp

import android.os.Looper
import rs.lib.mp.thread.ThreadController

fun interface RsRunnable {
    fun run()
}

object RsDebug {
    @JvmField
    var enabled = false
}

object BuildFlags {
    @JvmField
    var isDebug = false
}

class RsError @JvmOverloads constructor(val id: String, message: String?, var details: String? = null) : Exception(message)

object ThrowableUtil {
    @JvmStatic
    fun describe(e: Throwable): String = e.javaClass.name + ": " + e.message
}

class FloatRange(@JvmField val min: Float, @JvmField val max: Float)

/** Reads text resources from the class path. */
class Resources(private val loader: ClassLoader) {
    fun readText(path: String): String {
        val stream = loader.getResourceAsStream(path) ?: throw IllegalStateException("resource missing: $path")
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    companion object {
        @JvmField
        val DEFAULT = Resources(Resources::class.java.classLoader!!)
    }
}

/** The main thread controller and the controller of the calling thread. */
object Threads {
    private var main: ThreadController? = null

    @JvmStatic
    @Synchronized
    fun getMainController(): ThreadController {
        return main ?: ThreadController(Looper.getMainLooper()).also { main = it }
    }

    @JvmStatic
    fun getCurrentController(): ThreadController? {
        val looper = Looper.myLooper() ?: return null
        if (looper == Looper.getMainLooper()) return getMainController()
        return ThreadController.forLooper(looper)
    }
}

object RsLog {
    @JvmStatic
    fun log(message: String) = println(message)

    @JvmStatic
    fun info(message: String) = println(message)

    @JvmStatic
    fun warn(message: String) = System.err.println("warning: $message")

    @JvmStatic
    fun error(vararg message: String) = System.err.println("error: " + message.joinToString(", "))
}

/** Reports errors with the extra values set before them. */
class ErrorReporter {
    companion object {
        private val values = LinkedHashMap<String, Any?>()

        @JvmStatic
        @Synchronized
        fun setValue(key: String, value: Any?) {
            values[key] = value
        }

        @JvmStatic
        @Synchronized
        fun report(e: Throwable) {
            RsLog.error(ThrowableUtil.describe(e), values.toString())
            values.clear()
        }
    }
}
