/*
 * Robolectric tests for PurgeAppdataFilesTask, which empties the appdata folder under the app's
 * files folder. Each test writes files there and adds rows to the AppdataFileEntity table, each
 * row holding a path and an expiration time. It then runs the task to its finish and checks what
 * was left in appdata and what now sits in backup/appdata. The captured error output is also
 * checked for the task's copy failure report.
 */
package yo.lib.model.appdata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver;
import kotlin.Unit;
import landscape.test.TestHost;
import shared.model.app.storage.database.DatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class PurgeAppdataFilesTaskTest {
    /**
     * ISO-8601 UTC times: one long past and one far ahead, so each case holds whenever the test
     * runs.
     */
    private static final String EXPIRED = "2000-01-01T00:00:00Z";
    private static final String VALID = "2999-01-01T00:00:00Z";
    private File appdata;
    private File backup;

    @Before
    public void setUp() {
        Context context = TestHost.start().getContext();
        appdata = new File(context.getFilesDir(), "appdata");
        // Moved files are expected here under the same relative paths they had in appdata.
        backup = new File(context.getFilesDir(), "backup/appdata");
        // Called before any record; record inserts with raw SQL and creates no table itself.
        DatabaseHolder.get();
    }

    private File file(String path) throws Exception {
        File f = new File(appdata, path);
        TestHost.writeText(f, path);
        return f;
    }

    private void record(String path, String expirationTime) {
        // Opens a second JDBC connection to landscape.db in the files folder, adds one row and
        // closes it, so no extra connection stays open while the task runs.
        File db = new File(appdata.getParentFile(), "landscape.db");
        JdbcSqliteDriver driver = new JdbcSqliteDriver("jdbc:sqlite:" + db.getPath(), new Properties());
        // SQLDelight's JDBC driver numbers bindings from 0, one per ? in order; the null
        // identifier leaves the statement uncached.
        driver.execute(null, "INSERT INTO AppdataFileEntity VALUES (?, ?)", 2, s -> {
            s.bindString(0, path);
            s.bindString(1, expirationTime);
            return Unit.INSTANCE;
        });
        driver.close();
    }

    /** Runs a task to its finish and returns what it reported. */
    private String purge() {
        // System.err is swapped for a buffer so the test can search what the task reports. The
        // finally block restores the original stream even when the task or the wait throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            PurgeAppdataFilesTask task = new PurgeAppdataFilesTask();
            task.start();
            TestHost.runUntil(task::isFinished);
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Test
    public void expiredFileIsMovedToBackup() throws Exception {
        File f = file("old.txt");
        record("old.txt", EXPIRED);
        purge();
        assertFalse(f.exists());
        assertTrue(new File(backup, "old.txt").exists());
    }

    @Test
    public void expiredDirectoryAndUnrecordedFilesMoveWhileUnexpiredStays() throws Exception {
        File a = file("maps/a.png");
        File b = file("maps/sub/b.png");
        File stray = file("x/stray.txt");
        File kept = file("keep.txt");
        // Recording only maps covers the whole folder, nested sub folder included. x/stray.txt has
        // no row at all and is still expected to move. keep.txt, with a future expiration, stays.
        record("maps", EXPIRED);
        record("keep.txt", VALID);

        String report = purge();

        // Every move succeeds here, so no copy failure may be reported.
        assertFalse(report.contains("Failed to copy files"));
        assertFalse(a.exists() || b.exists() || stray.exists() || new File(appdata, "maps").exists());
        assertTrue(new File(backup, "maps/a.png").exists() && new File(backup, "maps/sub/b.png").exists());
        assertTrue(new File(backup, "x/stray.txt").exists());
        assertTrue(kept.exists());
    }

    @Test
    public void finishesWithNothingToPurgeAndAfterFailedCopy() throws Exception {
        // First pass: the only row is unexpired, so nothing moves and the backup folder is not
        // even created.
        File kept = file("keep.txt");
        record("keep.txt", VALID);
        purge();
        assertTrue(kept.exists());
        assertFalse(backup.exists());

        // Second pass on the same database: a plain file is written where backup/appdata should
        // be, so copying into it fails. The task still finishes, reports the failure and leaves
        // old.txt in appdata.
        File old = file("old.txt");
        record("old.txt", EXPIRED);
        TestHost.writeText(backup, "a file where the backup dir should be");
        assertTrue(purge().contains("Failed to copy files"));
        assertTrue(old.exists());
    }
}
