/*
 * Tests LandscapeInfoCollection with Robolectric. Changes are batched into one delta event, and
 * the collection rejects bad ids. stopValidation plus validate dispatches at once. A server check
 * flags a redownload. An info loaded on the GlRenderer thread copies the collection's data and
 * follows later changes. Each delta event is recorded by one listener; helpers run the main looper
 * or post work to the renderer thread.
 */
package app.landscape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import landscape.test.TestHost;
import mp.app.lib.model.server.LandscapeServer;
import rs.lib.mp.RsDebug;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.render.GlRenderer;
import rs.lib.mp.task.Task;
import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask;
import yo.lib.gl.stage.landscape.LandscapeManifestIo;

@RunWith(RobolectricTestRunner.class)
public class InfoCollectionTest {
    /**
     * The collection is a singleton shared by all tests, so this static counter keeps every
     * generated id unique.
     */
    private static int counter;
    private final List<DeltaMap> events = new ArrayList<>();
    /**
     * Each event's delta map is recorded so a test can count dispatches and check which ids
     * changed.
     */
    private final EventListener<Event> listener = e -> events.add((DeltaMap) ((DeltaEvent) e).getDelta());

    @Before
    public void setUp() {
        TestHost.start();
        // The singleton may already be initialised by an earlier test in the same process.
        if (!LandscapeInfoCollection.INSTANCE.isInitialized()) LandscapeInfoCollection.INSTANCE.initialize();
        LandscapeInfoCollection.INSTANCE.getChangeEvent().add(listener);
    }

