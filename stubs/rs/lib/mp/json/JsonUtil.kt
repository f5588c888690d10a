// Stand-in for the maker's JSON helpers: reads and writes through kotlinx-serialization-json.
package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import org.json.JSONException
import rs.lib.mp.task.WorkerTask
import java.net.URL

object JsonUtil {
    /** Malformed text throws org.json.JSONException. */
    @Throws(JSONException::class)
    @JvmStatic
    fun parseObject(text: String?): JsonObject? {
        if (text.isNullOrEmpty()) return null
        val element = try {
            Json.parseToJsonElement(text)
        } catch (e: IllegalArgumentException) {
            throw JSONException(e.message)
        }
        return element as? JsonObject
    }

    /** Null, empty or malformed text gives null. */
    @JvmStatic
    fun parse(text: String?): JsonElement? {
        if (text.isNullOrEmpty()) return null
        return try {
            Json.parseToJsonElement(text)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @JvmStatic
    fun parseArray(text: String?): JsonArray? = parse(text) as? JsonArray

    @JvmStatic
    fun stringify(json: JsonElement?): String = json?.toString() ?: "null"

    @JvmStatic
    fun toJsonString(json: JsonElement?): String = stringify(json)

    @JvmStatic
    fun findElement(json: JsonElement?, key: String): JsonElement? {
        val value = (json as? JsonObject)?.get(key)
        return if (value is JsonNull) null else value
    }

    @JvmStatic
    fun getElement(json: JsonElement?, key: String) = findElement(json, key)

    @JvmStatic
    fun has(json: JsonElement?, key: String) = findElement(json, key) != null

    @JvmStatic
    fun hasKey(json: JsonElement?, key: String) = has(json, key)

    @JvmStatic
    fun findObject(json: JsonElement?, key: String) = findElement(json, key) as? JsonObject

    @JvmStatic
    fun getObject(json: JsonElement?, key: String) = findObject(json, key)

    @JvmStatic
    fun getArray(json: JsonElement?, key: String) = findElement(json, key) as? JsonArray

    @JvmStatic
    fun findString(json: JsonElement?, key: String) = (findElement(json, key) as? JsonPrimitive)?.content

    @JvmStatic
    fun getString(json: JsonElement?, key: String) = findString(json, key)

    @JvmStatic
    fun getString(json: JsonElement?, key: String, defaultValue: String?) = findString(json, key) ?: defaultValue

    @JvmStatic
    fun getStringOrDefault(json: JsonElement?, key: String, defaultValue: String?) = getString(json, key, defaultValue)

    @JvmStatic
    fun findFloat(json: JsonElement?, key: String) = getFloat(json, key, Float.NaN)

    @JvmStatic
    fun readFloat(json: JsonElement?, key: String) = getFloat(json, key, Float.NaN)

    @JvmStatic
    fun getFloat(json: JsonElement?, key: String, defaultValue: Float) =
        (findElement(json, key) as? JsonPrimitive)?.floatOrNull ?: defaultValue

    @JvmStatic
    fun getInt(json: JsonElement?, key: String, defaultValue: Int) =
        (findElement(json, key) as? JsonPrimitive)?.intOrNull ?: defaultValue

    @JvmStatic
    fun getLong(json: JsonElement?, key: String, defaultValue: Long) =
        (findElement(json, key) as? JsonPrimitive)?.longOrNull ?: defaultValue

    @JvmStatic
    fun getBoolean(json: JsonElement?, key: String, defaultValue: Boolean) =
        (findElement(json, key) as? JsonPrimitive)?.booleanOrNull ?: defaultValue

    /** The returned map stays live: what is written into it shows in the parent. */
    @JvmStatic
    fun getOrCreateMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        val result = LinkedHashMap<String, JsonElement>()
        (map[key] as? JsonObject)?.let { result.putAll(it) }
        map[key] = JsonObject(result)
        return result
    }

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value == null) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setNumber(map: MutableMap<String, JsonElement>, key: String, value: Number) {
        if (value.toDouble().isNaN()) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = setNumber(map, key, value)

    @JvmStatic
    fun setInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = setNumber(map, key, value)

    @JvmStatic
    fun setObject(map: MutableMap<String, JsonElement>, key: String, value: JsonObject) {
        map[key] = value
    }

    /** A value equal to the default is left out. */
    @JvmStatic
    fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) {
        if (value == defaultValue) map.remove(key) else map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) = setString(map, key, value)

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, defaultValue: Boolean) =
        setBoolean(map, key, value, defaultValue)

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) = setNumber(map, key, value)

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = setNumber(map, key, value)

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) = setNumber(map, key, value)
}

/** Loads a JSON object from a URL on a worker thread. */
class JsonLoadTask(private val url: String) : WorkerTask() {
    var json: JsonObject? = null
        private set

    override fun doRun() {
        json = JsonUtil.parseObject(URL(url).readText())
    }
}
