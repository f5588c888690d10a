/*
 * Holds the near, far and horizon distances plus the horizon start depth and graph shift, filled
 * from a JSON object by readJson and read back through plain getters.
 */
package app.landscape;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.json.JsonUtil;

public final class HorizonSettings {
    public static final Companion Companion = new Companion();
    private float nearMeters = 300.0F;
    private float farMeters = 1500.0F;
    private float horizonMeters;
    private float horizonStartDepth = 1.0F;

    private float horizonGraphShiftX = 5000.0F;

    public final float getFarMeters() {
        return farMeters;
    }

    public final float getHorizonGraphShiftX() {
        return horizonGraphShiftX;
    }

    public final float getHorizonMeters() {
        return horizonMeters;
    }

    public final float getHorizonStartDepth() {
        return horizonStartDepth;
    }

    public final float getNearMeters() {
        return nearMeters;
    }

    /**
     * Every field is overwritten: a key missing from the JSON resets that field to the same
     * default its initializer uses, so values from an earlier read are not kept; horizonMeters
     * falls back to 0.
     */
    public final void readJson(JsonElement json) {
        JsonUtil util = JsonUtil.INSTANCE;
        nearMeters = util.getFloat(json, "nearMeters", 300.0f);
        farMeters = util.getFloat(json, "farMeters", 1500.0f);
        horizonMeters = util.getFloat(json, "horizonMeters", 0.0f);
        horizonStartDepth = util.getFloat(json, "horizonStartDepth", 1.0f);
        horizonGraphShiftX = util.getFloat(json, "horizonGraphShiftX", 5000.0f);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
