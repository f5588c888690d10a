/*
 * Loads a small photo landscape from a temporary folder and checks its PhotoLandscapeView. The
 * checks cover layout, zoom and pan limits, rotation, stored transforms, animation, mask
 * occlusion, parallax, fade-in and tint, context restore, the photo sprite's quad, and actors.
 * Every look at the view runs inside gl(), on the renderer's thread, and TestHost.advance moves
 * the looper clock between those blocks so frames fall due. Extra folders are built inside the
 * tests that need them, and private fields are read by reflection where there is no getter.
 */
package yo.lib.gl.stage.landscape.photo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landscape.LandscapeViewInfo;
import app.landscape.LandscapeInfoCollection;
import app.landscape.ViewTransform;
import landscape.test.TestHost;
import mp.app.lib.gl.stage.context.LandscapeContext;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.geom.Point;
import rs.lib.mp.gl.display.RsBox;
import rs.lib.mp.gl.render.GlRenderer;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.gl.stage.landscape.LandscapeView;

import static org.junit.Assert.*;

/**
 * A 400 x 300 manifest with a 200 x 150 photo (vector scale 0.5), laid out in a 400 x 300
 * viewport: the default transform fits the undisclosed size, scale 4, and puts the pivot at the
 * bottom centre.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeViewTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private LandscapeContext context;
    private Stage stage;
    private RsBox box;
    private PhotoLandscape landscape;
    private PhotoLandscapeView view;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        if (!LandscapeInfoCollection.INSTANCE.isInitialized()) LandscapeInfoCollection.INSTANCE.initialize();
        File dir = temp.newFolder("field");
        // Pivot, horizon and undisclosed size are in manifest units. At vector scale 0.5 the pivot
        // (200, 250) is photo pixel (100, 125).
        TestHost.writeText(new File(dir, "landscape.ywlj"), "{\"name\": \"Field\", \"width\": 400, \"height\": 300, \"horizonLevel\": 200,"
                + " \"landscape\": {\"pivot\": {\"x\": 200, \"y\": 250}, \"undisclosedSize\": {\"width\": 200, \"height\": 150}},"
                + " \"parallaxMap\": {\"radiusFactor\": 0, \"speedRps\": 0.5}}");
        TestHost.writePng(new File(dir, "photo.png"), 200, 150, 0xff336699);
        TestHost.writePng(new File(dir, "parallax.png"), 200, 150, 0xff808080);
        android.graphics.Bitmap mask = android.graphics.Bitmap.createBitmap(200, 150, android.graphics.Bitmap.Config.ARGB_8888);
        mask.eraseColor(0);
        // Rows 0 to 74, the top half, are opaque black; the bottom half stays clear.
        for (int y = 0; y < 75; y++) for (int x = 0; x < 200; x++) mask.setPixel(x, y, 0xff000000);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, "mask.png"))) {
            mask.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        stage = new Stage(new GlRenderer());
        stage.setSize(400, 300);
        context = new LandscapeContext(stage);
        LandscapeLoadTask task = TestHost.load(context, dir.getPath());
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        landscape = (PhotoLandscape) task.getLandscape();
        view = (PhotoLandscapeView) landscape.rootPart.children.get(0).children.get(0);
        box = new RsBox();
        stage.addChild(box);
        // The landscape is added on the renderer's thread, where it and its context live.
        gl(() -> box.addChild(landscape));
    }

    private void gl(TestHost.Body body) {
        TestHost.gl(context, body);
    }

    private DisplayObject land() {
        return view.landPart.dob;
    }

    private Point landPoint(float x, float y) {
        return land().globalToLocal(new Point(x, y), new Point());
    }

    private Container content() {
        // Looks for the land container's child named "land.content" and returns null when it is
        // absent, which the restore test polls for.
        for (DisplayObject d : view.landPart.getContainer().getChildren()) {
            if ("land.content".equals(d.name)) return (Container) d;
        }
        return null;
    }

    @Test
    public void laysOutZoomsAtAPointAndLimitsThePan() {
        gl(() -> {
            assertEquals(4f, view.getZoom(), 0f);
            // The bottom centre (200, 300) maps to the pivot (100, 125). The horizon, at 200
            // manifest units or photo row 100, lies 25 rows above the pivot. At zoom 4 that puts
            // it 100 px above 300, at 200. The sky model spans the 400 px width and the 200 px
            // above the horizon.
            assertEquals(new Point(100, 125), landPoint(200, 300));
            assertEquals(200f, view.getGlobalHorizonLevel(), 0.01f);
            assertEquals(400f, view.getSkyModel().getWidth(), 0f);
            assertEquals(200f, view.getSkyModel().getHeight(), 0f);

            Point before = landPoint(100, 200);
            // Zoom is held between 2 and 8, and the point passed in stays over the same land point
            // while zooming.
            view.setZoom(16, 100, 200);
            assertEquals(8f, view.getZoom(), 0f);
            assertEquals(before, landPoint(100, 200));
            view.setZoom(0.1f, 100, 200);
            assertEquals(2f, view.getZoom(), 0f);

            view.setZoom(8, 200, 300);
            // At zoom 8 the asserted limits are pan x up to 600 and y from 0 to 1200, with x
            // reaching at least -50.
            view.shiftPan(10000, -10000);
            assertEquals(new Point(600, 0), view.getTransform().getPan());
            ViewTransform t = new ViewTransform();
            t.scale = 8;
            t.getPan().set(-50, 5000);
            view.assignTransform(t);
            assertEquals(new Point(-50, 1200), view.getTransform().getPan());
            view.setXPanRatio(0.25f);
            // setXPanRatio sets only x; a ratio of 0.25 gives 300 at this zoom.
            assertEquals(300f, view.getTransform().getPan().x, 0f);
        });
    }

    @Test
    public void parallaxRadiusFollowsTheLoadedVectorScale() throws Exception {
        File dir = temp.newFolder("wide");
        TestHost.writeText(new File(dir, "landscape.ywlj"), "{\"name\": \"Wide\", \"width\": 600, \"height\": 400,"
                + " \"parallaxMap\": {\"radiusFactor\": {\"x\": 0.8, \"y\": 0.4}}}");
        TestHost.writePng(new File(dir, "photo.png"), 300, 200, 0xff336699);
        PhotoLandscape wide = (PhotoLandscape) TestHost.load(context, dir.getPath()).getLandscape();
        gl(() -> {
            Point radius = ((LandscapeView) wide.rootPart.children.get(0).children.get(0)).getLandParallaxRadiusVector();
            // Factors (0.8, 0.4) give a radius of (24, 12) for this 600 x 400 manifest with a 300
            // x 200 photo, which is vector scale 0.5.
            assertEquals(24f, radius.x, 1e-4f);
            assertEquals(12f, radius.y, 1e-4f);
        });
    }

    @Test
    public void placesATallPhotoRotatedBy270() throws Exception {
        File dir = temp.newFolder("tall");
        TestHost.writeText(new File(dir, "landscape.ywlj"), "{\"name\": \"Tall\", \"width\": 100, \"height\": 200, \"rotation\": 270}");
        TestHost.writePng(new File(dir, "photo.png"), 100, 200, 0xff336699);
        // Manifest and photo are both 100 x 200, so the vector scale is 1, and the rotation alone
        // turns the photo into the 200 x 100 box.
        PhotoLandscape tall = (PhotoLandscape) TestHost.load(context, dir.getPath()).getLandscape();
        gl(() -> {
            Container content = (Container) field(tall.rootPart.children.get(0).children.get(0), "content");
            // The photo's corners (100, 0) and (0, 200) land on the rotated box's (0, 0) and (200, 100).
            Point topRight = content.localToGlobal(new Point(100, 0));
            Point bottomLeft = content.localToGlobal(new Point(0, 200));
            assertArrayEquals(new float[]{0, 0, 200, 100}, new float[]{topRight.x, topRight.y, bottomLeft.x, bottomLeft.y}, 1e-3f);
        });
    }

    @Test
    public void restoresTheStoredTransformUnlessInMode4() {
        gl(() -> {
            ViewTransform stored = new ViewTransform();
            stored.scale = 3;
            stored.getPan().set(5, 7);
            // A transform stored for orientation 2 is used when the landscape is added again.
            landscape.getInfo().getInfoForOrientation(2).transform = stored;
            box.removeChild(landscape);
            box.addChild(landscape);
            assertEquals(stored.toString(), view.getTransform().toString());
            context.mode = 4;
            box.removeChild(landscape);
            box.addChild(landscape);
            // In mode 4 the stored transform is ignored and the default zoom 4 is used. After the
            // stage turns to 300 x 400 and is laid out again, the default becomes 1.5.
            assertEquals(4f, view.getZoom(), 0f);
            stage.setSize(300, 400);
            landscape.layout();
            assertEquals(1.5f, view.getZoom(), 0f);
        });
    }

    @Test
    public void animatesOnTheFramesAndJumpsToTheEnd() {
        ViewTransform end = new ViewTransform();
        end.scale = 6;
        gl(() -> view.animateTransform(end, 0.001f));
        // Half a second in, the zoom is halfway from 4 to 6.
        TestHost.advance(500);
        gl(() -> {
            assertEquals(5f, view.getZoom(), 0.001f);
            ViewTransform next = new ViewTransform();
            next.scale = 2;
            view.animateTransform(next, 0.001f);
        });
        TestHost.advance(250);
        gl(() -> {
            assertTrue(view.getZoom() < 6f && view.getZoom() > 5f);
            // shiftPan ends the running animation at once, at its end zoom of 2, and the next 250
            // ms shows that nothing is left running.
            view.shiftPan(0, 0);
            assertEquals(2f, view.getZoom(), 0f);
        });
        TestHost.advance(250);
        gl(() -> {
            assertEquals(2f, view.getZoom(), 0f);
            view.animateTransform(end, 0.001f);
        });
        // 1100 ms is enough for the animation from 2 to 6 to land exactly on 6.
        TestHost.advance(1100);
        gl(() -> assertEquals(6f, view.getZoom(), 0f));
    }

    @Test
    public void readsTheMaskForLandAndOcclusion() {
        gl(() -> {
            // At zoom 4 with the pivot at (200, 300), the opaque mask rows 0 to 74 cover global y
            // from -200 to 100, and the photo ends at 400. So y -100 is fully occluded and y 400
            // not at all. At y 110 the span of 40 reaches from 70 to 150, and 30 of those 80 px
            // lie above 100, giving 0.375. x -400 falls left of the photo.
            assertEquals(1f, view.findShinerOcclusion(200, -100, 40), 0f);
            assertEquals(0f, view.findShinerOcclusion(200, 400, 40), 0f);
            assertEquals(0.375f, view.findShinerOcclusion(200, 110, 40), 0.001f);
            assertEquals(1f, view.findShinerOcclusion(200, -300, 40), 0f);
            assertEquals(0f, view.findShinerOcclusion(-400, -100, 40), 0f);
        });
    }

    @Test
    public void turnsParallaxWhilePlaying() {
        gl(() -> {
            view.setDebugParallaxRadius(new Point(1, 0.5f));
            context.setParallaxEnabled(true);
            context.setParallaxAllowed(true);
            context.setPlay(true);
        });
        // Five 20 ms frames turn the vector by 100 ms worth of 0.5 rps.
        for (int i = 0; i < 5; i++) {
            TestHost.advance(20);
            gl(() -> { });
        }
        gl(() -> {
            double a = Math.toRadians(18);
            // The 18 degrees are 0.05 of a revolution. The x component is the sine of the angle's
            // cosine times 20, and the y component the sine of its sine times 10, for the debug
            // radius (1, 0.5).
            assertEquals(Math.sin(Math.cos(a)) * 20, view.getLandParallaxVector().x, 0.001);
            assertEquals(Math.sin(Math.sin(a)) * 10, view.getLandParallaxVector().y, 0.001);
            Point shift = view.projectShiftAtDistance(2001);
            // At distance 2001 the x shift is the parallax x times -0.25.
            assertEquals(-view.getLandParallaxVector().x * 0.5f * 0.5f, shift.x, 0.001f);

            view.setDebugParallaxSpeed(1);
        });
        TestHost.advance(100);
        gl(() -> {
            // At 1 rps, another 100 ms adds 36 degrees, 54 in all.
            assertEquals(Math.sin(Math.cos(Math.toRadians(54))) * 20, view.getLandParallaxVector().x, 0.001);
            context.setPlay(false);
        });
        TestHost.advance(100);
        gl(() -> {
            // With play off, the vector is back to zero after 100 ms.
            assertEquals(new Point(0, 0), view.getLandParallaxVector());
            view.setDebugParallaxFocus(0.7f);
            assertEquals(0.7f, view.getPhotoSprite().getParallaxFocus(), 0f);
        });
    }

    @Test
    public void fadesInTintsAndReloadsOnContextRestore() {
        AtomicReference<LandscapeStubOfSky> stub = new AtomicReference<>();
        gl(() -> {
            view.fadeIn();
            // The land container's first child is the sky stub shown while the content fades in.
            stub.set((LandscapeStubOfSky) view.landPart.getContainer().getChildren().get(0));
            assertEquals(0f, content().requestColorTransform()[3], 0f);
        });
        TestHost.advance(304);
        // About 300 ms in, the content alpha is near 0.5; 400 ms later it is 1 and the stub has
        // been disposed.
        gl(() -> assertEquals(0.5f, content().requestColorTransform()[3], 0.05f));
        TestHost.advance(400);
        gl(() -> {
            assertEquals(1f, content().requestColorTransform()[3], 0f);
            assertTrue(stub.get().isDisposed());
            context.light.setColor(0x336699);
        });
        // The tint is the light colour 0x336699 with each channel divided by 255, and alpha 1.
        gl(() -> assertArrayEquals(new float[]{0.2f, 0.4f, 0.6f, 1}, content().requestColorTransform(), 1e-6f));
        // With no default view id, a light change leaves the content untinted. The static id is
        // restored in the finally block so other tests still see "night".
        LandscapeViewInfo.defaultId = null;
        try {
            gl(() -> context.requireDelta().light = true);
            gl(() -> assertArrayEquals(new float[]{1, 1, 1, 1}, content().requestColorTransform(), 0f));
        } finally {
            LandscapeViewInfo.defaultId = "night";
        }
        AtomicReference<PhotoSprite> sprite = new AtomicReference<>();
        gl(() -> {
            sprite.set(view.getPhotoSprite());
            // Restoring the GL context rebuilds the photo sprite and the content over time, so the
            // loop polls on the renderer's thread until both are new. The rebuilt content comes
            // back at full alpha without fading again.
            context.getRenderer().restoreContext();
        });
        AtomicReference<Boolean> reloaded = new AtomicReference<>(false);
        TestHost.runUntil(() -> {
            gl(() -> reloaded.set(view.getPhotoSprite() != sprite.get() && content() != null));
            return reloaded.get();
        });
        gl(() -> assertEquals(1f, content().requestColorTransform()[3], 0f));
    }

    @Test
    public void spriteQuadHitAndParallax() {
        gl(() -> {
            PhotoSprite sprite = view.getPhotoSprite();
            assertFalse(sprite.hitTest(0, 10));
            assertTrue(sprite.hitTest(0.5f, 10));
            assertFalse(sprite.hitTest(100, 150));
            sprite.doRender(new float[16]);
            // The offset uniform is set only once a parallax radius exists, and the shader then
            // carries the PARALLAX define.
            assertFalse(uniforms(sprite).containsKey("offset"));
            sprite.setParallaxRadius(10, 5);
            sprite.doRender(new float[16]);
            assertTrue(uniforms(sprite).containsKey("offset"));
            assertTrue(((rs.lib.mp.gl.shader.Shader) field(sprite, "shader")).getDefines().contains("PARALLAX"));
            float[] v = (float[]) field(sprite, "myVertices");
            // Each vertex takes 8 floats, starting with position and then texture coordinates. A
            // radius of (10, 5) grows the 200 x 150 quad to x -10..220 and y -5..160. The texture
            // coordinates follow as -10 / 200 = -0.05 to 220 / 200 = 1.1, and -5 / 150 to 160 /
            // 150.
            assertArrayEquals(new float[]{-10, -5, -0.05f, -5 / 150f}, java.util.Arrays.copyOfRange(v, 0, 4), 1e-6f);
            assertArrayEquals(new float[]{220, -5, 1.1f, -5 / 150f}, java.util.Arrays.copyOfRange(v, 8, 12), 1e-6f);
            assertArrayEquals(new float[]{220, 160, 1.1f, 10 / 150f + 1}, java.util.Arrays.copyOfRange(v, 16, 20), 1e-6f);
            assertArrayEquals(new float[]{-10, 160, -0.05f, 10 / 150f + 1}, java.util.Arrays.copyOfRange(v, 24, 28), 1e-6f);
            // The two triangles share the diagonal from vertex 0 to vertex 2.
            assertArrayEquals(new short[]{0, 1, 2, 0, 2, 3}, (short[]) field(sprite, "myIndices"));
        });
    }

    private static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        // Climbs the superclass chain until a class declares the named field, so inherited private
        // fields are found too.
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    private static java.util.Map<?, ?> uniforms(PhotoSprite sprite) throws Exception {
        return ((rs.lib.mp.gl.shader.Shader) field(sprite, "shader")).getUniforms();
    }

    @Test
    public void actorFollowsPlayAndTicksOnStage() {
        AtomicLong ticked = new AtomicLong();
        // Adds up the milliseconds passed to tick and does nothing else.
        LandscapeActor actor = new LandscapeActor(view, null) {
            @Override
            protected void tick(long deltaMs) {
                ticked.addAndGet(deltaMs);
            }
        };
        gl(() -> {
            context.setPlay(true);
            box.addChild(actor);
            assertTrue(actor.isPlay());
            // Added while playing, the actor plays and shares the context's ticker.
            assertSame(context.ticker, actor.getTicker());
        });
        TestHost.advance(100);
        gl(() -> {
            // 100 ms of looper time arrives as 100 ms of ticks.
            assertEquals(100, ticked.get());
            context.setPlay(false);
            assertFalse(actor.isPlay());
            box.removeChild(actor);
            context.setPlay(true);
            assertFalse(actor.isPlay());
            // Once the actor is off the stage, play on the context no longer reaches it, and it
            // holds no ticker.
            assertNull(actor.getTicker());
        });
    }
}
