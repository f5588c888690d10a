/*
 * Holds the per-view settings of a landscape manifest, such as photo credits, entrance mode,
 * rotation, sky, horizon and mask blur, size, and the depth, parallax and water sub-settings, and
 * converts them to and from JSON. readFromJson fills each field and hands the sub-objects to
 * HorizonSettings, ParallaxSettings and WaterInfo, while putJsonFields writes back a subset that
 * toString also prints. Most accessors first call checkThread and, for setters, checkNotSealed
 * from ThreadBoundObject, so they must run on the owning thread and before sealing. The parent
 * LandscapeManifest supplies the format version for outline blur and the default water settings.
 */
package app.landscape;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.ranges.RangesKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.FloatRange;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.thread.ThreadBoundObject;

/**
 * Landscape manifest DTO.
 */
public final class LandscapeViewManifest extends ThreadBoundObject {
    public static final Companion companion = new Companion();

    /**
     * Parent manifest, read for its format version in isOutlineBlurNeeded and for its default
     * water settings in parseWater.
     */
    private final LandscapeManifest manifest;

    /**
     * Both stay -1 until read from JSON or set.
     */
    private int width = -1;
    private int height = -1;

    private HorizonSettings depthMap;
    private ParallaxSettings parallaxMap;
    private WaterInfo water;

    private String photoAuthor;
    private String photoUrl;
    private String photoSource;
    private String description;

    /**
     * 0 for the default and "delayed" mode, 1 for "instant"; see parseEntranceMode.
     */
    private int entranceMode;

    private boolean outlineBlurRequired;
    private int rotation;
    private boolean wantSky = true;

    private String sourceId;

    /**
     * Negative means no horizon level, since hasHorizonLevel tests for a value of at least 0.
     */
    private int horizonLevel = -1;
    /**
     * NaN means no blur radius: outline blur then depends on the format version, and putJsonFields
     * omits both blur fields.
     */
    private float maskBlurRadius = Float.NaN;
    private float maskBlurScale = 1f;
    private int hudConflictLevel = -1;
    private FloatRange skyLevelRange;
    private boolean wasSkyAutoMasked;
    // While set, setHorizonLevel() stores the value without validation
    private boolean resettingHorizon;

    public LandscapeViewManifest(LandscapeManifest manifest) {
        this.manifest = manifest;
    }
    private FloatRange parseSkyLevelRange(JsonObject node) {
        checkThread();
        if (node == null) return null;
        float min = JsonUtil.findFloat(node, "min");
        float max = JsonUtil.findFloat(node, "max");
        // Both bounds are needed; if either comes back NaN no range is made.
        if (Float.isNaN(min) || Float.isNaN(max)) return null;
        return new FloatRange(min, max);
    }

    private HorizonSettings parseDepthMap(JsonObject node) {
        checkThread();
        // Looked up on the whole manifest node, as parallaxMap is below.
        JsonElement element = JsonUtil.INSTANCE.findElement(node, "depthMap");
        if (element == null) return null;
        HorizonSettings info = new HorizonSettings();
        info.readJson(element);
        return info;
    }

    private ParallaxSettings parseParallaxMap(JsonObject node) {
        checkThread();
        JsonElement element = JsonUtil.INSTANCE.findElement(node, "parallaxMap");
        if (element == null) return null;
        ParallaxSettings info = new ParallaxSettings();
        info.readFromJson(element);
        return info;
    }

    private WaterInfo parseWater(JsonElement json) {
        checkThread();
        JsonObject node = JsonUtil.findObject(json, "water");
        // No "water" key means no water settings at all.
        if (node == null) return null;
        // An empty "water" object falls back to the manifest defaults
        if (node.isEmpty()) return manifest.getDefaults().water;
        WaterInfo info = new WaterInfo();
        info.loadFromJson(node);
        return info;
    }

    private int parseEntranceMode(String value) {
        checkThread();
        // A missing entrance and "delayed" both map to mode 0; any other string is rejected.
        if (value == null) return 0;
        if ("instant".equals(value)) return 1;
        if ("delayed".equals(value)) return 0;
        throw new IllegalArgumentException ("unexpected mode=" + value);
    }

    private String entranceModeName(int index) {
        checkThread();
        // Mode 0 has no name and yields null.
        switch (entranceMode) {
            case 0: return null;
            case 1: return "instant";
            default: throw new IllegalArgumentException("unexpected mode="+index);
        }
    }

    public final int getWidth() {
        checkThread();
        return this.width;
    }

    /**
     * Without a horizon level the sky reaches down to the bottom of the land.
     */
    public final boolean isSkyDownToLandBottom() {
        return !hasHorizonLevel();
    }

    public final boolean hasHorizonLevel() {
        checkThread();
        return getHorizonLevel() >= 0;
    }

    public final boolean isOutlineBlurNeeded() {
        // A set blur radius turns outline blur off. Otherwise format versions below 2 need it
        // unconditionally and later ones follow the stored flag; e.g. radius NaN with version 1
        // gives true, and with version 3 and the flag false gives false.
        if (!Float.isNaN(getMaskBlurRadius())) return false;
        return this.manifest.getFormatVersion() < 2 ? true : outlineBlurRequired;
    }

