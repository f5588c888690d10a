/*
 * Carries the like and download counts of a landscape photo and turns them into and out of a JSON
 * string with keys "likesCount" and "downloadsCount". toString prints the same JSON as
 * toJsonString.
 */
package app.landscape;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtil;

/**
 * Landscape photo statistics.
 */
@kotlinx.serialization.Serializable
public final class PhotoStats {

    public final long getLikesCount() {
        return this.likesCount;
    }

    public final long getDownloadsCount() {
        return this.downloadsCount;
    }

    public final void setLikesCount(long value) {
        this.likesCount = value;
    }

    public final void setDownloadsCount(long value) {
        this.downloadsCount = value;
    }

    public final String toJsonString() {
        Map<String, JsonElement> json = new LinkedHashMap<String, JsonElement>();
        // Both counts are written under the same keys fromJsonString reads.
        JsonUtil.putLong(json, "likesCount", this.likesCount);
        JsonUtil.putLong(json, "downloadsCount", this.downloadsCount);
        JsonObject jo = new JsonObject(json);
        return JsonUtil.stringify(jo);
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    public static final class Companion {
        public final PhotoStats fromJsonString(String json) {
            // Null text, or a parse that yields no element, gives null rather than an empty stats
            // object.
            if (json == null) return null;
            JsonElement node = JsonUtil.parse(json);
            if (node == null) return null;
            PhotoStats stats = new PhotoStats();
            // Missing keys default to 0, so "{}" gives both counts 0.
            stats.setLikesCount(JsonUtil.getLong(node, "likesCount", 0L));
            stats.setDownloadsCount(JsonUtil.getLong(node, "downloadsCount", 0L));
            return stats;
        }

        private Companion() {
        }
    }

    public static final Companion companion = new Companion();

    /**
     * Both start at 0, the same value fromJsonString uses for absent keys.
     */
    private long likesCount;
    private long downloadsCount;
}
