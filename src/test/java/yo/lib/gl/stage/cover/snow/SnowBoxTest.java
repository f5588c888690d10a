/*
 * Drives the snow sheet inside a landscape's precipitation box from the weather model and the
 * landscape context. Each test sets fields on the shared snow model and applies a change on the
 * renderer's thread so the context reports it. It then reads the sheet's visibility, density,
 * mode, wind, colour, size and position. The sheet is fetched only after show() puts the landscape
 * on the 800 x 600 stage.
 */
package yo.lib.gl.stage.cover.snow;

import app.landscape.LandscapeInfo;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import landscape.test.TestHost;
import mp.app.lib.gl.stage.context.LandscapeContext;
import mp.app.lib.model.weather.part.SnowInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.display.Stage;
import rs.lib.mp.gl.render.GlRenderer;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.landscape.Landscape;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SnowBoxTest {
    private LandscapeContext context;
    private SnowInfo snow;
    private Stage stage;
    private Landscape landscape;

    @Before
    public void setUp() {
        TestHost.start();
        stage = new Stage(new GlRenderer());
        stage.setSize(800, 600);
        context = new LandscapeContext(stage);
        snow = context.weatherController.getModel().weather.snow;
        landscape = new Landscape();
        landscape.init(context, new LandscapeInfo("some.id"));
    }

    /**
     * Adds the landscape to the stage on the renderer's thread and returns the snow box's first
     * child, which the casts require to be a SnowSheet.
     */
    private SnowSheet show() {
        TestHost.gl(context, () -> stage.addChild(landscape));
        return (SnowSheet) ((PrecipiBox) landscape.getPrecipiBox()).snowBox.getChildren().get(0);
    }

    /** Makes the host's change on the renderer's thread, then waits there for the context to send it. */
    private void change(TestHost.Body change) {
        TestHost.gl(context, change);
        TestHost.gl(context, () -> {});
    }

    private void weatherChanged() {
        // Raising the weather flag on the context's delta is how model edits made outside the
        // context reach the sheet.
        change(() -> context.requireDelta().weather = true);
    }

    private static void assertRgb(SnowSheet sheet, float r, float g, float b) {
        assertArrayEquals(new float[]{r, g, b}, sheet.getColorVector(), 1e-6f);
    }

    @Test
    public void landscapeOnStageShowsSnowSheet() {
        snow.setSnowing(true);
        snow.intensity = "heavy";
        snow.mode = "flakes";
        change(() -> {
            context.setWindSpeed(3f);
            context.light.setColor(0x336699);
        });
        SnowSheet sheet = show();
        assertTrue(sheet.isVisible());
        assertTrue(sheet.isEnabled());
        // Heavy intensity gives density 1.
        assertEquals(1f, sheet.getDensity(), 0f);
        assertEquals("flakes", sheet.getMode());
        assertEquals(3f, sheet.getWindSpeedMs(), 0f);
        // The light colour 0x336699 becomes its three channels divided by 255.
        assertRgb(sheet, 0x33 / 255f, 0x66 / 255f, 0x99 / 255f);
        // The sheet is centred on the stage, at half of 800 x 600.
        assertEquals(400f, sheet.getX(), 0f);
        assertEquals(300f, sheet.getY(), 0f);
    }

    @Test
    public void shownOnlyWhileSnowingOrStorm() {
        SnowSheet sheet = show();
        assertFalse(sheet.isVisible());
        snow.setSnowStorm(true);
        weatherChanged();
        assertTrue(sheet.isVisible());
        // A storm alone shows the sheet, and its wind of 5 comes without any wind speed set on the
        // context.
        assertEquals(5f, sheet.getWindSpeedMs(), 0f);
        snow.setSnowStorm(false);
        snow.setSnowing(true);
        snow.intensity = "heavy";
        weatherChanged();
        assertTrue(sheet.isVisible());
        assertEquals(1f, sheet.getDensity(), 0f);
        snow.setSnowing(false);
        weatherChanged();
        assertFalse(sheet.isVisible());
    }

    @Test
    public void missingUnknownOrStrangeIntensityIsRegular() {
        snow.setSnowing(true);
        snow.intensity = "light";
        SnowSheet sheet = show();
        PrintStream err = System.err;
        ByteArrayOutputStream reports = new ByteArrayOutputStream();
        // Standard error is captured to see which intensities get reported, and it is put back in
        // the finally block so later tests still print.
        System.setErr(new PrintStream(reports, true));
        try {
            for (String intensity : new String[]{null, "unknown", "bogus"}) {
                // Zeroing the density first proves each pass writes 0.6 afresh rather than keeping
                // an earlier value.
                sheet.setDensity(0f);
                reports.reset();
                snow.intensity = intensity;
                weatherChanged();
                assertEquals(intensity, 0.6f, sheet.getDensity(), 0f);
                // Null and "unknown" fall back quietly; only "bogus" prints the report.
                assertEquals(intensity, "bogus".equals(intensity), reports.toString().contains("Unexpected intensity"));
            }
        } finally {
            System.setErr(err);
        }
    }

    @Test
    public void contextChanges() {
        snow.setSnowing(true);
        SnowSheet sheet = show();
        snow.intensity = "heavy";
        // A day change also re-reads the intensity, so heavy gives density 1.
        change(() -> context.requireDelta().day = true);
        assertEquals(1f, sheet.getDensity(), 0f);

        snow.intensity = "light";
        change(() -> context.light.setColor(0xff0000));
        assertRgb(sheet, 1f, 0f, 0f);
        // A change to the light alone retints the sheet but leaves the density at 1, even though
        // the model now says light.
        assertEquals(1f, sheet.getDensity(), 0f);

        stage.setSize(200, 100);
        landscape.layout();
        assertEquals(200f, sheet.getWidth(), 0f);
        assertEquals(100f, sheet.getHeight(), 0f);
        // After the resize the sheet fills the 200 x 100 stage and stays centred at half of it.
        assertEquals(100f, sheet.getX(), 0f);
        assertEquals(50f, sheet.getY(), 0f);

        landscape.dispose();
        assertTrue(sheet.isDisposed());
    }
}
