/*
 * Describes a landscape: its type, name, versions, pan limits, a pivot and undisclosed size per
 * screen orientation, and a list of views whose first entry is the main view. readJson fills it
 * from a JSON object and writeTo puts it back into a map, with the extra views stored under a
 * "views" array keyed by source id; loadJson parses a string, reads it and then seals. Getters
 * such as getName and getType call checkAccess, and the type, name and orientation setters also
 * call checkWrite. doSeal passes the seal on to the views and orientations, and copy builds a deep
 * copy whose views belong to the new manifest.
 */
package app.landscape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.math.MathKt;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.geom.Point;
import rs.lib.mp.geom.Size;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.seal.Sealable;

public final class LandscapeManifest extends Sealable {
    public static final Companion Companion = new Companion();

    /**
     * The constructor and readJson both put the main view at index 0, which getMainView returns;
     * any later entries carry source ids.
     */
    private final ArrayList<LandscapeViewManifest> views = new ArrayList<>();
    public boolean panDown = true;
    public int activeIndex = -1;
    private boolean allowPublish;
    private int version = 1;
    /**
     * A new manifest writes formatVersion 2, but readJson falls back to 1 when the key is absent,
     * so JSON without the key reads as format 1.
     */
    private int formatVersion = 2;
    private String type;
    private String name;
    /**
     * NaN marks an unset pan limit; readJson uses the same default when the key is missing.
     */
    private float yMinPan = Float.NaN;
    private float yMaxPan = Float.NaN;
    private OrientationInfo portrait;
    private OrientationInfo landscape;
    private Defaults defaults;

    /**
     * Starts with one main view so getMainView works before any JSON is read.
     */
    public LandscapeManifest() {
        this.views.add(new LandscapeViewManifest(this));
    }

    private final void setPortrait(OrientationInfo portrait) {
        checkWrite();
        checkAccess();
        this.portrait = portrait;
    }

    /**
     * Writes the pivot and the undisclosed size under key, each coordinate rounded to an int, e.g.
     * a pivot x of 12.6 is stored as 13.
     */
    private final void writeOrientation(OrientationInfo info, Map<String, JsonElement> target, String key) {
        checkAccess();
        JsonUtil util = JsonUtil.INSTANCE;
        Map<String, JsonElement> orientationMap = util.getOrCreateMap(target, key);
        Map<String, JsonElement> valueMap = util.getOrCreateMap(orientationMap, "pivot");
        JsonUtil.setInt(valueMap, "x", MathKt.roundToInt(info.getPivot().x));
        JsonUtil.setInt(valueMap, "y", MathKt.roundToInt(info.getPivot().y));
        // A NaN width means the size was never set; writing stops with an exception rather than
        // storing a partial object.
        if (Float.isNaN(info.getUndisclosedSize().width)) {
            throw new RuntimeException("width missing");
        } else {
            valueMap = util.getOrCreateMap(orientationMap, "undisclosedSize");
            JsonUtil.setInt(valueMap, "width", MathKt.roundToInt(info.getUndisclosedSize().width));
            JsonUtil.setInt(valueMap, "height", MathKt.roundToInt(info.getUndisclosedSize().height));
        }
    }

    /**
     * Reads the orientation info stored under the given key.
     * @param jo          the json object
     * @param orientation the orientation key
     * @return the orientation info, or null if missing or invalid
     */
    private final OrientationInfo readOrientation(JsonObject jo, String orientation) {
        checkAccess();
        JsonUtil util = JsonUtil.INSTANCE;
        JsonElement jor = util.getElement(jo, orientation);
        if (jor == null) {
            return null;
        } else {
            JsonElement json = util.getElement(jor, "pivot");
            OrientationInfo orientationInfo = new OrientationInfo();
            orientationInfo.setPivot(new Point(util.getInt(json, "x", 0), util.getInt(json, "y", 0)));
            json = util.getElement(jor, "undisclosedSize");
            Size size = new Size();
            // An undisclosedSize object that lacks width is reported and the whole orientation is
            // dropped, so readJson stores null for it.
            if (json != null && !util.hasKey(json, "width")) {
                ErrorReporter.report(new IllegalStateException("width missing"));
                return null;
            } else {
                // Width and height are rounded to whole numbers before they go into the Size, e.g.
                // 99.5 becomes 100.
                size.width = MathKt.roundToInt(util.readFloat(json, "width"));
                size.height = MathKt.roundToInt(util.readFloat(json, "height"));
                orientationInfo.setUndisclosedSize(size);
                return orientationInfo;
            }
        }
    }

