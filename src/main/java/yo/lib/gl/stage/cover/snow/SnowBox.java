/*
 * Shows falling snow on the stage through a snow sheet that is created only when the content first
 * becomes visible, and keeps the sheet's visibility, density, mode, wind speed and tint in step
 * with the landscape context. doContentVisible builds the sheet from the core snow texture and
 * then calls update. doStageChange runs update again when weather or day changes, or only re-tints
 * the sheet when just the light changed. Layout sizes the sheet to the box and places it at the
 * box's centre, and dispose releases the sheet before the base class.
 */
package yo.lib.gl.stage.cover.snow;

import java.util.HashMap;

import kit.base.gl.texture.Texture;
import engine.gl.util.StringUtil;

import mp.app.lib.gl.core.GlLibrary;
import mp.app.lib.gl.stage.context.LandscapeContext;
import mp.app.lib.gl.stage.context.LandscapeContextDelta;
import mp.app.lib.model.weather.SnowIntensities;
import mp.app.lib.model.weather.part.SnowInfo;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.RsLog;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;

import yo.lib.gl.stage.StagePartBox;

public final class SnowBox extends StagePartBox {
    /**
     * Allocated once and refilled on each reflectLight call; only its first three entries are
     * copied to the sheet.
     */
    private final float[] lightColor;
    private SnowSheet sheet;

    public SnowBox(LandscapeContext context) {
        super(context);
        float[] s;
        s = ColorUtil.createVector();
        this.lightColor = s;
    }

    /**
     * An unknown wind speed arrives as NaN and is logged and replaced by 5; any other value,
     * including zero, passes through unchanged.
     */
    private final float findSnowWindSpeed() {
        LandscapeContext context = getLandscapeContext();
        float windSpeed = context.getWindSpeed();
        if (Float.isNaN(windSpeed)) {
            RsLog.log("SnowView.findSnowWindSpeed(), wind speed is unknown.");
            return 5.0F;
        } else {
            return windSpeed;
        }
    }

    private final void reflectLight() {
        // Fills lightColor with the context's light for the "air_snow" key, overwriting the
        // previous values.
        getLandscapeContext().getLightColor(this.lightColor, 0.0F, "air_snow");
        // Copy the RGB part of the light color into the sheet
        float[] colorVector = this.sheet.getColorVector();
        float[] fArr = this.lightColor;
        colorVector[0] = fArr[0];
        colorVector[1] = fArr[1];
        colorVector[2] = fArr[2];
    }

    /**
     * Visibility comes from either snowing or a snow storm, and a hidden sheet returns early, so
     * its density, mode and wind keep their last values. Intensity is normalised before lookup:
     * null and "unknown" both become "regular". An intensity missing from the density table is
     * reported and "regular" is used instead. A NaN density falls back to 0.5. For example, a null
     * intensity logs, becomes "regular", and takes that key's density from SnowIntensities.
     */
    private final void update() {
        SnowInfo snowInfo = getLandscapeContext().weatherController.getModel().weather.snow;
        boolean visible = snowInfo.isSnowing() || snowInfo.isSnowStorm();
        this.sheet.setVisible(visible);
        if (!visible) {
            return;
        }
        String intensity = snowInfo.intensity;
        if (intensity == null) {
            RsLog.log("Snow intensity is missing");
            intensity = "regular";
        }
        if (StringUtil.equal(intensity, "unknown")) {
            intensity = "regular";
        }
        HashMap<String, Float> densities = SnowIntensities.DENSITY_BY_INTENSITY;
        Float density = densities.get(intensity);
        if (density == null) {
            ErrorReporter.report(new IllegalStateException("Unexpected intensity, intensity=" + intensity));
            density = densities.get("regular");
            intensity = "regular";
        }
        float floatValue = density.floatValue();
        if (Float.isNaN(floatValue)) {
            floatValue = 0.5f;
            RsLog.log("SnowBox.update(), invalid intensity. intensity = \"" + intensity + "\"");
        }
        this.sheet.setDensity(floatValue);
        this.sheet.setMode(snowInfo.mode);
        this.sheet.setWindSpeedMs(findSnowWindSpeed());
        reflectLight();
    }

    @Override
    protected void doContentPlay(boolean play) {
        this.sheet.setPlay(play);
    }

    @Override
    protected void doContentVisible(boolean visible) {
        // Hiding only disables the sheet and keeps it, so a later show reuses the same sheet
        // instead of creating a new one.
        if (!visible) {
            this.sheet.setEnabled(false);
            return;
        }
        // The sheet is built once, starts invisible until update decides, copies the box's current
        // enabled and play state, and is then added as a child.
        if (this.sheet == null) {
            Texture texture = GlLibrary.Companion.getInstance().getCoreTexturesRepo().getSnowTextureTask().getTexture();
            SnowSheet snowSheet = new SnowSheet(texture);
            this.sheet = snowSheet;
            snowSheet.setVisible(false);
            this.sheet.setEnabled(isContentVisible());
            this.sheet.setPlay(isContentPlay());
            addChild(this.sheet);
        }
        // update runs before enabling, so the sheet shows current weather as soon as it is
        // enabled.
        update();
        this.sheet.setEnabled(true);
    }

    @Override
    protected void doDispose() {
        // The sheet stays null if the content was never shown, and an already disposed sheet is
        // not disposed a second time.
        DisplayObject sheetObject = this.sheet;
        if (sheetObject != null) {
            if (!sheetObject.isDisposed()) {
                sheetObject.dispose();
            }
        }
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        this.sheet.setSize((int)getWidth(), (int)getHeight());
        this.sheet.setX(getWidth() / 2);
        this.sheet.setY(getHeight() / 2);
    }

    @Override
    protected void doStageChange(Event e) {
        // A weather or day change runs the full update, which also re-tints through reflectLight;
        // a change to the light alone only re-tints the sheet.
        LandscapeContextDelta landscapeContextChangeEvent = (LandscapeContextDelta)e.data;
        if (!landscapeContextChangeEvent.weather && !landscapeContextChangeEvent.day) {
            if (landscapeContextChangeEvent.light) {
                reflectLight();
            }
        } else {
            update();
        }
    }
}
