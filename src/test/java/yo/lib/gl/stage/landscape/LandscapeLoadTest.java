package yo.lib.gl.stage.landscape;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landscape.LandscapeInfoCollection;
import landscape.test.TestHost;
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
        if (!LandscapeInfoCollection.INSTANCE.isInitialized()) LandscapeInfoCollection.INSTANCE.initialize();
        context = new LandscapeContext(new Stage(new GlRenderer()));
    }

    private LandscapeLoadTask load(String id) {
        AtomicReference<LandscapeLoadTask> task = new AtomicReference<>();
        context.getRenderer().getThreadController().post(() -> {
            LandscapeLoadTask t = LandscapeLoadTaskFactory.build(context, id);
            t.start();
            task.set(t);
        });
        TestHost.runUntil(() -> task.get() != null && task.get().isFinished());
        return task.get();
    }

    static File makeFolder(File dir, String name) throws Exception {
        TestHost.writeText(new File(dir, "landscape.ywlj"), "{\"name\": \"" + name + "\", \"width\": 400, \"height\": 300, \"horizonLevel\": 100}");
        TestHost.writePng(new File(dir, "photo.png"), 200, 150, 0xff336699);
        TestHost.writePng(new File(dir, "mask.png"), 200, 150, 0x00000000);
        return dir;
    }

    @Test
    public void loadsClassAndFolder() throws Exception {
        if (LandscapeInfoCollection.getInfo("valley") == null) {
            LandscapeInfoCollection.addInfo(NativeLandscapes.createInfo("landscape", "valley"));
        }
        LandscapeLoadTask classTask = load("valley");
        assertTrue(String.valueOf(classTask.getError()), classTask.isSuccess());
        assertEquals("Valley", classTask.getLandscape().getInfo().getManifest().getName());

        File folder = makeFolder(temp.newFolder("field"), "Field");
        LandscapeLoadTask task = load(folder.getPath());
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        PhotoLandscape landscape = (PhotoLandscape) task.getLandscape();
        assertEquals("Field", landscape.toString());
    }
}
