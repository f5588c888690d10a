/*
 * Holds the state of one landscape, identified by its id, and is bound to the thread of its
 * ThreadedObject, which checks most accessors. Each property setter that sees a real change calls
 * notifyChanged, which lazily creates a LandscapeDelta and re-arms validateAction, so several
 * changes are sent together as one DeltaEvent on changeEvent. applyManifest seals a manifest and
 * matches each manifest view to a LandscapeViewInfo by source id. A copy on another thread starts
 * LoadTask, which snapshots the main-thread info from LandscapeInfoCollection and then keeps
 * following its change events. OrientationInfo saves and restores a per-orientation ViewTransform
 * as JSON.
 */
package app.landscape

import app.system.SystemLandscapes
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsDebug
import rs.lib.mp.RsRunnable
import rs.lib.mp.Threads
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadedObject
import rs.lib.mp.time.TimeUtil
import rs.lib.mp.validation.ValidateAction

class LandscapeInfo(
    val landscapeId: String,
) : ThreadedObject() {

    /**
     * Backing field for localPath; reads and writes must happen on the owning thread, and writes
     * also require the object not to be disposed.
     */
    private var _localPath: String? = null
        get() {
            checkThread()
            return field
        }
        set(value) {
            checkThread()
            assertNotDisposed()
            // These checks run only when RsDebug.enabled is set, so in other builds a
            // schema-prefixed path is stored unchanged.
            if (RsDebug.enabled) {
                if (value != null && value.startsWith("file://")) {
                    throw IllegalArgumentException("path must NOT contain schema")
                }
                if (landscapeId.startsWith("content://")) {
                    throw IllegalArgumentException("Document landscapes do NOT have local path")
                }
            }
            field = value
        }

    var localPath: String?
        get() = _localPath
        set(value) {
            _localPath = value
        }

    /**
     * Receives one DeltaEvent per batch of changes, never one per setter call.
     */
    @JvmField
    val changeEvent: EventSignal<Event> = EventSignal()

    /**
     * The list is ordered, and getDefaultView relies on index 0. applyManifest appends views and
     * copyFrom rebuilds or updates them.
     */
    val views: ArrayList<LandscapeViewInfo> = ArrayList()

    /**
     * Like the other flag setters below, assigning the same value returns early, so no empty delta
     * is created. These setters have no thread check of their own, but notifyChanged performs it.
     */
    var notified = true
        set(isNotified) {
            if (field == isNotified) return
            field = isNotified
            notifyChanged()
        }

    var isNew = false
        set(isNew) {
            if (field == isNew) return
            field = isNew
            notifyChanged()
        }

    var isRedownloadPending = false
        set(isRedownloadPending) {
            if (field == isRedownloadPending) return
            field = isRedownloadPending
            notifyChanged()
        }

    var isReloadPending = false
        set(isReloadPending) {
            if (field == isReloadPending) return
            field = isReloadPending
            notifyChanged()
        }

    var filesExpirationGmt: Long = 0
        set(filesExpirationGmt) {
            checkThread()
            assertNotDisposed()
            if (field == filesExpirationGmt) return
            field = filesExpirationGmt
            notifyChanged()
        }

    var timestamp: Long = 0
        set(timestamp) {
            checkThread()
            assertNotDisposed()
            if (field == timestamp) return
            field = timestamp
            notifyChanged()
        }

    var trialTimestamp: Long = 0
        set(trialTimestamp) {
            checkThread()
            assertNotDisposed()
            if (field == trialTimestamp) return
            field = trialTimestamp
            notifyChanged()
        }

    var trialDaysCounter = 0
        set(trialDaysCounter) {
            checkThread()
            assertNotDisposed()
            if (field == trialDaysCounter) return
            field = trialDaysCounter
            notifyChanged()
        }

    var likeStatus: LikeStatus = LikeStatus.DEFAULT
        set(likeStatus) {
            checkThread()
            assertNotDisposed()
            if (field == likeStatus) return
            field = likeStatus
            notifyChanged()
        }

    /**
     * Set only by LoadTask, on the main thread. It is the info this copy mirrors, and
     * scheduleListenerUpdate checks isInitialized before using it.
     */
    lateinit var mainInfo: LandscapeInfo
        private set

    /**
     * Reading manifest before applyManifest throws UninitializedPropertyAccessException, so
     * callers check manifestLoaded first.
     */
    private lateinit var _manifest: LandscapeManifest

    val manifest: LandscapeManifest
        get() = _manifest

    var serverInfo: PhotoStats? = null

    /**
     * If not true, manifest is not loaded yet.
     */
    @JvmField
    var manifestLoaded = false

    /**
     * Factory for the display object. It is copied by reference in copyFrom, so copies share the
     * same lambda.
     */
    var landscapeBuilder: (() -> DisplayObject)? = null
        get() {
            checkThread()
            return field
        }
        set(landscapeBuilder) {
            checkThread()
            assertNotDisposed()
            field = landscapeBuilder
        }

    var serverVersionCheckTimestamp: Long = 0

    /**
     * The pending batch of changes, or null when nothing is waiting to be dispatched.
     */
    private var delta: LandscapeDelta? = null

    private var portraitInfo = OrientationInfo()

    private var landscapeInfo = OrientationInfo()

    /**
     * Changes are batched. requireDelta() creates one LandscapeDelta and re-arms
     * validateAction, and this runner later dispatches that delta in a single change event.
     * Clearing delta first means any change made afterwards starts a new delta instead of
     * editing one that was already sent.
     */
    private val validator = object : RsRunnable {
        override fun run() {
            checkThread()
            val sent = delta ?: return
            delta = null
            changeEvent.dispatch(DeltaEvent(Event.change(), sent))
        }
    }

    /**
     * Runs validator after invalidate() has been called, on this object's thread controller.
     */
    private val validateAction = ValidateAction(validator, "Landscape.validate()", getThreadController())
    /**
     * Lazy, so a single LoadTask instance is reused and is created only if startLoadTask is
     * called.
     */
    private val loadTask by lazy {
        LoadTask()
    }
    private val infoChangeListener = InfoChangeListener()

    init {
        if (landscapeId.startsWith("file://")) {
            localPath = landscapeId.replace("file://", "")
        }
        if (landscapeId.startsWith("assets://")) {
            localPath = landscapeId.replace("assets://", "")
        }
    }

    // orientation 1 is portrait, 2 is landscape
    fun getInfoForOrientation(orientation: Int): OrientationInfo {
        // Returns the live stored object, not a copy, and throws for any value other than 1 or 2.
        checkThread()
        when (orientation) {
            1 -> return portraitInfo
            2 -> return landscapeInfo
        }
        throw IllegalArgumentException("orientation=$orientation")
    }

    /**
     * Repeated calls within one batch return the same delta. Every call re-arms validateAction, so
     * the delta is dispatched later even when it already existed.
     */
    fun requireDelta(): LandscapeDelta {
        checkThread()
        if (delta == null) {
            delta = LandscapeDelta(this)
        }
        validateAction.invalidate()
        return delta!!
    }

    /**
     * Marks the current or a new delta as enabled; all change-reporting setters go through here.
     */
    fun notifyChanged() {
        checkThread()
        assertNotDisposed()
        requireDelta().setEnabled(true)
    }

    val isContentUri: Boolean
        get() = LandscapeIds.isContentId(landscapeId)

    val isLiked: Boolean
        get() = likeStatus == LikeStatus.LIKED

    val isInternalLandscape: Boolean
        get() = LandscapeIds.isSystemId(landscapeId)

    /**
     * True only for two fixed landscape ids, compared exactly.
     */
    val isPremium: Boolean
        get() = this.landscapeId == "com.yowindow.station" || this.landscapeId == "com.yowindow.ocean"

    /**
     * View transform saved separately for each orientation; it may be null when nothing is stored.
     */
    class OrientationInfo {
        @JvmField
        var transform: ViewTransform? = null

        /**
         * Updates this side from ob without sharing ob's transform object.
         */
        fun mergeFrom(ob: OrientationInfo) {
            val current = transform
            val source = ob.transform
            if (current == null) {
                // The source keeps its own object. When this side already has a transform it is
                // updated in place with copyFrom, and a null source clears it.
                transform = source?.let { ViewTransform(it) }
            } else {
                if (source != null) {
                    current.copyFrom(source)
                } else {
                    transform = null
                }
            }
        }

        /**
         * Produces {"scale":s,"pan":{"x":x,"y":y}}, or null when there is no transform.
         */
        fun toJson(): String? {
            val map = LinkedHashMap<String, JsonElement>()
            val b = transform
            if (b == null) return null
            JsonUtil.setFloat(map, "scale", b.scale)
            val panMap = LinkedHashMap<String, JsonElement>()
            JsonUtil.setNumber(panMap, "x", b.pan.x)
            JsonUtil.setNumber(panMap, "y", b.pan.y)
            JsonUtil.setObject(map, "pan", JsonObject(panMap))
            return JsonUtil.stringify(JsonObject(map))
        }

        companion object OrientationInfoParser {
            fun parse(s: String?): OrientationInfo? {
                // Null or empty text gives null, as does text that JsonUtil.parse cannot turn into
                // an element.
                if (s == null || s == "") return null
                val element = JsonUtil.parse(s) ?: return null
                val info = OrientationInfo()
                val transform = ViewTransform()
                // Valid JSON that is not an object yields an info whose transform stays null.
                if (element !is JsonObject) return info
                info.transform = transform
                // Missing keys fall back to defaults: {"scale":2} gives scale 2, while pan is only
                // set when a "pan" object is present, with x and y defaulting to 0.
                transform.scale = JsonUtil.getFloat(element, "scale", 1f)
                val pan = JsonUtil.getObject(element, "pan")
                if (pan != null) {
                    transform.pan.x = JsonUtil.getFloat(pan, "x", 0f)
                    transform.pan.y = JsonUtil.getFloat(pan, "y", 0f)
                }
                return info
            }
        }
    }

    /**
     * Returns early when already liked; otherwise the likeStatus setter records the change in the
     * current delta.
     */
    fun like() {
        checkThread()
        if (likeStatus == LikeStatus.LIKED) return
        likeStatus = LikeStatus.LIKED
        notifyChanged()
    }

    fun dislike() {
        checkThread()
        if (likeStatus == LikeStatus.DISLIKED) return
        likeStatus = LikeStatus.DISLIKED
        notifyChanged()
    }

    /**
     * Copies ob's state into this object. Because each setter fires only on a real change, the
     * result is one batched delta holding just the differences.
     */
    fun copyFrom(ob: LandscapeInfo) {
        checkThread()
        // Done first so the views that exist for the manifest are created before their state is
        // copied below.
        if (ob.manifestLoaded) {
            applyManifest(ob.manifest)
        }
        this.serverInfo = ob.serverInfo
        // When the counts differ the list is rebuilt with view.copy(this), so the new views belong
        // to this info. When they are equal, views are updated in place by position, e.g. views[2]
        // takes its state from ob.views[2].
        if (views.size != ob.views.size) {
            views.clear()
            for (view in ob.views) {
                views.add(view.copy(this))
            }
        } else {
            var i = 0
            for (view in ob.views) {
                views[i].copyFrom(view)
                i++
            }
        }
        landscapeBuilder = ob.landscapeBuilder
        manifestLoaded = ob.manifestLoaded
        isNew = ob.isNew
        notified = ob.notified
        isRedownloadPending = ob.isRedownloadPending
        isReloadPending = ob.isReloadPending
        filesExpirationGmt = ob.filesExpirationGmt
        timestamp = ob.timestamp
        trialTimestamp = ob.trialTimestamp
        trialDaysCounter = ob.trialDaysCounter
        likeStatus = ob.likeStatus
        serverVersionCheckTimestamp = ob.serverVersionCheckTimestamp
        // A null path in ob never clears a path this object already has.
        if (ob.localPath != null) {
            localPath = ob.localPath
        }
        // Merged rather than assigned, so this object keeps its own OrientationInfo instances.
        portraitInfo.mergeFrom(ob.portraitInfo)
        landscapeInfo.mergeFrom(ob.landscapeInfo)
    }

    /**
     * A new info with the same id; the init block sets localPath for local ids before copyFrom
     * runs.
     */
    fun copy(): LandscapeInfo {
        checkThread()
        val result = LandscapeInfo(landscapeId)
        result.copyFrom(this)
        return result
    }

    override fun disposeViews() {
        for (view in views) {
            view.dispose()
        }
    }

    /**
     * Calls validate() on the action that is bound to validator.
     */
    fun stopValidation() {
        checkThread()
        validateAction.validate()
    }

    /**
     * The same manifest object is stored and sealed. It is sealed only if it is not sealed
     * already.
     */
    fun applyManifest(value: LandscapeManifest) {
        checkThread()
        _manifest = value
        if (!value.isSealed()) {
            value.seal()
        }
        manifestLoaded = true

        // update views
        val manifestViews = value.getViews()
        // Each manifest view is matched by source id to an existing view, or a new view is
        // appended, so applying the same manifest twice adds no duplicates.
        for (i in manifestViews.indices) {
            val manifestView = manifestViews[i]
            val sourceId = manifestView.getSourceId()
            var view = findView(sourceId)
            if (view == null) {
                view = LandscapeViewInfo(this)
                view.setId(sourceId)
                views.add(view)
            }
            view.setManifest(manifestView)
        }
        // update main view
        checkNotNull(findView(null)).setManifest(value.getMainView())
        // Before this, the view whose id is null gets the manifest's main view, and checkNotNull
        // throws if there is no such view. The delta is then marked locked.
        requireDelta().setLocked(true)
    }

    /**
     * Replaces the stored object by reference; only orientations 1 and 2 are accepted.
     */
    fun setInfoForOrientation(orientation: Int, info: OrientationInfo) {
        checkThread()
        when (orientation) {
            1 -> portraitInfo = info
            2 -> landscapeInfo = info
            else -> {
                throw IllegalArgumentException("orientation=$orientation")
            }
        }
    }

    /**
     * Must not be called on a main-thread instance, because the task copies from the main-thread
     * info. It returns the same lazily created task every time.
     */
    fun startLoadTask(): Task {
        check(getThreadController() != Threads.getMainController())
        loadTask.start()
        return loadTask
    }

    /**
     * Stops following changes of the main info, on the main thread.
     */
    fun scheduleListenerUpdate() {
        // Posted so that removal from mainInfo's changeEvent happens on the main thread, where
        // LoadTask added the listener.
        Threads.getMainController().post {
            if (::mainInfo.isInitialized) {
                mainInfo.changeEvent.remove(infoChangeListener)
            }
        }
    }

    /**
     * Returns the first view whose id equals sourceId; a null sourceId finds the main view.
     */
    fun findView(sourceId: String?): LandscapeViewInfo? {
        for (view in views) {
            if (view.getId() == sourceId) return view
        }
        return null
    }

    /**
     * Throws IndexOutOfBoundsException when views is empty.
     */
    fun getDefaultView(): LandscapeViewInfo {
        checkThread()
        return views[0]
    }

    override fun toString(): String {
        //noinspection HardCodedStringLiteral
        var result = """
                    |id=$landscapeId
                    |localPath=$localPath
                    |isNew=$isNew
                    |isNotified=$notified
                    |isRedownloadPending=$isRedownloadPending
                    |isReloadPending=$isReloadPending
                    |isPremium=${this.isPremium}
                    |isLiked=$isLiked
                    |filesExpirationGmt=${TimeUtil.format(this.filesExpirationGmt)}
                    |timestamp=${TimeUtil.format(this.timestamp)}
                    |serverVersionCheckTimestamp=${TimeUtil.format(this.serverVersionCheckTimestamp)}
                    |trialTimestamp=${
            TimeUtil.format(
                this.trialTimestamp
            )
        }
                    |trialDaysCounter=$trialDaysCounter
                    |likeStatus=$likeStatus
                    |landscapeBuilder=$landscapeBuilder
                    """.trimMargin()

        // Optional sections are appended only when present, followed by every view in list order.
        if (this.manifestLoaded) {
            result += "\nmanifest...\n$manifest"
        }
        if (serverInfo != null) {
            result += "\nserverInfo...\n$serverInfo"
        }
        if (portraitInfo.transform != null) {
            result += "\nportraitInfo...\n${portraitInfo.toJson()}"
        }
        if (landscapeInfo.transform != null) {
            result += "\nlandscapeInfo...\n${landscapeInfo.toJson()}"
        }
        views.forEachIndexed { index, view ->
            result += "\nview$index\n$view"
        }
        return result
    }

    inner class LoadTask : Task() {
        override fun doStart() {
            Threads.getMainController().post {
                // Runs on the main thread. checkNotNull throws if the collection has no info for
                // this id.
                mainInfo = checkNotNull(LandscapeInfoCollection.getInfo(landscapeId))

                // The snapshot is taken on the main thread and disposed there before being handed
                // to this object's thread for copyFrom.
                val info = mainInfo.copy()
                info.dispose()
                // done() is called only after the state has been copied, so a finished task means
                // the copy is filled.
                threadController.post {
                    copyFrom(info)
                    done()
                }

                // From now on, every later change to the main info reaches this copy through
                // InfoChangeListener.
                mainInfo.changeEvent.add(infoChangeListener)
            }
        }
    }

    inner class InfoChangeListener : EventListener<Event> {
        /**
         * Each event from the main info triggers a full snapshot copy, which is then applied on
         * this object's own thread.
         */
        override fun onEvent(event: Event) {
            val info = mainInfo.copy()
            info.dispose()

            getThreadController().post {
                copyFrom(info)
            }
        }
    }

    /**
     * value is the stored integer form: 0, 1 or -1.
     */
    enum class LikeStatus(val value: Int) {
        DEFAULT(0), LIKED(1), DISLIKED(-1);

        companion object LikeStatusLookup {
            /**
             * Linear search over the three constants; any other integer throws
             * IllegalStateException.
             */
            fun fromValue(value: Int): LikeStatus {
                for (e in values()) {
                    if (e.value == value) return e
                }
                throw IllegalStateException("Required value was null.")
            }
        }
    }

    /**
     * Helpers that classify landscape ids by their prefix.
     */
    companion object LandscapeIds {
        @JvmStatic
        fun toFileUrl(absolutePath: String): String {
            return "file://$absolutePath"
        }

        @JvmStatic
        fun isLocalId(landscapeId: String): Boolean {
            return landscapeId.startsWith("file://") || landscapeId.startsWith("assets://")
        }

        fun isSystemId(landscapeId: String): Boolean {
            return SystemLandscapes.isSystemLandscape(landscapeId)
        }

        @JvmStatic
        fun isAssetsId(landscapeId: String): Boolean {
            return landscapeId.startsWith("assets://")
        }

        @JvmStatic
        fun isContentId(landscapeId: String): Boolean {
            return landscapeId.startsWith("content://")
        }

        @JvmStatic
        fun isRemoteId(landscapeId: String): Boolean {
            // Matches the scheme prefix without "//", e.g. "https:x" counts as remote.
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        /**
         * Strips a leading "file://" or "assets://" prefix.
         */
        @JvmStatic
        fun stripScheme(s: String?): String? {
            if (s == null) return null
            var result = s
            if (result.indexOf("file://") == 0) {
                result = result.substring(7)
            }
            if (result.indexOf("assets://") == 0) {
                result = result.substring(9)
            }
            return result
        }
    }
}
