package yo.lib.gl.stage.cover.snow;

import app.landscape.LandscapeInfo;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import landscape.test.TestHost;
import mp.app.lib.gl.stage.context.LandscapeContext;
import mp.app.lib.gl.stage.context.LandscapeContextDelta;
import mp.app.lib.model.weather.part.SnowInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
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

    private SnowSheet show() {
        stage.addChild(landscape);
        return (SnowSheet) ((PrecipiBox) landscape.getPrecipiBox()).snowBox.getChildren().get(0);
    }

    private void change(boolean weather, boolean day, boolean light) {
        LandscapeContextDelta delta = new LandscapeContextDelta();
        delta.weather = weather;
        delta.day = day;
        delta.light = light;
        context.onChange.dispatch(new DeltaEvent(Event.change(), delta));
    }

    private static void assertRgb(SnowSheet sheet, float r, float g, float b) {
        assertArrayEquals(new float[]{r, g, b}, sheet.getColorVector(), 1e-6f);
    }

    @Test
    public void landscapeOnStageShowsSnowSheet() {
        snow.setSnowing(true);
        snow.intensity = "heavy";
        snow.mode = "flakes";
        context.setWindSpeed(3f);
        context.light.setColor(0x336699);
        SnowSheet sheet = show();
        assertTrue(sheet.isVisible());
        assertTrue(sheet.isEnabled());
        assertEquals(1f, sheet.getDensity(), 0f);
        assertEquals("flakes", sheet.getMode());
        assertEquals(3f, sheet.getWindSpeedMs(), 0f);
        assertRgb(sheet, 0x33 / 255f, 0x66 / 255f, 0x99 / 255f);
        assertEquals(400f, sheet.getX(), 0f);
        assertEquals(300f, sheet.getY(), 0f);
    }

    @Test
    public void shownOnlyWhileSnowingOrStorm() {
        SnowSheet sheet = show();
        assertFalse(sheet.isVisible());
        snow.setSnowStorm(true);
        change(true, false, false);
        assertTrue(sheet.isVisible());
        assertEquals(5f, sheet.getWindSpeedMs(), 0f);
        snow.setSnowStorm(false);
        change(true, false, false);
        assertFalse(sheet.isVisible());
    }

    @Test
    public void missingUnknownOrStrangeIntensityIsRegular() {
        snow.setSnowing(true);
        snow.intensity = "light";
        SnowSheet sheet = show();
        PrintStream err = System.err;
        ByteArrayOutputStream reports = new ByteArrayOutputStream();
        System.setErr(new PrintStream(reports, true));
        try {
            for (String intensity : new String[]{null, "unknown", "bogus"}) {
                sheet.setDensity(0f);
                reports.reset();
                snow.intensity = intensity;
                change(true, false, false);
                assertEquals(intensity, 0.6f, sheet.getDensity(), 0f);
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
        change(false, true, false);
        assertEquals(1f, sheet.getDensity(), 0f);

        snow.intensity = "light";
        context.light.setColor(0xff0000);
        change(false, false, true);
        assertRgb(sheet, 1f, 0f, 0f);
        assertEquals(1f, sheet.getDensity(), 0f);

        stage.setSize(200, 100);
        landscape.layout();
        assertEquals(200f, sheet.getWidth(), 0f);
        assertEquals(100f, sheet.getHeight(), 0f);
        assertEquals(100f, sheet.getX(), 0f);
        assertEquals(50f, sheet.getY(), 0f);

        landscape.dispose();
        assertTrue(sheet.isDisposed());
    }
}
