/*
 * Runs the landscape library end to end under Robolectric. It writes two small landscapes to a
 * temp folder, each a manifest, a solid photo and a mask. It loads one by folder path and one by a
 * URL on a local FileServer that is set as the landscape server base. Both loads share one
 * LandscapeContext and stage, and their results go into the same box. show queues each load on the
 * renderer's thread and waits on a latch until the load callback has run.
 */
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.landscape.LandscapeInfoCollection;
import kit.base.AppHost;
import landscape.server.FileServer;
import mp.app.lib.gl.stage.context.LandscapeContext;
import mp.app.lib.model.server.LandscapeServer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.gl.display.RsBox;
import rs.lib.mp.gl.render.GlRenderer;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.landscape.LandscapeView;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library as an app uses it, with Robolectric as the Android host: it loads a landscape from
 * a folder and one from the landscape server, lays each out in a 800 x 480 viewport, zooms at a
 * point, pans, and prints what it got.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeExample {
    private LandscapeContext context;
    private RsBox box;

    @Test
    public void run() throws Exception {
        File work = Files.createTempDirectory("landscape-example").toFile();
        new AppHost(RuntimeEnvironment.getApplication(), new File("src/main/assets"));
        LandscapeInfoCollection.INSTANCE.initialize();
        Stage stage = new Stage(new GlRenderer());
        // The 800 x 480 stage size is the viewport the loaded landscape is laid out in.
        stage.setSize(800, 480);
        box = new RsBox();
        stage.addChild(box);
        context = new LandscapeContext(stage);

        show(makeLandscape(new File(work, "lake"), "Lake").getPath());

        FileServer server = new FileServer(new File(work, "server"));
        // The base URL has to be set before show builds the id "<base>/l/dunes" from it.
        LandscapeServer.setBaseUrl(server.start());
        // The server's root is the work/server folder, so these files end up under the URL path
        // /l/dunes.
        makeLandscape(new File(work, "server/l/dunes"), "Dunes");
        show(LandscapeServer.getBaseUrl() + "/l/dunes");
        // The server is stopped only after show returns, and show returns only once the load
        // callback has run.
        server.stop();
    }

    /** A manifest, a photo and a mask, clear above row 60 and opaque below it. */
    private static File makeLandscape(File dir, String name) throws Exception {
        dir.mkdirs();
        // The manifest declares a 640 x 480 landscape, while the photo and mask written below are
        // 320 x 240.
        String manifest = "{\"name\": \"" + name + "\", \"width\": 640, \"height\": 480, \"horizonLevel\": 240,"
                + " \"landscape\": {\"pivot\": {\"x\": 320, \"y\": 400}, \"undisclosedSize\": {\"width\": 480, \"height\": 320}}}";
        Files.write(new File(dir, "landscape.ywlj").toPath(), manifest.getBytes("UTF-8"));
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff4a7a3a);
        save(photo, new File(dir, "photo.png"));
        Bitmap mask = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap starts fully transparent, so rows 0 to 59 stay clear and rows 60
        // to 239 become opaque black.
        for (int y = 60; y < 240; y++) {
            for (int x = 0; x < 320; x++) mask.setPixel(x, y, 0xff000000);
        }
        save(mask, new File(dir, "mask.png"));
        return dir;
    }

    private static void save(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Loads the landscape on the renderer's thread, puts it on stage, zooms, pans and prints. */
    private void show(String landscapeId) throws Exception {
        // A count of one is released by the single finish callback.
        CountDownLatch done = new CountDownLatch(1);
        context.getRenderer().getThreadController().post(() -> {
            LandscapeLoadTask task = LandscapeLoadTaskFactory.build(context, landscapeId);
            task.onFinishCallback = event -> {
                if (!task.isSuccess()) {
                    System.out.println("load failed: " + task.getError().getMessage());
                } else {
                    box.addChild(task.getLandscape());
                    // The view is taken as the first child of the root part's first child.
                    LandscapeView view = (LandscapeView) task.getLandscape().rootPart.children.get(0).children.get(0);
                    System.out.println(task.getLandscape().getInfo().getManifest().getName() + ": laid out " + view.getTransform());
                    view.setZoom(view.getZoom() * 1.5f, 400, 300);
                    view.shiftPan(40, 20);
                    System.out.println("  zoomed and panned " + view.getTransform());
                    // Occlusion is turned into land alpha with 1 - value, sampled once in the
                    // upper part of the viewport and once in the lower part.
                    System.out.println("  land alpha at (400, 100) " + (1 - view.findShinerOcclusion(400, 100, 0))
                            + ", at (400, 400) " + (1 - view.findShinerOcclusion(400, 400, 0)));
                    // Removing the landscape leaves the box empty for the next show call.
                    box.removeChild(task.getLandscape());
                }
                // The countdown runs on both the success and the failure branch, so the wait loop
                // below ends either way.
                done.countDown();
            };
            task.start();
        });
        while (done.getCount() > 0) {
            // Idling the main looper lets work queued there run while this thread waits.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
