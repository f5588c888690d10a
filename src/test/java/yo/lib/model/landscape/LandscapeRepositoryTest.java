/*
 * Robolectric tests of LandscapeRepository's round trip between the shared LandscapeInfoCollection
 * and the landscape table. With startModelListening on, changes to infos are expected to reach the
 * database, which the tests check by polling rows. readFromDatabase then rebuilds infos from those
 * rows after the test has removed the originals from the collection. The collection is one
 * INSTANCE shared by every test, so tearDown detaches this repository's listener. Test rows use
 * ids starting with test., apart from the native valley row.
 */
package yo.lib.model.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landscape.LandscapeViewInfo;
import app.landscape.LandscapeInfo;
import app.landscape.LandscapeInfoCollection;
import app.landscape.PhotoStats;
import app.landscape.ViewTransform;
import landscape.test.TestHost;
import rs.lib.mp.event.EventListener;
import shared.db.LandscapeEntity;
import yo.lib.gl.stage.landscape.Landscape;
import shared.db.LandscapeQueries;
import shared.model.app.storage.database.DatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class LandscapeRepositoryTest {
    /**
     * A new repository for each test instance; its private listener field is what tearDown
     * detaches.
     */
    private final LandscapeRepository repository = new LandscapeRepository();

    @Before
    public void setUp() {
        TestHost.start();
        // Guarded so that a later test does not initialize the shared collection a second time.
        if (!LandscapeInfoCollection.INSTANCE.isInitialized()) LandscapeInfoCollection.INSTANCE.initialize();
    }

    /** Detaches this test's listener from the shared collection and runs what it left pending. */
    @After
    public void tearDown() throws Exception {
        // The listener sits in a private field, so it is read by reflection to get the same object
        // the collection's change event holds.
        Field f = LandscapeRepository.class.getDeclaredField("onLandscapeCollectionChange");
        f.setAccessible(true);
        LandscapeInfoCollection.INSTANCE.getChangeEvent().remove((EventListener) f.get(repository));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LandscapeEntity row(String id) {
        // Runs a fresh query on each call and returns the row with the given id, or null. This
        // lets the runUntil conditions see rows that land after the test's changes.
        for (LandscapeEntity e : DatabaseHolder.get().getLandscapeQueries().selectAll().executeAsList()) {
            if (e.getId().equals(id)) return e;
        }
        return null;
    }

    @Test
    public void changedInfosAreWrittenAndReadBack() {
        repository.startModelListening();
        // a gets a value for each field the test checks, b only a like status, so the read covers
        // both a full and a sparse row.
        LandscapeInfo a = new LandscapeInfo("test.write.a");
        LandscapeInfo b = new LandscapeInfo("test.write.b");
        LandscapeInfoCollection.addInfo(a);
        LandscapeInfoCollection.addInfo(b);
        ViewTransform t = new ViewTransform();
        t.scale = 1.5f;
        t.getPan().x = 10;
        // Only orientation 1 gets a transform; orientation 2 is checked to come back null.
        a.getInfoForOrientation(1).transform = t;
        PhotoStats stats = new PhotoStats();
        stats.setLikesCount(7);
        a.setServerInfo(stats);
        LandscapeViewInfo view = new LandscapeViewInfo(a);
        view.setId("v1");
        a.getViews().add(view);
        a.setNew(true);
        a.setNotified(false);
        a.setRedownloadPending(true);
        a.setLikeStatus(LandscapeInfo.LikeStatus.LIKED);
        a.setTimestamp(1000);
        a.setTrialTimestamp(2000);
        a.setTrialDaysCounter(3);
        a.setFilesExpirationGmt(4000);
        b.setLikeStatus(LandscapeInfo.LikeStatus.DISLIKED);

        // Waits only for both rows to exist. The infos are then dropped from the collection, so
        // readFromDatabase must rebuild them from the rows rather than find the originals.
        TestHost.runUntil(() -> row("test.write.a") != null && row("test.write.b") != null);
        LandscapeInfoCollection.removeInfo("test.write.a");
        LandscapeInfoCollection.removeInfo("test.write.b");
        repository.readFromDatabase();

        LandscapeInfo ra = LandscapeInfoCollection.getInfo("test.write.a");
        assertTrue(ra.isNew() && !ra.getNotified() && ra.isRedownloadPending());
        assertEquals(LandscapeInfo.LikeStatus.LIKED, ra.getLikeStatus());
        assertEquals(1000, ra.getTimestamp());
        assertEquals(2000, ra.getTrialTimestamp());
        assertEquals(3, ra.getTrialDaysCounter());
        assertEquals(4000, ra.getFilesExpirationGmt());
        assertEquals(1.5f, ra.getInfoForOrientation(1).transform.scale, 0f);
        assertEquals(10f, ra.getInfoForOrientation(1).transform.getPan().x, 0f);
        assertNull(ra.getInfoForOrientation(2).transform);
        assertEquals(7, ra.getServerInfo().getLikesCount());
        assertEquals("v1", ra.getViews().get(0).getId());
        assertEquals(LandscapeInfo.LikeStatus.DISLIKED, LandscapeInfoCollection.getInfo("test.write.b").getLikeStatus());
    }

    @Test
    public void writesLandInTheOrderOfTheChanges() throws Exception {
        repository.startModelListening();
        LandscapeInfo info = new LandscapeInfo("test.order");
        LandscapeInfoCollection.addInfo(info);
        for (int i = 1; i <= 20; i++) {
            info.setTimestamp(i);
            // Idling the main looper after each change makes the 20 changes dispatch one at a time
            // instead of together.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // row is called twice; the first null check keeps the second call from failing before the
        // row exists.
        TestHost.runUntil(() -> row("test.order") != null && row("test.order").getTimestamp() == 20);
        // Once timestamp 20 has landed, a 300 ms pause gives any earlier, slower write time to
        // overwrite it; the value must still be 20 afterwards.
        Thread.sleep(300);
        assertEquals(20L, (long) row("test.order").getTimestamp());
    }

    @Test
    public void readMergesIntoNativeInfosAndSkipsRemovedRows() {
        LandscapeQueries queries = DatabaseHolder.get().getLandscapeQueries();
        // A row for valley, not a test. id. Its last column holds two views as JSON, the first
        // without an id. Nothing in this test adds a valley info, yet after the read it is
        // expected with both views.
        queries.insert("valley", 1, 1, 0, 0, null, null, null, 0, 0, 0, 0, null, "[{},{\"id\":\"extra\"}]");
        queries.insert("test.removed", 0, 1, 0, 0, 5L, null, null, 0, 0, 0, 0, null, null);
        // test.removed has both a row and an info. removeLandscape leaves the info in the
        // collection, so the test removes it by hand, and the read must not restore it from its
        // row.
        LandscapeInfoCollection.addInfo(new LandscapeInfo("test.removed"));
        repository.removeLandscape("test.removed");
        assertNotNull(LandscapeInfoCollection.getInfo("test.removed"));
        LandscapeInfoCollection.removeInfo("test.removed");

        repository.readFromDatabase();

        LandscapeInfo valley = LandscapeInfoCollection.getInfo("valley");
        assertTrue(valley.manifestLoaded && valley.isNew());
        // The builder of this native landscape is expected to produce a Landscape.
        assertTrue(valley.getLandscapeBuilder().invoke() instanceof Landscape);
        assertEquals(2, valley.getViews().size());
        assertNull(valley.getViews().get(0).getId());
        assertEquals("extra", valley.getViews().get(1).getId());
        // No seaside row is inserted here; the info is expected in the collection after the read
        // anyway.
        assertNotNull(LandscapeInfoCollection.getInfo("seaside"));
        assertNull(LandscapeInfoCollection.getInfo("test.removed"));
    }
}
