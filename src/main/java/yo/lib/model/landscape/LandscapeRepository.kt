/*
 * Keeps the landscape info collection and its database table in step. readFromDatabase registers
 * the native landscapes first and then overlays the stored records on them, creating infos for ids
 * not yet known. After startModelListening, each collection change event is narrowed to the ids
 * with a changed delta. Those infos are copied into flat parcels, and the parcels are written in
 * one transaction on a worker task. removeLandscape deletes a single row directly.
 */
package yo.lib.model.landscape

import android.annotation.SuppressLint

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import core.host.Diagnostics

import rs.lib.mp.BuildFlags
import rs.lib.mp.ErrorReporter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.WorkerTask

import shared.db.LandscapeEntity
import app.landscape.DeltaMap
import app.landscape.LandscapeViewInfo
import app.landscape.LandscapeInfo
import app.landscape.LandscapeInfoCollection
import app.landscape.PhotoStats
import shared.model.app.storage.database.DatabaseHolder
import shared.model.assets.landscape.NativeLandscapes

class LandscapeRepository {

    /**
     * A snapshot of one info in the table's column form: booleans become 1L or 0L, orientation
     * info and views become JSON strings, and the trial counter becomes a Long. It is built on the
     * calling thread, so the worker writes the values captured at event time.
     */
    class LandscapeParcel(info: LandscapeInfo) {
        val id = info.landscapeId
        val isNew = if (info.isNew) 1L else 0L
        val isNotified = if (info.notified) 1L else 0L
        val likeStatus = info.likeStatus.value
        val isRedownloadPending = if (info.isRedownloadPending) 1L else 0L
        val timestamp = info.timestamp
        val trialTimestamp = info.trialTimestamp
        val portraitJson = info.getInfoForOrientation(1).toJson()
        val landscapeJson = info.getInfoForOrientation(2).toJson()
        val filesExpirationGmt = info.filesExpirationGmt
        val trialDaysCounter = info.trialDaysCounter.toLong()
        var isTrialDayNotificationPending = 0L
            private set
        val serverJson: String?
        val viewsJson: String

        init {
            serverJson = info.serverInfo?.toJsonString()

            // Each view writes itself into its own ordered map. The maps are wrapped into one JSON
            // array string that readInfo can parse back by view id.
            val views: MutableList<JsonElement> = ArrayList<JsonElement>()
            for (view in info.views) {
                val json = LinkedHashMap<String, JsonElement>()
                view.writeJson(json)
                views.add(JsonObject(json))
            }
            viewsJson = JsonUtil.toJsonString(JsonArray(views))
        }
    }

