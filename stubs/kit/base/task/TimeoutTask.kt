// Stand-in for the maker's task framework: runs a task and fails when it has not finished in time.
package kit.base.task

import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import rs.lib.mp.time.Timer

class TimeoutTask(private val timeoutMs: Long, private val task: Task) : Task() {
    private var timer: Timer? = null

    override fun doStart() {
        val timer = Timer(timeoutMs, 1)
        this.timer = timer
        timer.onTick.add {
            if (!isFinished) {
                errorFinish(RsError("timeout", "Timeout after $timeoutMs ms, $task"))
                task.cancel()
            }
        }
        task.onFinishSignal.add {
            timer.stop()
            finishAs(task)
        }
        timer.start()
        if (!task.isStarted) task.start()
    }

    override fun doCancel() {
        timer?.stop()
        task.cancel()
    }
}