    private final void setLandscape(OrientationInfo landscape) {
        checkWrite();
        checkAccess();
        this.landscape = landscape;
    }

    public final void setAllowPublish(boolean allowPublish) {
        this.allowPublish = allowPublish;
    }

    public final void setType(String value) {
        checkWrite();
        checkAccess();
        if (Objects.equals(this.type, value)) return;
        this.type = value;
    }

    /**
     * The id slot always gets a fixed placeholder string, not a real id. Orientations are written
     * only when set, and the main view's fields go straight into map beside the manifest fields.
     */
    public final void writeTo(Map<String, JsonElement> map) {
        checkAccess();
        JsonUtil.setString(map, "id", "#missing-on-purpose");
        JsonUtil.setBoolean(map, "allowPublish", this.allowPublish, false);
        JsonUtil.setInt(map, "version", this.version);
        JsonUtil.setInt(map, "formatVersion", this.formatVersion);
        JsonUtil.setString(map, "type", this.getType());
        JsonUtil.setString(map, "name", this.getName());
        JsonUtil.setBoolean(map, "panDown", this.panDown, true);
        JsonUtil.setFloat(map, "yMinPan", this.yMinPan);
        JsonUtil.setFloat(map, "yMaxPan", this.yMaxPan);
        if (this.portrait != null) {
            this.writeOrientation(this.portrait, map, "portrait");
        }

        if (this.landscape != null) {
            this.writeOrientation(this.landscape, map, "landscape");
        }

        this.views.get(0).putJsonFields(map);
        // The other views go to "views", each with its source id, as readJson reads them.
        ArrayList<JsonElement> viewsJson = new ArrayList<>();
        for (int i = 1; i < this.views.size(); i++) {
            Map<String, JsonElement> viewMap = new LinkedHashMap<>();
            JsonUtil.setString(viewMap, "id", this.views.get(i).getSourceId());
            this.views.get(i).putJsonFields(viewMap);
            viewsJson.add(new JsonObject(viewMap));
        }
        // The "views" key is only added when there is at least one extra view, so a single-view
        // manifest writes no array.
        if (!viewsJson.isEmpty()) {
            map.put("views", new JsonArray(viewsJson));
        }
    }

    @Override
    protected void doSeal() {
        // Sealing reaches every view and each orientation info that is set.
        for (LandscapeViewManifest value : this.views) {
            value.seal();
        }
        OrientationInfo portrait = this.portrait;
        if (portrait != null) {
            portrait.seal();
        }
        OrientationInfo landscape = this.landscape;
        if (landscape != null) {
            landscape.seal();
        }
    }

    /**
     * Copies the scalar fields and deep-copies orientations and views, each view rebuilt with the
     * copy as its owner. The constructor's default view is cleared first, so the copy's view list
     * matches this one entry for entry and in order.
     */
    public final LandscapeManifest copy() {
        checkAccess();
        LandscapeManifest info = new LandscapeManifest();
        info.allowPublish = allowPublish;
        info.version = version;
        info.formatVersion = formatVersion;
        info.setType(getType());
        info.setName(getName());
        info.panDown = panDown;
        info.yMinPan = yMinPan;
        info.yMaxPan = yMaxPan;
        OrientationInfo portrait = this.portrait;
        info.setPortrait(portrait == null ? null : portrait.copy());
        OrientationInfo landscape = this.landscape;
        info.setLandscape(landscape != null ? landscape.copy() : null);
        info.views.clear();

        for (LandscapeViewManifest v : this.views) {
            info.getViews().add(v.copy(info));
        }

        return info;
    }

    /**
     * Reads landscape info from a json string and seals it.
     * @param string the string
     */
    public final void loadJson(String string) {
        // The parsed root is taken as a JSON object and handed to readJson; seal comes only after
        // readJson, whose setters call checkWrite.
        JsonElement jo = JsonUtil.parse(string);
        this.readJson(JsonElementKt.getJsonObject(jo));
        this.seal();
    }

    /**
     * Values that a manifest leaves to the app: an empty "water" object means a lake.
     */
    public final Defaults getDefaults() {
        // Created on first use; the Defaults constructor applies lake defaults to its water.
        if (defaults == null) {
            defaults = new Defaults();
        }
        return defaults;
    }

