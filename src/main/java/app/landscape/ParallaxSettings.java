/*
 * Reads the parallax block of a landscape manifest into quality, focus, radius factor and rotation
 * speed, each with a fallback when its key is absent.
 */
package app.landscape;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.geom.Point;
import rs.lib.mp.json.JsonUtil;

/**
 * Photo parallax settings in landscape manifest json
 */
public final class ParallaxSettings {

    public static final Companion companion = new Companion();

    private int quality = 1;
    private float focus;
    private Point radiusFactor;
    private float speedRps;

    public final float getFocus() {
        return this.focus;
    }

    public final int getQuality() {
        return this.quality;
    }

    public final Point getRadiusFactor() {
        return this.radiusFactor;
    }

    public final float getSpeedRps() {
        return this.speedRps;
    }

    public final void readFromJson(JsonElement json) {
        JsonUtil util = JsonUtil.INSTANCE;
        this.quality = JsonUtil.getInt(json, "quality", 1);
        this.focus = JsonUtil.getFloat(json, "focus", 0);
        // Cleared first so a radius from an earlier read does not survive.
        this.radiusFactor = null;
        JsonElement radiusElement = util.findElement(json, "radiusFactor");
        // The object form needs both x and y; if either comes back NaN, reading throws with the
        // whole JSON in the message.
        if (radiusElement instanceof JsonObject) {
            float x = JsonUtil.findFloat(radiusElement, "x");
            if (Float.isNaN(x)) {
                throw new NumberFormatException("x is unexpected, json..." + JsonUtil.stringify(json));
            }
            float y = JsonUtil.findFloat(radiusElement, "y");
            if (Float.isNaN(y)) {
                throw new NumberFormatException("y is unexpected, json..." + JsonUtil.stringify(json));
            }
            this.radiusFactor = new Point(x, y);
        } else {
            // A plain number is used for both axes, e.g. 0.3 gives Point(0.3, 0.3); an absent key
            // leaves radiusFactor null.
            float radiusFactor = JsonUtil.getFloat(json, "radiusFactor", Float.NaN);
            if (!Float.isNaN(radiusFactor)) {
                this.radiusFactor = new Point(radiusFactor, radiusFactor);
            }
        }
        // The fallback is read from the static field at call time, so changing defaultSpeedRps
        // affects only later reads.
        this.speedRps = JsonUtil.getFloat(json, "speedRps", defaultSpeedRps);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Speed used when "speedRps" is missing; 0.25 unless changed.
     */
    public static float defaultSpeedRps = 0.25f;
}
