/*
 * Keeps one LandscapeInfo per landscape id and turns their change events into batched change
 * notifications. Each added info gets the shared delta listener. Once initialize() has run, the
 * info's deltas go into the change log, and the first entry of a batch invalidates the validator.
 * When the validator runs on the main controller, dispatchChanges stops validation on every info,
 * detaches the log and sends it through changeEvent, so the next change starts a new batch. Most
 * calls must happen on the main thread.
 */
package app.landscape

import rs.lib.mp.RsDebug
import rs.lib.mp.RsLog
import rs.lib.mp.Threads
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.EventListener
import rs.lib.mp.validation.ValidateAction

object LandscapeInfoCollection {
    private var initialized = false
    private var iterating = false
    val changeEvent = EventSignal<Event>()
    /**
     * Null between batches; the changeLog getter creates it on demand.
     */
    private var changeLogField: DeltaMap? = null

    // Deferred dispatch of the collected changes
    private val validator = ValidateAction({
        dispatchChanges()
    }, "LandscapeInfoCollection.validate()", Threads.getMainController())

    private val infos = HashMap<String, LandscapeInfo>()

    /**
     * Shared by every registered info. It expects a DeltaEvent whose delta is a LandscapeDelta, so
     * any other event fails the casts. Deltas arriving before initialize() are dropped.
     */
    private val deltaListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val delta = (e as DeltaEvent).delta as LandscapeDelta
            val landscapeId = delta.info.landscapeId
            if (isInitialized) {
                checkThread()
                changeLog.add(landscapeId, delta)
            }
        }
    }

    /**
     * Changes collected until the next dispatch, creating it schedules validation.
     */
    val changeLog: DeltaMap
        get() {
            checkThread()
            var result = changeLogField
            if (result == null) {
                result = DeltaMap()
                validator.invalidate()
                changeLogField = result
            }
            return result
        }

    @JvmStatic
    fun validate() {
        checkThread()
        validator.validate()
    }

    private fun validateInfos() {
        checkThread()
        for (id in infos.keys) {
            val info = infos[id] ?: error("Required value was null.")
            info.stopValidation()
        }
        iterating = false
    }

    private fun checkThread() {
        Threads.getMainController().checkThread()
    }

    @JvmStatic
    fun getInfo(landscapeId: String): LandscapeInfo? {
        return infos[landscapeId]
    }

    @JvmStatic
    fun addInfo(info: LandscapeInfo?) {
        // Before initialize() no thread check is made, so infos can be registered during setup
        // from any thread.
        if (initialized) {
            checkThread()
        }
        // A null info is only logged; an empty id or "#temp" then fails check with
        // IllegalStateException.
        if (info == null) {
            RsLog.error("LandscapeInfoCollection.put(), info missing")
            return
        }
        val landscapeId = info.landscapeId
        check(landscapeId != "") { "landscapeId can't be null" }
        check(landscapeId != "#temp")
        // Duplicate ids are rejected only when RsDebug is enabled.
        if (RsDebug.enabled) {
            if (infos.containsKey(landscapeId)) {
                throw RuntimeException("Info collection already has item for $landscapeId")
            }
        }
        if (iterating) {
            throw IllegalStateException("Info map iterating")
        }
        infos[landscapeId] = info
        info.changeEvent.add(deltaListener)
        // After initialize() the new info is itself recorded as a delta, so listeners learn of it
        // in the next dispatch.
        if (initialized) {
            changeLog.add(landscapeId, LandscapeDelta(info))
        }
    }

    @JvmStatic
    fun removeInfo(landscapeId: String) {
        checkThread()
        if (iterating) {
            throw IllegalStateException("Info map iterating")
        }
        // An unknown id throws IllegalStateException. No delta is recorded for a removal.
        val info = infos.remove(landscapeId) ?: error("Required value was null.")
        info.changeEvent.remove(deltaListener)
    }

    private fun dispatchChanges() {
        checkThread()
        if (!validator.isActive()) return
        // Each info's pending change joins the change log before the collected changes are sent.
        validateInfos()
        // If nothing changed since the last dispatch, no event is sent. Clearing the field before
        // dispatching means changes made by listeners go into a fresh log and schedule another
        // validation.
        val ourChangeLog = changeLogField ?: return
        changeLogField = null
        changeEvent.dispatch(DeltaEvent(Event.change(), ourChangeLog))
    }


    fun hasInfo(landscapeId: String?): Boolean {
        checkThread()
        if (landscapeId == null) {
            throw RuntimeException("landscapeId can't be null")
        }
        return infos.containsKey(landscapeId)
    }

    /**
     * A second call throws. Any earlier log is discarded, so only changes from this point on are
     * batched.
     */
    fun initialize() {
        if (initialized) {
            throw IllegalStateException("already initialized")
        }
        initialized = true
        changeLogField = null
    }

    val isInitialized: Boolean
        get() {
            return initialized
        }
}