    /**
     * Runs once a manifest is read: the water of each view with a known width derives its camera
     * values from that width.
     */
    public final void afterJsonRead() {
        // The set keeps a water shared by several views from being set twice: the first view in
        // list order with a positive width wins. Example: views of width 0 and 800 sharing one
        // water give setViewport(800), while widths 640 and 800 give 640.
        java.util.HashSet<WaterInfo> done = new java.util.HashSet<>();
        for (LandscapeViewManifest view : views) {
            WaterInfo water = view.getWater();
            if (water != null && view.getWidth() > 0 && done.add(water)) {
                water.setViewport(view.getWidth());
            }
        }
    }

    public final LandscapeViewManifest getMainView() {
        return this.views.get(0);
    }

    public final int getFormatVersion() {
        return this.formatVersion;
    }

    public final String getName() {
        checkAccess();
        return this.name;
    }

    /**
     * Gets orientation info.
     * @param orientation 1 for portrait, 2 for landscape
     * @return the orientation info
     */
    public final LandscapeManifest.OrientationInfo getOrientationInfo(int orientation) {
        this.checkAccess();
        switch (orientation) {
            case 1:
                return this.portrait;
            case 2:
                return this.landscape;
            // Any code other than 1 or 2 is rejected rather than returning null.
            default:
                throw new IllegalArgumentException("orientation=" + orientation);
        }
    }

    public final String getType() {
        checkAccess();
        return this.type;
    }

    public final int getVersion() {
        return this.version;
    }

    public final ArrayList<LandscapeViewManifest> getViews() {
        return this.views;
    }

    public final float getYMaxPan() {
        return this.yMaxPan;
    }

    public final float getYMinPan() {
        return this.yMinPan;
    }

    public final boolean hasView(String viewId) {
        this.checkAccess();
        // Scans views in order and stops at the first whose source id equals viewId;
        // Objects.equals lets a null viewId match a view with a null source id.
        Iterator<LandscapeViewManifest> iterator = this.views.iterator();

        LandscapeViewManifest found;
        do {
            if (!iterator.hasNext()) {
                found = null;
                break;
            }

            found = iterator.next();
            if (Objects.equals(found.getSourceId(), viewId)) {
                break;
            }
        } while (true);

        return found != null;
    }

    public final boolean isAllowPublish() {
        return this.allowPublish;
    }

    public final void readJson(JsonObject node) {
        checkAccess();
        JsonUtil util = JsonUtil.INSTANCE;
        String typeValue = util.getString(node, "type");
        String type;
        // A manifest without "type" is treated as a picture.
        if (typeValue == null) {
            type = "picture";
        } else {
            type = typeValue;
        }

        this.allowPublish = JsonUtil.getBoolean(node, "allowPublish", false);
        this.setName(JsonUtil.getStringOrDefault(node, "name", null));
        this.setType(type);
        this.version = JsonUtil.getInt(node, "version", 1);
        this.formatVersion = JsonUtil.getInt(node, "formatVersion", 1);
        this.panDown = JsonUtil.getBoolean(node, "panDown", true);
        this.yMinPan = JsonUtil.getFloat(node, "yMinPan", Float.NaN);
        this.yMaxPan = JsonUtil.getFloat(node, "yMaxPan", Float.NaN);
        // readOrientation returns null for a missing or invalid orientation, which replaces any
        // orientation held before.
        this.setPortrait(this.readOrientation(node, "portrait"));
        this.setLandscape(this.readOrientation(node, "landscape"));
        // Views are rebuilt from scratch: the main view reads from the root node itself, then each
        // "views" entry becomes a view whose source id comes from its "id" key, in array order.
        this.views.clear();
        LandscapeViewManifest info = new LandscapeViewManifest(this);
        info.readFromJson(node);
        this.views.add(info);
        JsonArray array = JsonUtil.getArray(node, "views");
        if (array != null) {
            int i = 0;

            for (int n = array.size(); i < n; ++i) {
                // getJsonObject throws for an element that is not an object, which ends the read
                // after the view list has already been cleared.
                JsonObject viewJson = JsonElementKt.getJsonObject(array.get(i));
                info = new LandscapeViewManifest(this);
                info.setSourceId(JsonUtil.getString(viewJson, "id"));
                info.readFromJson(viewJson);
                this.views.add(info);
            }
        }

        if (this.views.size() == 0) {
            throw new IllegalStateException("myViews size is 0");
        }
    }

