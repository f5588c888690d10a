// Stand-in for the maker's framework: runs an action once on its thread controller after any
// number of invalidate() calls, or at once on validate().
package rs.lib.mp.validation

import rs.lib.mp.RsRunnable
import rs.lib.mp.thread.ThreadController

class ValidateAction(private val action: RsRunnable, private val name: String, private val controller: ThreadController) {
    private var active = false
    private var running = false
    private var invalidatedWhileRunning = false

    fun invalidate() {
        if (running) {
            invalidatedWhileRunning = true
            return
        }
        if (active) return
        active = true
        controller.post { validate() }
    }

    fun validate() {
        if (!active || running) return
        running = true
        try {
            action.run()
        } finally {
            running = false
            active = false
        }
        if (invalidatedWhileRunning) {
            invalidatedWhileRunning = false
            invalidate()
        }
    }

    fun isActive() = active

    fun cancel() {
        active = false
    }

    override fun toString() = name
}
