/*
 * Loads landscapes of each kind of id through LandscapeLoadTaskFactory on the renderer's thread
 * and checks the finished tasks. The ids are a native name, a folder path, a zip path and a URL on
 * a local file server. The helpers build small folders (a manifest, a one-colour photo and a clear
 * mask) and flat zips of them. The server case also follows the version check that marks
 * downloaded files for redownload. Bad ids, missing photos and loads cancelled right after start
 * must end in an exception, an error, or a cancelled and disposed state.
 */
package yo.lib.gl.stage.landscape;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landscape.LandscapeInfo;
import app.landscape.LandscapeInfoCollection;
import landscape.server.FileServer;
import landscape.test.TestHost;
import mp.app.lib.model.server.LandscapeServer;
import mp.app.lib.gl.stage.context.LandscapeContext;
import rs.lib.mp.display.Stage;
import rs.lib.mp.gl.render.GlRenderer;
import shared.model.assets.landscape.NativeLandscapes;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LandscapeLoadTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private LandscapeContext context;

    @Before
    public void setUp() {
        TestHost.start();
        // LandscapeInfoCollection.INSTANCE outlives a single test in the same process, so it is
        // initialised, and the valley info added, only when that has not been done before.
        if (!LandscapeInfoCollection.INSTANCE.isInitialized()) LandscapeInfoCollection.INSTANCE.initialize();
        context = new LandscapeContext(new Stage(new GlRenderer()));
        if (LandscapeInfoCollection.getInfo("valley") == null) {
            LandscapeInfoCollection.addInfo(NativeLandscapes.createInfo("landscape", "valley"));
        }
    }

    private LandscapeLoadTask load(String id) {
        return TestHost.load(context, id);
    }

    static File makeFolder(File dir, String name) throws Exception {
        // A 400 x 300 manifest over a 200 x 150 photo gives a vector scale of 0.5; the mask is
        // fully transparent.
        TestHost.writeText(new File(dir, "landscape.ywlj"), "{\"name\": \"" + name + "\", \"width\": 400, \"height\": 300, \"horizonLevel\": 100}");
        TestHost.writePng(new File(dir, "photo.png"), 200, 150, 0xff336699);
        TestHost.writePng(new File(dir, "mask.png"), 200, 150, 0x00000000);
        return dir;
    }

    static File makeZip(File zip, File folder) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Entries take only the file names, so the zip is flat, with the manifest at its root
            // as in the folder.
            for (File f : folder.listFiles()) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void loadsEachKindOfId() throws Exception {
        LandscapeLoadTask classTask = load("valley");
        assertTrue(String.valueOf(classTask.getError()), classTask.isSuccess());
        assertEquals("Valley", classTask.getLandscape().getInfo().getManifest().getName());

        File folder = makeFolder(temp.newFolder("field"), "Field");
        LandscapeLoadTask task = load(folder.getPath());
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        PhotoLandscape landscape = (PhotoLandscape) task.getLandscape();
        assertEquals("Field", landscape.toString());
        // The view's width is the photo's 200 pixels, not the manifest's 400.
        assertEquals(200, view(landscape).getWidth());

        File zip = makeZip(new File(temp.getRoot(), "meadow.zip"), makeFolder(temp.newFolder("meadow"), "Meadow"));
        LandscapeLoadTask zipTask = load(zip.getPath());
        assertTrue(String.valueOf(zipTask.getError()), zipTask.isSuccess());
        assertEquals("Meadow", zipTask.getLandscape().toString());

        FileServer server = new FileServer(temp.newFolder("server"));
        // Points the landscape server at the temporary file server; start() returns its base URL,
        // and stop() in the finally block shuts it down.
        LandscapeServer.setBaseUrl(server.start());
        try {
            makeFolder(new File(temp.getRoot(), "server/l/hill"), "Hill");
            String id = LandscapeServer.getBaseUrl() + "/l/hill";
            LandscapeLoadTask serverTask = load(id);
            assertTrue(String.valueOf(serverTask.getError()), serverTask.isSuccess());
            assertEquals("Hill", serverTask.getLandscape().toString());
            LandscapeInfo info = LandscapeInfoCollection.getInfo(id);
            // The download lands in a local directory keyed by the last part of the path, and the
            // files are given more than six days before they expire.
            assertTrue(new File(LandscapeServer.getLocalDirPath("hill"), "photo.png").isFile());
            assertTrue(info.getFilesExpirationGmt() > System.currentTimeMillis() + 6 * 86400000L);

            // a newer version on the server, found by a check that is due, marks the files for redownload
            TestHost.runUntil(() -> info.getServerVersionCheckTimestamp() != 0);
            TestHost.writeText(new File(temp.getRoot(), "server/l/hill/landscape.ywlj"), "{\"name\": \"Hill 2\", \"version\": 2, \"width\": 400, \"height\": 300}");
            // Backdating the last check by two days makes the next load run the check. That load
            // still returns the stored "Hill", while the check finds version 2 and flags a
            // redownload.
            info.setServerVersionCheckTimestamp(System.currentTimeMillis() - 2 * 86400000L);
            assertEquals("Hill", load(id).getLandscape().toString());
            TestHost.runUntil(info::isRedownloadPending);
            // This load fetches the new files and clears the flag.
            LandscapeLoadTask again = load(id);
            assertTrue(String.valueOf(again.getError()), again.isSuccess());
            assertEquals("Hill 2", again.getLandscape().toString());
            assertFalse(info.isRedownloadPending());
        } finally {
            server.stop();
        }
    }

    private static PhotoLandscapeView view(PhotoLandscape landscape) {
        // The photo view is the first child of the root part's first child.
        return (PhotoLandscapeView) landscape.rootPart.children.get(0).children.get(0);
    }

    @Test
    public void endsBadLoads() throws Exception {
        try {
            // The "#temp" id is refused while the task is being built, before any load starts.
            LandscapeLoadTaskFactory.build(context, "#temp");
            fail();
        } catch (IllegalArgumentException e) {
        }
        File noPhoto = makeFolder(temp.newFolder("empty"), "Empty");
        new File(noPhoto, "photo.png").delete();
        // Without photo.png the load finishes with an error rather than a landscape.
        LandscapeLoadTask failed = load(noPhoto.getPath());
        assertNotNull(failed.getError());

        AtomicReference<LandscapeLoadTask> task = new AtomicReference<>();
        String path = makeFolder(temp.newFolder("cancelled"), "Cancelled").getPath();
        for (String id : new String[]{"valley", path}) {
            task.set(null);
            // Building, starting and cancelling run in one renderer task, so the cancel comes
            // before any later loading step. The wait below is only for the task to be published,
            // not for it to finish.
            context.getRenderer().getThreadController().post(() -> {
                LandscapeLoadTask t = LandscapeLoadTaskFactory.build(context, id);
                t.start();
                t.cancel();
                task.set(t);
            });
            TestHost.runUntil(() -> task.get() != null);
            assertTrue(id, task.get().isCancelled());
        }
        // This checks the last id, the folder path: its cancelled landscape has been disposed.
        assertTrue(task.get().getLandscape().isDisposed());
    }
}
