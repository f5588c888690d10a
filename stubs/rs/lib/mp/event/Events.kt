// Stand-in for the maker's event framework (rs.lib.mp.event): events and a signal of listeners.
package rs.lib.mp.event

open class Event(@JvmField val type: String) {
    @JvmField
    var data: Any? = null

    companion object {
        @JvmStatic
        fun change() = "change"
    }
}

class DeltaEvent(type: String, delta: Any?) : Event(type) {
    init {
        data = delta
    }

    val delta: Any?
        get() = data
}

class EventSignal<T> {
    private val listeners = ArrayList<EventListener<T>>()
    private val onceListeners = HashSet<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun once(listener: EventListener<T>) {
        add(listener)
        onceListeners.add(listener)
    }

    fun remove(listener: EventListener<T>) {
        listeners.remove(listener)
        onceListeners.remove(listener)
    }

    fun has(listener: EventListener<T>) = listeners.contains(listener)

    fun dispatch(event: T?) {
        for (listener in ArrayList(listeners)) {
            if (!listeners.contains(listener)) continue
            if (onceListeners.remove(listener)) listeners.remove(listener)
            listener.onEvent(event)
        }
    }
}
