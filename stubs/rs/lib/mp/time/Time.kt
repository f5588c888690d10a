// Stand-in for the maker's time helpers: a clock, a timer on the thread controller's looper and
// the ticker that frames advance.
package rs.lib.mp.time

import android.os.SystemClock
import rs.lib.mp.Threads
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import java.time.Instant

object TimeUtil {
    /** Long.MIN_VALUE stands for an unknown time. */
    const val NaN = Long.MIN_VALUE

    @JvmStatic
    fun now() = System.currentTimeMillis()

    @JvmStatic
    fun isNaN(time: Long) = time == NaN

    @JvmStatic
    fun format(time: Long) = if (isNaN(time)) "?" else Instant.ofEpochMilli(time).toString()

    /** An ISO-8601 instant; anything else is an unknown time. */
    @JvmStatic
    fun parseTime(text: String?): Long = try {
        Instant.parse(text).toEpochMilli()
    } catch (e: Exception) {
        NaN
    }
}

/** Ticks every delay ms on the looper of the thread that started it; repeatCount 0 repeats forever. */
class Timer @JvmOverloads constructor(private var delay: Long, private val repeatCount: Int = 0) {
    @JvmField
    val onTick = EventSignal<Event>()
    private var controller = Threads.getCurrentController() ?: Threads.getMainController()
    private var generation = 0
    private var count = 0
    private var lastTickTime = 0L
    private var deltaMs = 0L
    private var isRunning = false

    fun getDeltaMs() = deltaMs

    fun setDelay(delay: Long) {
        this.delay = delay
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        lastTickTime = SystemClock.uptimeMillis()
        schedule()
    }

    private fun schedule() {
        val g = ++generation
        controller.postDelayed({ if (g == generation) tick() }, delay)
    }

    private fun tick() {
        val time = SystemClock.uptimeMillis()
        deltaMs = time - lastTickTime
        lastTickTime = time
        count++
        if (repeatCount != 0 && count >= repeatCount) stop() else schedule()
        onTick.dispatch(Event("tick"))
    }

    fun stop() {
        isRunning = false
        generation++
    }

    fun reset() {
        stop()
        count = 0
    }
}

/** Frames advance the ticker by their duration. */
class Ticker {
    @JvmField
    var deltaMs = 0L

    @JvmField
    val onTick = EventSignal<Event>()

    fun tick(deltaMs: Long) {
        this.deltaMs = deltaMs
        onTick.dispatch(Event("tick"))
    }
}