    @After
    public void tearDown() {
        // Pending posted events are flushed while the listener is still registered, so they don't
        // leak into the next test.
        idle();
        LandscapeInfoCollection.INSTANCE.getChangeEvent().remove(listener);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LandscapeInfo add(String prefix) {
        LandscapeInfo info = new LandscapeInfo(prefix + (++counter));
        LandscapeInfoCollection.addInfo(info);
        return info;
    }

    private static boolean changed(DeltaMap map, LandscapeInfo info) {
        // An id counts as changed only if at least one of its deltas reports isChanged; an absent
        // id gives false.
        List<LandscapeDelta> deltas = map.getDeltas().get(info.getLandscapeId());
        return deltas != null && deltas.stream().anyMatch(LandscapeDelta::isChanged);
    }

    private static LandscapeManifest manifest(String json) throws Exception {
        return LandscapeManifestIo.loadJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** Runs c on the renderer's thread and waits for its result, running the main looper meanwhile. */
    @SuppressWarnings("unchecked")
    private static <T> T onRenderer(GlRenderer r, Callable<T> c) {
        // The slot holds either the callable's value or its Throwable. Non-null is the signal to
        // stop waiting, so the callable must return non-null.
        AtomicReference<Object> result = new AtomicReference<>();
        r.getThreadController().post(() -> {
            try {
                result.set(c.call());
            } catch (Throwable t) {
                result.set(t);
            }
        });
        TestHost.runUntil(() -> result.get() != null);
        // Failures on the renderer thread are rethrown here as an AssertionError on the test
        // thread.
        if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
        return (T) result.get();
    }

    @Test
    public void changesOfTwoInfosArriveAsOneEvent() {
        LandscapeInfo a = add("a");
        LandscapeInfo b = add("b");
        a.setNew(true);
        a.setTimestamp(5);
        a.like();
        b.setFilesExpirationGmt(7);
        // Four changes to two infos: after the first event, idle drains the looper, so a second
        // batch would show up as a second event.
        TestHost.runUntil(() -> !events.isEmpty());
        idle();
        assertEquals(1, events.size());
        assertTrue(changed(events.get(0), a));
        assertTrue(changed(events.get(0), b));
    }

    @Test
    public void collectionRules() {
        LandscapeInfo added = add("added");
        TestHost.runUntil(() -> !events.isEmpty());
        assertTrue(events.get(0).getDeltas().containsKey(added.getLandscapeId()));

        // The empty id, an id starting with '#', and removal of an id not in the collection are
        // all rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> LandscapeInfoCollection.addInfo(new LandscapeInfo("")));
        assertThrows(IllegalStateException.class, () -> LandscapeInfoCollection.addInfo(new LandscapeInfo("#temp")));
        assertThrows(IllegalStateException.class, () -> LandscapeInfoCollection.removeInfo("absent" + (++counter)));
        // The duplicate-id case is asserted with RsDebug.enabled set; the static flag is restored
        // in finally so other tests see it off.
        RsDebug.enabled = true;
        try {
            assertThrows(RuntimeException.class, () -> LandscapeInfoCollection.addInfo(new LandscapeInfo(added.getLandscapeId())));
        } finally {
            RsDebug.enabled = false;
        }
    }

    @Test
    public void stopValidationAndValidateDispatchAtOnce() throws Exception {
        LandscapeInfo a = add("sync");
        // Validating first flushes the pending add, and clearing drops its event. The next
        // assertion then sees only the dispatch triggered by stopValidation.
        LandscapeInfoCollection.validate();
        events.clear();
        a.setFilesExpirationGmt(123);
        a.stopValidation();
        LandscapeInfoCollection.validate();
        // No looper is run before this check, so the event must have been dispatched synchronously
        // inside validate.
        assertEquals(1, events.size());
        assertTrue(changed(events.get(0), a));

        // The server version check: a newer server manifest flags a redownload, which is sent.
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
        String shortId = "s" + (++counter);
        // The fake server's manifest declares version 3 under l/<shortId>/landscape.ywlj. The
        // remote info below applies version 1, so the check sees a newer server manifest.
        TestHost.writeText(new File(root, "l/" + shortId + "/landscape.ywlj"), "{\"version\":3}");
        String baseUrl = LandscapeServer.getBaseUrl();
        // A file: base URL makes LandscapeServer read the fake tree from the cache directory;
        // finally restores the previous URL.
        LandscapeServer.setBaseUrl("file:" + root.getAbsolutePath());
        try {
            LandscapeInfo remote = new LandscapeInfo("http://h/l/" + shortId);
            LandscapeInfoCollection.addInfo(remote);
            remote.applyManifest(manifest("{\"version\":1}"));
            LandscapeInfoCollection.validate();
            events.clear();
            CheckLandscapeServerVersionTask task = new CheckLandscapeServerVersionTask(remote.getLandscapeId());
            task.start();
            // Both the task's finish and the single resulting change event are awaited, because
            // either can come first.
            TestHost.runUntil(() -> task.isFinished() && events.size() == 1);
            assertTrue(task.isSuccess());
            assertTrue(remote.isRedownloadPending());
            assertTrue(changed(events.get(0), remote));
        } finally {
            LandscapeServer.setBaseUrl(baseUrl);
        }
    }

    @Test
    public void loadTaskCopiesCollectionInfoToRendererThread() throws Exception {
        LandscapeInfo main = add("http://h/l/r");
        main.applyManifest(manifest("{\"name\":\"N\",\"width\":800,\"water\":{\"type\":\"ocean\",\"color\":\"2a5d7a\"},"
                + "\"views\":[{\"id\":\"v2\"}]}"));
        main.setNew(true);
        main.setRedownloadPending(true);
        main.setLocalPath("/data/r");
        LandscapeInfo.OrientationInfo o = new LandscapeInfo.OrientationInfo();
        o.transform = new ViewTransform();
        o.transform.scale = 2;
        main.setInfoForOrientation(2, o);
        // startLoadTask on the collection's own instance, called from the test thread, throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, main::startLoadTask);

        GlRenderer r = new GlRenderer();
        try {
            AtomicBoolean done = new AtomicBoolean();
            // A fresh info with the same id is created and loaded on the renderer thread; the test
            // thread waits for the load task's success flag.
            LandscapeInfo copy = onRenderer(r, () -> {
                LandscapeInfo info = new LandscapeInfo(main.getLandscapeId());
                Task task = info.startLoadTask();
                task.onFinishSignal.add(e -> done.set(task.isSuccess()));
                return info;
            });
            TestHost.runUntil(done::get);
            String state = onRenderer(r, () -> {
                LandscapeInfo.OrientationInfo co = copy.getInfoForOrientation(2);
                return (copy.getManifest() == main.getManifest()) + " " + copy.getViews().size() + " "
                        + (copy.getViews().get(1).getManifest() != null) + " " + copy.isNew() + " "
                        + copy.isRedownloadPending() + " " + copy.getLocalPath() + " " + co.transform.scale + " "
                        + (co.transform != o.transform);
            });
            // Expected: the manifest object is shared, not copied. There are two views: the main
            // view plus v2, and v2 has a manifest. The new and redownload flags and the local path
            // carry over. The orientation 2 scale is 2.0, but its transform is a distinct object.
            assertEquals("true 2 true true true /data/r 2.0 true", state);

            main.dislike();
            // Reading on the renderer before this idle could still see the old like status.
            idle(); // main's change event posts the fresh copy to the renderer before the read below
            assertEquals(LandscapeInfo.LikeStatus.DISLIKED, onRenderer(r, copy::getLikeStatus));
        } finally {
            // The renderer's looper is stopped even when an assertion fails.
            r.getThreadController().getLooper().quitSafely();
        }
    }
}
