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

/**
 * Stage part that draws a snow sheet from the context's weather, wind and light. The sheet is
 * created on the first visible call, so methods other than doContentVisible and doDispose expect
 * it to exist.
 */
public final class SnowBox extends StagePartBox {
    private final float[] lightColor;
    private SnowSheet sheet;

    public SnowBox(LandscapeContext context) {
        super(context);
        float[] s;
        s = ColorUtil.createVector();
        this.lightColor = s;
    }

    private final float findSnowWindSpeed() {
        LandscapeContext context = getLandscapeContext();
        float windSpeed = context.getWindSpeed();
        if (Float.isNaN(windSpeed)) {
            RsLog.log("SnowView.findSnowWindSpeed(), wind speed is unknown.");
            // NaN wind speed falls back to 5 so the sheet always gets a finite speed.
            return 5.0F;
        } else {
            return windSpeed;
        }
    }

    private final void reflectLight() {
        // Fills lightColor with the "air_snow" light. Only its first three components are copied
        // into the sheet.
        getLandscapeContext().getLightColor(this.lightColor, 0.0F, "air_snow");
        SnowSheet snowSheet = this.sheet;
        // Copy the RGB part of the light color into the sheet
        float[] colorVector = snowSheet.getColorVector();
        float[] fArr = this.lightColor;
        colorVector[0] = fArr[0];
        colorVector[1] = fArr[1];
        colorVector[2] = fArr[2];
    }

    private final void update() {
        SnowInfo snowInfo = getLandscapeContext().weatherController.getModel().weather.snow;
        // Snow shows for plain snowfall or a storm. When hidden, density, mode, wind and light
        // keep their previous values.
        boolean visible = snowInfo.isSnowing() || snowInfo.isSnowStorm();
        SnowSheet snowSheet = this.sheet;
        snowSheet.setVisible(visible);
        if (!visible) {
            return;
        }
        // A null or "unknown" intensity becomes "regular". A name missing from the density table
        // is reported and also becomes "regular".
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
        // A NaN density falls back to 0.5.
        if (Float.isNaN(floatValue)) {
            floatValue = 0.5f;
            RsLog.log("SnowBox.update(), invalid intensity. intensity = \"" + intensity + "\"");
        }
        SnowSheet snowSheet2 = this.sheet;
        snowSheet2.setDensity(floatValue);
        SnowSheet snowSheet3 = this.sheet;
        snowSheet3.setMode(snowInfo.mode);
        float findSnowWindSpeed = findSnowWindSpeed();
        SnowSheet snowSheet4 = this.sheet;
        snowSheet4.setWindSpeedMs(findSnowWindSpeed);
        reflectLight();
    }

    @Override
    protected void doContentPlay(boolean play) {
        SnowSheet snowSheet = this.sheet;
        snowSheet.setPlay(play);
    }

    @Override
    protected void doContentVisible(boolean visible) {
        if (!visible) {
            SnowSheet snowSheet = this.sheet;
            snowSheet.setEnabled(false);
            return;
        }
        // The new sheet starts hidden so that update() decides its visibility. Its enabled and
        // play state are copied from the box.
        if (this.sheet == null) {
            Texture data = ((Texture) GlLibrary.Companion.getInstance().getCoreTexturesRepo().getSnowTextureTask().getTexture());
            SnowSheet snowSheet2 = new SnowSheet(data);
            this.sheet = snowSheet2;
            snowSheet2.setVisible(false);
            SnowSheet snowSheet3 = this.sheet;
            snowSheet3.setEnabled(isContentVisible());
            SnowSheet snowSheet4 = this.sheet;
            snowSheet4.setPlay(isContentPlay());
            SnowSheet snowSheet5 = this.sheet;
            addChild(snowSheet5);
        }
        // update() runs before enabling so the sheet is enabled with the current weather.
        update();
        SnowSheet snowSheet6 = this.sheet;
        snowSheet6.setEnabled(true);
    }

    @Override
    protected void doDispose() {
        DisplayObject sheetObject = this.sheet;
        if (sheetObject != null) {
            // Skips a sheet that is already disposed, so it is never disposed twice.
            if (!sheetObject.isDisposed()) {
                DisplayObject sheetObject2 = this.sheet;
                sheetObject2.dispose();
            }
        }
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        SnowSheet snowSheet = this.sheet;
        snowSheet.setSize((int)getWidth(), (int)getHeight());
        DisplayObject sheetObject = this.sheet;
        // Centers the sheet in the box: an 800x600 box puts it at (400, 300).
        sheetObject.setX(getWidth() / 2);
        DisplayObject sheetObject2 = this.sheet;
        sheetObject2.setY(getHeight() / 2);
    }

    @Override
    protected void doStageChange(Event e) {
        LandscapeContextDelta landscapeContextChangeEvent = (LandscapeContextDelta)e.data;
        // A weather or day change runs a full update(), which also reflects light. A light-only
        // change just recolors.
        if (!landscapeContextChangeEvent.weather && !landscapeContextChangeEvent.day) {
            if (landscapeContextChangeEvent.light) {
                reflectLight();
            }
        } else {
            update();
        }
    }
}