    public final void readFromJson(JsonObject json) {
        checkThread();
        setDescription(JsonUtil.findString(json, "description"));
        setPhotoSource(JsonUtil.findString(json, "photoSource"));
        photoAuthor = JsonUtil.findString(json, "photoAuthor");
        photoUrl = JsonUtil.findString(json, "photoUrl");
        // A null default lets a missing key reach parseEntranceMode as null, which gives mode 0.
        entranceMode = parseEntranceMode(JsonUtil.getString(json, "entrance", null));
        outlineBlurRequired = JsonUtil.getBoolean(json, "outlineBlurRequired", false);
        rotation = JsonUtil.getInt(json, "rotation", 0);
        // Reset first so a value left from an earlier read does not survive when the key is
        // absent.
        setWantSky(true);
        if (JsonUtil.hasKey(json, "wantSky")) {
            setWantSky(JsonUtil.getBoolean(json, "wantSky", true));
        }
        setWasSkyAutoMasked(JsonUtil.getBoolean(json, "wasSkyAutoMasked", false));
        // Assigned directly rather than through setHorizonLevel, so -1 from a missing key is kept
        // without the setter's check.
        this.horizonLevel = JsonUtil.getInt(json, "horizonLevel", -1);
        // NaN passes through, other values are clamped into [0, 1]
        this.setMaskBlurRadius(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(JsonUtil.getFloat(json, "maskBlurRadius", Float.NaN), 0.0f), 1.0f));
        // Same clamp for the scale, with 1 for a missing key; e.g. 1.5 becomes 1 and -0.2 becomes
        // 0, so neither setter's range check can throw here.
        this.setMaskBlurScale(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(JsonUtil.getFloat(json, "maskBlurScale", 1.0f), 0.0f), 1.0f));
        this.hudConflictLevel = JsonUtil.getInt(json, "hudConflictLevel", -1);
        setWidth(JsonUtil.getInt(json, "width", -1));
        setHeight(JsonUtil.getInt(json, "height", -1));
        // Sky range and sub-settings are rebuilt on each read; absent keys leave them null.
        this.skyLevelRange = parseSkyLevelRange(JsonUtil.findObject(json, "skyLevelRange"));
        this.depthMap = parseDepthMap(json);
        this.parallaxMap = parseParallaxMap(json);
        this.water = parseWater(json);
    }

    public final void clearHorizonLevel() {
        checkThread();
        // The flag lets setHorizonLevel store -1, which its normal path rejects.
        resettingHorizon = true;
        setHorizonLevel(-1);
        resettingHorizon = false;
    }

    public final void resetMask() {
        checkNotSealed();
        checkThread();
        // Scale 1 and radius NaN equal the field initial values, which puts outline blur back
        // under the format-version rule.
        setMaskBlurScale (1f);
        setMaskBlurRadius (Float.NaN);
    }

    public final void rotate(int delta) {
        checkThread();
        // Wraps by one turn: e.g. 350 + 20 gives 370, stored as 10, and 10 - 30 gives -20, stored
        // as 340.
        this.rotation += delta;
        if (this.rotation >= 360) {
            this.rotation -= 360;
        } else if (this.rotation < 0) {
            this.rotation += 360;
        }
    }

    public final void setDescription(String value) {
        checkNotSealed();
        checkThread();
        this.description = value;
    }

    public final void setHeight(int value) {
        checkThread();
        checkNotSealed();
        if (this.height == value) return;
        this.height = value;
    }

    public final void setHorizonLevel(int value) {
        checkNotSealed();
        checkThread();
        // While clearHorizonLevel runs, the value is stored without checks.
        if (resettingHorizon) {
            this.horizonLevel = value;
            return;
        }
        // On the normal path negative values throw.
        if (!(value >= 0)) throw new IllegalStateException("Invalid level value " + value);
        this.horizonLevel = value;
        if (value >= 0 || value == -1) return;
        ErrorReporter.report(new IllegalArgumentException("Invalid horizon level " + value));
        this.horizonLevel = 0;
    }

    public final void setSourceId(String value) {
        this.sourceId = value;
    }

    public final void setMaskBlurRadius(float value) {
        checkNotSealed();
        checkThread();
        // NaN passes because both comparisons with NaN are false, which is how resetMask and
        // readFromJson store the unset radius.
        if (value < 0f || value > 1f) throw new Error("Invalid value " + value);
        this.maskBlurRadius = value;
    }

    public final void setMaskBlurScale(float value) {
        checkNotSealed();
        checkThread();
        if (value < 0f || value > 1f) throw new Error("Invalid value " + value);
        this.maskBlurScale = value;
    }

    public final void setOutlineBlurRequired(boolean value) {
        this.outlineBlurRequired = value;
    }

    public final void setPhotoAuthor(String value) {
        this.photoAuthor = value;
    }

    public final void setPhotoSource(String value) {
        checkNotSealed();
        checkThread();
        this.photoSource = value;
    }

    public final void setPhotoUrl(String value) {
        this.photoUrl = value;
    }

    public final void setWantSky(boolean value) {
        checkNotSealed();
        checkThread();
        this.wantSky = value;
    }

    public final void setWasSkyAutoMasked(boolean value) {
        checkNotSealed();
        checkThread();
        this.wasSkyAutoMasked = value;
    }

    public final void setWidth(int value) {
        checkNotSealed();
        checkThread();
        if (this.width == value) return;
        this.width = value;
    }

    public final void putJsonFields(Map<String, JsonElement> json) {
        checkThread();
        JsonUtil.putString(json, "photoAuthor", this.photoAuthor);
        JsonUtil.putString(json, "photoUrl", this.photoUrl);
        JsonUtil.putString(json, "photoSource", this.photoSource);
        JsonUtil.putString(json, "description", this.description);
        JsonUtil.putString(json, "entrance", entranceModeName(this.entranceMode));
        // Writes the derived outline blur value rather than the raw flag, so a format version
        // below 2 with no radius is saved as true.
        JsonUtil.putBoolean(json, "outlineBlurRequired", this.isOutlineBlurNeeded(), false);
        JsonUtil.putInt(json, "rotation", this.rotation);
        JsonUtil.putBoolean(json, "wantSky", this.isWantSky(), true);
        // wasSkyAutoMasked is written only when true.
        if (this.isWasSkyAutoMasked()) {
            JsonUtil.putBoolean(json, "wasSkyAutoMasked", this.isWasSkyAutoMasked(), false);
        }
        // A horizon level of -1 is left out; readFromJson restores it as the default.
        if (this.horizonLevel != -1) {
            JsonUtil.putInt(json, "horizonLevel", this.horizonLevel);
        }
        // Radius and scale are written together and only when a radius is set; on read a missing
        // scale becomes 1.
        if (!Float.isNaN(this.getMaskBlurRadius())) {
            JsonUtil.putFloat(json, "maskBlurRadius", this.getMaskBlurRadius());
            JsonUtil.putFloat(json, "maskBlurScale", this.getMaskBlurScale());
        }
    }

    /**
     * Only the fields below are carried over; size, sky range, HUD level, depth,
     * parallax and water keep their defaults. outlineBlurRequired takes the value derived from
     * this object's manifest.
     */
    public final LandscapeViewManifest copy(LandscapeManifest manifestCopy) {
        checkThread();

        LandscapeViewManifest i = new LandscapeViewManifest(manifestCopy);
        i.sourceId = this.sourceId;
        i.photoAuthor = this.photoAuthor;
        i.photoUrl = this.photoUrl;
        i.setPhotoSource (this.photoSource);
        i.setDescription (this.description);
        i.entranceMode = this.entranceMode;
        i.outlineBlurRequired = this.isOutlineBlurNeeded();
        i.rotation = this.rotation;
        i.setWantSky (this.isWantSky());
        i.setWasSkyAutoMasked (this.isWasSkyAutoMasked());
        i.horizonLevel = this.horizonLevel;
        // Goes through the setters again; the values are already within [0, 1] or NaN, so the
        // checks pass.
        i.setMaskBlurRadius (this.getMaskBlurRadius());
        i.setMaskBlurScale (this.getMaskBlurScale());
        return i;
    }

    public final HorizonSettings getDepthMap() {
        return this.depthMap;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getEntranceMode() {
        return this.entranceMode;
    }

    public final int getHeight() {
        this.checkThread();
        return this.height;
    }

    public final int getHorizonLevel() {
        this.checkThread();
        return this.horizonLevel;
    }

    public final int getHudConflictLevel() {
        this.checkThread();
        return this.hudConflictLevel;
    }

    public final String getSourceId() {
        return this.sourceId;
    }

    public final float getMaskBlurRadius() {
        this.checkThread();
        return this.maskBlurRadius;
    }

    public final float getMaskBlurScale() {
        this.checkThread();
        return this.maskBlurScale;
    }

    public final ParallaxSettings getParallaxMap() {
        return this.parallaxMap;
    }

    public final String getPhotoAuthor() {
        return this.photoAuthor;
    }

    public final String getPhotoSource() {
        return this.photoSource;
    }

    public final String getPhotoUrl() {
        return this.photoUrl;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final boolean isWantSky() {
        this.checkThread();
        return this.wantSky;
    }

    public final boolean isWasSkyAutoMasked() {
        this.checkThread();
        return this.wasSkyAutoMasked;
    }

    public final WaterInfo getWater() {
        return this.water;
    }

    @Override
    public String toString() {
        // LinkedHashMap keeps putJsonFields' insertion order for the printed keys.
        Map<String, JsonElement> json = new LinkedHashMap<>();
        this.putJsonFields(json);
        JsonObject jo = new JsonObject(json);
        return JsonUtil.stringify(jo);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