    @Override
    public String toString() {
        // Renders the same JSON as toJsonString, after a checkAccess call.
        this.checkAccess();
        Map<String, JsonElement> write = new LinkedHashMap<>();
        this.writeTo(write);
        JsonObject json = new JsonObject(write);
        return JsonUtil.stringify(json);
    }

    /**
     * Clears both orientations through the private setters, each of which runs checkWrite.
     */
    public final void clearOrientations() {
        checkAccess();
        setLandscape(null);
        setPortrait(null);
    }

    /**
     * Writes landscape info to a json string.
     * @return the string
     */
    public final String toJsonString() {
        Map<String, JsonElement> write = new LinkedHashMap<>();
        writeTo(write);
        return JsonUtil.stringify(new JsonObject(write));
    }

    public final void setName(String name) {
        checkAccess();
        checkWrite();
        if (Objects.equals(this.name, name)) return;
        this.name = name;
    }

    /**
     * Sets orientation info.
     * @param orientation 1 for portrait, 2 for landscape
     * @param info        the info
     */
    public final void setOrientationInfo(int orientation, LandscapeManifest.OrientationInfo info) {
        checkWrite();
        checkAccess();
        switch (orientation) {
            case 1:
                this.setPortrait(info);
                return;
            case 2:
                this.setLandscape(info);
                return;
            default:
                throw new IllegalArgumentException("orientation=" + orientation);
        }

    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final class Defaults {
        public final WaterInfo water = new WaterInfo();

        public Defaults() {
            // Lake defaults are applied once, when the Defaults object is constructed.
            water.applyLakeDefaults();
        }
    }


    /**
     * Pivot point and undisclosed size for one screen orientation, sealable on its own and
     * compared by rounded values.
     */
    public static final class OrientationInfo extends Sealable {
        private Point pivot;
        private Size undisclosedSize;

        @Override
        public boolean equals(Object other) {
            // Compares pivot x and y and size width and height after rounding each to an int, so a
            // pivot x of 10.4 equals one of 10.2 but not one of 10.6; both sides need pivot and
            // size set.
            if (other instanceof OrientationInfo) {
                if (this != other) {
                    if ((MathKt.roundToInt(this.getPivot().x) != MathKt.roundToInt(((OrientationInfo) other).getPivot().x)) || (MathKt.roundToInt(this.getPivot().y) != MathKt.roundToInt(((OrientationInfo) other).getPivot().y)) || (MathKt.roundToInt(this.getUndisclosedSize().height) != MathKt.roundToInt(((OrientationInfo) other).getUndisclosedSize().height)) || (MathKt.roundToInt(this.getUndisclosedSize().width) != MathKt.roundToInt(((OrientationInfo) other).getUndisclosedSize().width))) {
                        return false;
                    }
                }
            } else {
                return false;
            }

            return true;
        }

        /**
         * Gives the copy its own new Point and Size filled by copyFrom, so edits to one do not
         * reach the other; a null pivot or size stays null.
         */
        public final LandscapeManifest.OrientationInfo copy() {
            LandscapeManifest.OrientationInfo result = new LandscapeManifest.OrientationInfo();
            if (this.pivot != null) {
                Point point = new Point();
                result.pivot = point;
                point.copyFrom(this.pivot);
            }

            if (this.undisclosedSize != null) {
                Size size = new Size();
                result.undisclosedSize = size;

                size.copyFrom(this.undisclosedSize);
            }

            return result;
        }

        public final Point getPivot() {
            checkAccess();
            return this.pivot;
        }

        @Override
        public int hashCode() {
            // Hashes the same rounded values that equals compares.
            return ((MathKt.roundToInt(this.getPivot().x) * 31 + MathKt.roundToInt(this.getPivot().y)) * 31
                    + MathKt.roundToInt(this.getUndisclosedSize().width)) * 31 + MathKt.roundToInt(this.getUndisclosedSize().height);
        }

        public final Size getUndisclosedSize() {
            checkAccess();
            return this.undisclosedSize;
        }

        public final void setPivot(Point value) {
            checkAccess();
            checkWrite();
            this.pivot = value;
        }

        public final void setUndisclosedSize(Size value) {
            checkAccess();
            checkWrite();
            this.undisclosedSize = value;
        }
    }
}
