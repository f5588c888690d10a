/*
 * Tests the landscape manifest model with Robolectric. The same manifest is loaded from a folder,
 * a zip file, an assets URI and a content URI. The JSON is parsed, sealed, written back and
 * deep-copied. Views are edited until sealing, and water types and flows are parsed. Bad input
 * must be rejected or clamped. Further cases cover view and photo-stat JSON and orientation
 * transforms. Disk loads run through one helper that waits for the task and records which thread
 * ran its finish callback.
 */
package app.landscape;

import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kit.base.AppHost;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import landscape.test.TestHost;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.geom.Point;
import rs.lib.mp.geom.Rectangle;
import rs.lib.mp.geom.Size;
import rs.lib.mp.json.JsonUtil;
import yo.lib.gl.stage.landscape.LandscapeManifestDiskLoadTask;
import yo.lib.gl.stage.landscape.LandscapeManifestIo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * "portrait" is read as orientation 1 and "landscape" as orientation 2, as the assertions on
     * pivot y 340 and undisclosed width 1000 show. The two views listed here add to the main view,
     * giving three.
     */
    static final String MANIFEST = """
        {"name": "Lake", "type": "picture", "version": 3,
         "portrait": {"pivot": {"x": 120, "y": 340}, "undisclosedSize": {"width": 600, "height": 800}},
         "landscape": {"pivot": {"x": 500, "y": 300}, "undisclosedSize": {"width": 1000, "height": 700}},
         "width": 1000, "height": 800, "horizonLevel": 250, "wantSky": false, "rotation": 90, "panDown": false,
         "maskBlurRadius": 0.5, "depthMap": {"nearMeters": 100, "farMeters": 2000},
         "parallaxMap": {"radiusFactor": {"x": 0.2, "y": 0.1}},
         "water": {"type": "far", "color": "ff8000", "horizonLevel": 250, "reflectionShift": 100},
         "views": [{"id": "dusk", "parallaxMap": {"radiusFactor": 0.3}}, {"id": "night", "water": {}}]}""";

    @Before
    public void setUp() {
        TestHost.start();
    }

    private Thread finishThread;

    private LandscapeManifestDiskLoadTask load(Uri uri) {
        LandscapeManifestDiskLoadTask task = new LandscapeManifestDiskLoadTask(uri);
        // The thread is captured so the test can check that finish callbacks arrive on the main
        // looper.
        task.onFinishCallback = e -> finishThread = Thread.currentThread();
        task.start();
        TestHost.runUntil(task::isFinished);
        return task;
    }

    private static byte[] zip(String entry, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A non-manifest entry comes first, so the loader has to look for the manifest entry
            // rather than read the first one.
            zip.putNextEntry(new ZipEntry("photo.jpg"));
            zip.write(new byte[]{1, 2, 3});
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private Uri zipFile(String entry, String text) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), zip(entry, text));
        return Uri.fromFile(file);
    }

    @Test
    public void loadsOneManifestFromFolderZipAssetsAndContent() throws Exception {
        // The bundled valley manifest is reused, so every source must yield the same values as the
        // assets copy.
        String text = Files.readString(new File("src/main/assets/landscape/valley/landscape.ywlj").toPath());
        File dir = tmp.newFolder("valley");
        TestHost.writeText(new File(dir, "landscape.ywlj"), text);
        Uri content = Uri.parse("content://docs/valley.zip");
        byte[] zipped = zip("valley/landscape.ywlj", text);
        // Robolectric's content resolver serves the zipped bytes for this content URI on every
        // open.
        shadowOf(AppHost.getInstance().getContext().getContentResolver())
                .registerInputStreamSupplier(content, () -> new ByteArrayInputStream(zipped));

        for (Uri uri : new Uri[]{Uri.fromFile(dir), zipFile("valley/landscape.ywlj", text),
                Uri.parse("assets://landscape/valley"), content}) {
            LandscapeManifestDiskLoadTask task = load(uri);
            assertTrue(uri + ": " + task.getError(), task.isSuccess());
            assertSame(Looper.getMainLooper().getThread(), finishThread);
            LandscapeManifest m = task.getResult();
            assertEquals("Valley", m.getName());
            assertEquals(520, m.getMainView().getHorizonLevel());
            assertEquals(800f, m.getOrientationInfo(2).getPivot().x, 0f);
        }
    }

    @Test
    public void readsWritesBackAndCopies() throws Exception {
        LandscapeManifest m = LandscapeManifestIo.loadJson(new ByteArrayInputStream(MANIFEST.getBytes(StandardCharsets.UTF_8)));
        // Sealing comes after loading, so later edits to this manifest's parts are expected to
        // throw.
        m.seal();
        assertEquals("Lake", m.getName());
        assertEquals(3, m.getVersion());
        assertEquals(340f, m.getOrientationInfo(1).getPivot().y, 0f);
        assertEquals(1000f, m.getOrientationInfo(2).getUndisclosedSize().width, 0f);
        LandscapeViewManifest main = m.getMainView();
        assertEquals(250, main.getHorizonLevel());
        assertFalse(main.isWantSky());
        assertEquals(90, main.getRotation());
        assertEquals(0.5f, main.getMaskBlurRadius(), 0f);
        assertEquals(0.1f, main.getParallaxMap().getRadiusFactor().y, 0f);
        WaterInfo water = main.getWater();
        assertEquals(WaterInfo.WaterType.FAR, water.getWaterType());
        // The hex color string becomes RGBA floats: "ff8000" gives red 1, green 128/255, blue 0
        // and alpha 1.
        assertArrayEquals(new float[]{1f, 128 / 255f, 0f, 1f}, water.getColor(), 1e-6f);
        // setViewport(width 1000) after reading: fov 90 gives focal length 1, horizon 250 gives 26.57 deg
        assertEquals(1f, water.getFocalLength(), 1e-6f);
        assertEquals(26.565f, water.getViewAngle(), 1e-3f);
        assertEquals(0.1f, water.getReflectionShift(), 1e-6f);
        // Three views are expected: the main view plus dusk and night.
        assertEquals(3, m.getViews().size());
        assertEquals("dusk", m.getViews().get(1).getSourceId());
        // A single number for radiusFactor is read into x, here 0.3.
        assertEquals(0.3f, m.getViews().get(1).getParallaxMap().getRadiusFactor().x, 0f);
        assertTrue(m.hasView("night"));
        // An empty "water" object takes the manifest defaults: the lake
        WaterInfo lake = new WaterInfo();
        lake.applyLakeDefaults();
        WaterInfo defaults = m.getViews().get(2).getWater();
        // An empty water object yields the manifest's shared defaults instance, which has the lake
        // defaults.
        assertSame(m.getDefaults().water, defaults);
        assertArrayEquals(lake.getColor(), defaults.getColor(), 0f);

        String json = m.toJsonString();
        LandscapeManifest back = new LandscapeManifest();
        back.loadJson(json);
        // A manifest read with loadJson on its own instance comes back sealed.
        assertTrue(back.isSealed());
        assertEquals(m.getOrientationInfo(1), back.getOrientationInfo(1));
        assertFalse(back.getMainView().isWantSky());
        assertEquals(90, back.getMainView().getRotation());
        // Writing, reading and writing again gives the same JSON string.
        assertEquals(json, back.toJsonString());
        assertFalse(back.panDown);
        assertEquals(3, back.getViews().size());
        assertTrue(back.hasView("dusk") && back.hasView("night"));

        // The copy is deep: name, pivot and horizon edits on it leave m's JSON unchanged.
        LandscapeManifest copy = m.copy();
        assertEquals(json, copy.toJsonString());
        copy.setName("Copy");
        copy.getOrientationInfo(1).getPivot().x = 1;
        copy.getMainView().setHorizonLevel(10);
        assertEquals(json, m.toJsonString());
        assertEquals(10, copy.getMainView().getHorizonLevel());
        // panDown true survives a write and read, as false did above.
        copy.panDown = true;
        LandscapeManifest panning = new LandscapeManifest();
        panning.loadJson(copy.toJsonString());
        assertTrue(panning.panDown);
    }

    @Test
    public void viewIsEditedUntilSealed() {
        LandscapeManifest m = new LandscapeManifest();
        LandscapeViewManifest v = m.getMainView();
        // Rotation wraps modulo 360: 350 + 20 = 370 gives 10, and 10 - 30 = -20 gives 340.
        v.rotate(350);
        v.rotate(20);
        assertEquals(10, v.getRotation());
        v.rotate(-30);
        assertEquals(340, v.getRotation());
        // A horizon level of 0 still counts as set; only clearHorizonLevel unsets it.
        v.setHorizonLevel(0);
        assertTrue(v.hasHorizonLevel());
        v.clearHorizonLevel();
        assertFalse(v.hasHorizonLevel());
        v.setMaskBlurRadius(0.4f);
        v.setMaskBlurScale(0.3f);
        // resetMask drops both mask settings: the radius becomes NaN and the scale 1.
        v.resetMask();
        assertTrue(Float.isNaN(v.getMaskBlurRadius()));
        assertEquals(1f, v.getMaskBlurScale(), 0f);
        LandscapeManifest.OrientationInfo o = new LandscapeManifest.OrientationInfo();
        o.setPivot(new Point(1, 2));
        o.setUndisclosedSize(new Size(30, 40));
        m.setOrientationInfo(1, o);
        assertSame(o, m.getOrientationInfo(1));
        m.clearOrientations();
        assertNull(m.getOrientationInfo(1));
        // o is put back as orientation 2 so that sealing m also seals o, which is why o.setPivot
        // throws below.
        m.setOrientationInfo(2, o);

        // After sealing, setters on the view, on the orientation info and on the manifest all
        // throw IllegalStateException.
        m.seal();
        assertThrows(IllegalStateException.class, () -> v.setHorizonLevel(5));
        assertThrows(IllegalStateException.class, () -> v.setMaskBlurRadius(0.2f));
        assertThrows(IllegalStateException.class, v::resetMask);
        assertThrows(IllegalStateException.class, () -> o.setPivot(new Point()));
        assertThrows(IllegalStateException.class, () -> m.setOrientationInfo(1, o));
        assertThrows(IllegalStateException.class, m::clearOrientations);
    }

    private static String q(String json) {
        // Lets JSON be written with single quotes inside Java strings.
        return json.replace('\'', '"');
    }

    private static JsonObject obj(String json) {
        return (JsonObject) JsonUtil.parse(q(json));
    }

    private static WaterInfo water(String json) {
        WaterInfo w = new WaterInfo();
        w.loadFromJson(obj(json));
        return w;
    }

    @Test
    public void waterTypesFlowsAndCopy() {
        // With no flow direction given, near water flows freely and its flow direction y stays 0.
        WaterInfo near = water("{'type': 'near', 'color': '000000'}");
        assertEquals(WaterInfo.WaterType.NEAR, near.getWaterType());
        assertEquals(WaterInfo.FlowType.FREE, near.getFlowType());
        assertEquals(0f, near.getFlowDirection().y, 0f);
        // Ocean water gets the OCEAN flag and a semicircle flow even when a river direction is
        // also given. 180 degrees gives a flow direction y of 1.
        WaterInfo ocean = water("{'type': 'ocean', 'color': '000000',"
                + " 'oceanFlowDirectionDegrees': 180, 'riverFlowDirectionDegrees': 0}");
        assertEquals(WaterInfo.WaterType.OCEAN, ocean.getWaterType());
        assertTrue(ocean.getFlags().contains("OCEAN"));
        assertEquals(WaterInfo.FlowType.SEMICIRCLE, ocean.getFlowType());
        assertEquals(1f, ocean.getFlowDirection().y, 1e-6f);
        // A river direction on near water fixes the flow; 0 degrees gives y = -1, opposite to 180
        // above.
        WaterInfo river = water("{'type': 'near', 'color': '000000', 'riverFlowDirectionDegrees': 0}");
        assertEquals(WaterInfo.FlowType.FIXED, river.getFlowType());
        assertEquals(-1f, river.getFlowDirection().y, 1e-6f);

        // The copy is deep: changing its color array, flags and flow vector leaves the ocean's
        // unchanged.
        WaterInfo copy = ocean.copy();
        copy.getColor()[0] = 1f;
        copy.getFlags().clear();
        copy.getFlowDirection().y = 0f;
        assertEquals(0f, ocean.getColor()[0], 0f);
        assertEquals(1, ocean.getFlags().size());
        assertEquals(1f, ocean.getFlowDirection().y, 1e-6f);
    }

    @Test
    public void handledErrors() throws Exception {
        LandscapeManifest m = new LandscapeManifest();
        // An unknown value for entrance is rejected with IllegalArgumentException rather than
        // ignored.
        assertThrows(IllegalArgumentException.class, () -> m.loadJson(q("{'entrance': 'sudden'}")));
        LandscapeManifest noWidth = new LandscapeManifest();
        // An undisclosed size without a width drops the whole orientation entry.
        noWidth.loadJson(q("{'portrait': {'pivot': {'x': 1, 'y': 2}, 'undisclosedSize': {'height': 5}}}"));
        assertNull(noWidth.getOrientationInfo(1));
        LandscapeManifest negativeBlur = new LandscapeManifest();
        // A negative mask blur radius is clamped to 0.
        negativeBlur.loadJson(q("{'maskBlurRadius': -0.2}"));
        assertEquals(0f, negativeBlur.getMainView().getMaskBlurRadius(), 0f);

        // A zip whose only manifest-like entry is landscape.json fails with "Missing info zip
        // entry".
        LandscapeManifestDiskLoadTask task = load(zipFile("landscape.json", "{}"));
        assertEquals("Missing info zip entry", task.getError().getMessage());

        File dir = tmp.newFolder("bad");
        File manifest = new File(dir, "landscape.ywlj");
        // A truncated manifest fails with a "Manifest JSON error" message, and the file is deleted
        // from the folder.
        TestHost.writeText(manifest, "{\"name\": ");
        task = load(Uri.fromFile(dir));
        assertTrue(task.getError().getMessage(), task.getError().getMessage().startsWith("Manifest JSON error"));
        assertFalse(manifest.exists());

        // An unsupported scheme such as ftp ends the task with an error.
        task = load(Uri.parse("ftp://host/landscape"));
        assertNotNull(task.getError());
    }

    @Test
    public void maskStatsAndOrientationRoundTrip() {
        LandscapeInfo info = new LandscapeInfo("test");
        LandscapeViewInfo view = new LandscapeViewInfo(info);
        // maskRect is read from a comma-separated string as x, y, width, height; the negative
        // height -4 is kept as given.
        view.readJson(obj("{'id': 'dusk', 'water': {'maskRect': '10, 20.5, 300, -4'}}"));
        assertEquals(new Rectangle(10f, 20.5f, 300f, -4f), view.getWater().getMaskRect());
        Map<String, JsonElement> map = new LinkedHashMap<>();
        view.writeJson(map);
        LandscapeViewInfo back = new LandscapeViewInfo(info);
        back.readJson(new JsonObject(map));
        assertEquals("dusk", back.getId());
        assertEquals(view.getWater().getMaskRect(), back.getWater().getMaskRect());
        // The view copy is deep, so moving the copy's mask rect leaves the view's x at 10.
        LandscapeViewInfo copy = view.copy(info);
        copy.getWater().getMaskRect().setX(0f);
        assertEquals(10f, view.getWater().getMaskRect().getX(), 0f);

        PhotoStats stats = new PhotoStats();
        // 5000000000 exceeds the Int range, so the JSON round trip must keep the like count as a
        // long.
        stats.setLikesCount(5000000000L);
        stats.setDownloadsCount(7);
        PhotoStats stats2 = PhotoStats.companion.fromJsonString(stats.toJsonString());
        assertEquals(5000000000L, stats2.getLikesCount());
        assertEquals(7, stats2.getDownloadsCount());

        LandscapeInfo.OrientationInfo o = new LandscapeInfo.OrientationInfo();
        // An orientation without a transform writes no JSON and returns null.
        assertNull(o.toJson());
        o.transform = new ViewTransform();
        o.transform.scale = 1.5f;
        o.transform.getPan().set(10f, -4f);
        LandscapeInfo.OrientationInfo o2 = LandscapeInfo.OrientationInfo.OrientationInfoParser.parse(o.toJson());
        assertEquals(1.5f, o2.transform.scale, 0f);
        assertEquals(o.transform.getPan(), o2.transform.getPan());
    }
}