    private val onLandscapeCollectionChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val deltaMap = ((e as DeltaEvent).delta as DeltaMap).deltas
            val changedIds = HashSet<String>()
            for (id in deltaMap.keys) {
                val deltas = deltaMap.get(id)
                // An id whose delta list is missing is reported and skipped instead of failing the
                // whole event.
                if (deltas == null) {
                    ErrorReporter.report(IllegalStateException("deltas missing"))
                    continue
                }

                for (i in deltas.indices) {
                    if (deltas[i].isChanged) {
                        changedIds.add(id)
                        break
                    }
                }
            }
            // Events with no changed delta cause no database write.
            if (changedIds.isEmpty()) return
            handleCollectionChange(changedIds)
        }
    }

    private fun addNativeLandscapes() {
        val landscapeIds = NativeLandscapes.getIds()
        var i = 0
        while(i < landscapeIds.size) {
            val info = NativeLandscapes.createInfo("landscape", landscapeIds[i])
            // One specific native id is registered only in debug builds.
            if ((info.landscapeId != "com.yowindow.village2") || BuildFlags.isDebug) {
                LandscapeInfoCollection.addInfo(info)
            }
            i++
        }
    }

    private fun handleCollectionChange(changedIds: Set<String>) {
        Diagnostics.logf(LOG_TAG, "handleLandscapeChange: count=%d", changedIds.size)

        val parcels = ArrayList<LandscapeParcel>()

        for (id in changedIds) {
            // Every changed id must still be present in the collection, otherwise this throws
            // before any write is started.
            val info = LandscapeInfoCollection.getInfo(id) ?: error("Required value was null.")
            parcels.add(LandscapeParcel(info))
        }

        object : WorkerTask() {
            override fun doRun() {
                val queries = DatabaseHolder.get().landscapeQueries
                // All parcels are inserted in a single transaction, so one event's changes are
                // written together.
                queries.transaction {
                    for (parcel in parcels) {
                        queries.insert(parcel.id, parcel.isNew, parcel.isNotified, parcel.likeStatus, parcel.isRedownloadPending,
                                parcel.timestamp, parcel.portraitJson, parcel.landscapeJson, parcel.filesExpirationGmt,
                                parcel.trialDaysCounter, parcel.isTrialDayNotificationPending, parcel.trialTimestamp,
                                parcel.serverJson, parcel.viewsJson)
                    }
                }
            }
        }.start()
    }

    private fun readInfo(info: LandscapeInfo, record: LandscapeEntity) {
        info.isNew = record.isNew != 0L
        info.notified = record.isNotified != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromValue(record.likeStatus.toInt())
        info.isRedownloadPending = record.isRedownloadPending != 0L
        // A null stored timestamp becomes 0.
        info.timestamp = record.timestamp ?: 0L
        info.trialTimestamp = record.trialTimestamp

        val parser = LandscapeInfo.OrientationInfo
        // Orientation 2 is read from the landscape column and 1 from the portrait column,
        // mirroring LandscapeParcel. A failed parse leaves the existing orientation info
        // unchanged.
        parser.parse(record.landscapeJson)?.let {
            info.setInfoForOrientation(2, it)
        }
        parser.parse(record.portraitJson)?.let {
            info.setInfoForOrientation(1, it)
        }

        info.filesExpirationGmt = record.filesExpirationGmt
        info.trialDaysCounter = record.trialDaysCounter.toInt()

        info.serverInfo = PhotoStats.companion.fromJsonString(record.serverJson)

        JsonUtil.parseArray(record.viewsJson)?.let { viewsJson ->
            for (json in viewsJson) {
                val id = JsonUtil.getString(json, "id")
                // Views found by id are updated in place, and unknown ids add a new view, so views
                // already on the info are kept.
                var view = info.findView(id)
                if (view == null) {
                    view = LandscapeViewInfo(info)
                    info.views.add(view)
                }
                view.readJson(json as JsonObject)
            }
        }
    }

    @SuppressLint("WrongThread")
    fun readFromDatabase() {
        // Native landscapes are added first so that stored records update those same infos instead
        // of creating second ones.
        addNativeLandscapes()

        val t = System.currentTimeMillis()
        // The query runs synchronously on the calling thread, and the elapsed milliseconds are
        // logged below.
        val records = DatabaseHolder.get().landscapeQueries.selectAll().executeAsList()
        for (record in records) {
            val id = record.id
            val info = LandscapeInfoCollection.getInfo(id) ?: let {
                LandscapeInfo(id).also {
                    LandscapeInfoCollection.addInfo(it)
                }
            }
            readInfo(info, record)
        }
        Diagnostics.logf(LOG_TAG, "readFromDatabase: %d records in %d ms", records.size, System.currentTimeMillis() - t)
    }

    fun removeLandscape(landscapeId: String) {
        DatabaseHolder.get().landscapeQueries.deleteById(landscapeId)
        Diagnostics.logf(LOG_TAG, "removeLandscape: %s removed", landscapeId)
    }

    fun startModelListening() {
        // Calling this more than once adds the listener again.
        LandscapeInfoCollection.changeEvent.add(onLandscapeCollectionChange)
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }
}
