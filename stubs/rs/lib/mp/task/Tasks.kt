// Stand-in for the maker's task framework: tasks that run on another thread.
package rs.lib.mp.task

import rs.lib.mp.RsError
import rs.lib.mp.thread.ThreadController

fun interface TaskBuilder {
    fun build(): Task
}

/** Builds and runs a task on the given thread controller, then finishes on its own thread. */
class ThreadTask(private val controller: ThreadController, private val builder: TaskBuilder) : Task() {
    override fun doStart() {
        val own = threadController
        controller.post {
            val task = builder.build()
            task.onFinishSignal.add { own.post { finishAs(task) } }
            task.start()
        }
    }
}

/**
 * Runs doRun() on the one worker thread, after the worker tasks started before it, and finishes on
 * the thread that started it.
 */
abstract class WorkerTask : Task() {
    protected abstract fun doRun()

    override fun doStart() {
        val own = threadController
        worker.execute {
            val error = try {
                doRun()
                null
            } catch (e: Exception) {
                RsError("error", e.message)
            }
            own.post { if (!isFinished) if (error != null) errorFinish(error) else done() }
        }
    }

    private companion object {
        val worker: java.util.concurrent.Executor = java.util.concurrent.Executors.newSingleThreadExecutor { Thread(it, "worker").apply { isDaemon = true } }
    }
}
