/*
 * Ties one view of a landscape to its owning LandscapeInfo, holding the view id, an optional water
 * mask and the view manifest. readJson and writeJson move the id and mask through JSON, while
 * setManifest derives the id and mask from a manifest that has water. copyFrom and copy carry over
 * the id and mask but not the manifest.
 */
package app.landscape;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.seal.Sealable;
import rs.lib.mp.text.TextUtil;

/**
 * Landscape with an id, an optional water mask and a manifest.
 */
public final class LandscapeViewInfo extends Sealable {

    private final LandscapeInfo info;

    private String id;
    private LandscapeMask water;
    private LandscapeViewManifest manifest;
    /**
     * Shared by all instances; isNight compares the view id with it, so changing it changes
     * isNight for every view.
     */
    public static String defaultId = "night";
    public static final Companion Companion = new Companion();

    public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
        super();

        this.info = landscapeInfo;

    }

    public final LandscapeViewInfo copy(LandscapeInfo landscapeInfoCopy) {
        this.checkAccess();
        LandscapeViewInfo c = new LandscapeViewInfo(landscapeInfoCopy);
        c.copyFrom(this);
        return c;
    }

    public final String getId() {
        return this.id;
    }

    public final LandscapeInfo getInfo() {
        return this.info;
    }

    public final LandscapeViewManifest getManifest() {
        return this.manifest;
    }

    public final LandscapeMask getWater() {
        return this.water;
    }

    public final void invalidateInfo() {
        this.info.notifyChanged();
    }

    public final boolean isNight() {
        return Objects.equals(defaultId, this.id);
    }

    public final void readJson(JsonObject node) {
        JsonUtil util = JsonUtil.INSTANCE;
        this.id = util.getString(node, "id");
        JsonObject waterJson = util.getObject(node, "water");
        // The mask is created only when "water" is present and is reused across reads; a node
        // without water leaves an existing mask as it was.
        if (waterJson != null) {
            LandscapeMask water = this.water;
            if (water == null) {
                water = new LandscapeMask(this);
                this.water = water;
            }

            water.readFromJson(waterJson);
        }

    }

    public final void copyFrom(LandscapeViewInfo ob) {
        this.checkAccess();
        this.id = ob.id;
        LandscapeMask water = ob.water;
        LandscapeMask ownWater;
        // An existing mask keeps its identity and only takes the source's mask rect; otherwise a
        // copy owned by this view is made, and a source without water clears this one.
        if (water != null) {
            ownWater = this.water;
            if (ownWater == null) {
                this.water = water.copy(this);
            } else {
                ownWater.copyMaskRectFrom(water);
            }
        } else {
            this.water = null;
        }

    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setManifest(LandscapeViewManifest value) {
        checkAccess();
        checkWrite();
        manifest = value;
        // value must not be null. Only a manifest with water changes the view: the id becomes the
        // manifest's source id and the mask, created if needed, is pointed at that water info;
        // without water, id and mask stay as they were.
        WaterInfo waterInfo = value.getWater();
        if (waterInfo != null) {
            setId(value.getSourceId());
            LandscapeMask mask = getWater();
            if (mask == null) {
                mask = new LandscapeMask(this);
                setWater(mask);
            }
            mask.setManifest(waterInfo);
        }
    }

    public final void setWater(LandscapeMask water) {
        this.water = water;
    }

    public final void writeJson(Map<String, JsonElement> map) {
        JsonUtil util = JsonUtil.INSTANCE;
        JsonUtil.setString(map, "id", this.id);
        LandscapeMask water = this.water;
        if (water != null) {
            water.writeToJson(util.getOrCreateMap(map, "water"));
        }

    }

    @Override
    public String toString() {
        Map<String, JsonElement> write = new LinkedHashMap<>();
        this.writeJson(write);
        JsonObject json = new JsonObject(write);
        // The manifest's own toString is appended after the JSON, passed through formatText.
        return JsonUtil.stringify(json) + TextUtil.INSTANCE.formatText("\nmanifest...\n" + this.getManifest());
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
