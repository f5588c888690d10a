// Stand-in for the maker's thread controller: posts to an android.os Looper through a Handler.
package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import rs.lib.mp.RsRunnable

class ThreadController(val looper: Looper) {
    private val handler = Handler(looper)

    var isDisposed = false
        private set

    init {
        controllers[looper] = this
    }

    fun checkThread() {
        check(Looper.myLooper() == looper) { "Wrong thread: " + Thread.currentThread().name + ", expected " + looper.thread.name }
    }

    fun post(runnable: RsRunnable) {
        handler.post { runnable.run() }
    }

    fun postDelayed(runnable: RsRunnable, delayMs: Long) {
        handler.postDelayed({ runnable.run() }, delayMs)
    }

    fun dispose() {
        isDisposed = true
        controllers.remove(looper)
    }

    companion object {
        private val controllers = java.util.concurrent.ConcurrentHashMap<Looper, ThreadController>()

        @JvmStatic
        fun forLooper(looper: Looper): ThreadController? = controllers[looper]
    }
}
