package landscape.test;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import kit.base.AppHost;
import mp.app.lib.gl.stage.context.LandscapeContext;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in tests: the app context with the project's assets, the main looper run as
 * Android runs it, and small landscape folders.
 */
public final class TestHost {
    private TestHost() {
    }

    public static AppHost start() {
        return new AppHost(RuntimeEnvironment.getApplication(), new File("src/main/assets"));
    }

    /** Runs the main looper, without moving its clock, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public interface Body {
        void run() throws Exception;
    }

    /** Runs the body on the renderer's thread, where the landscape and its context live, and waits for it. */
    public static void gl(LandscapeContext context, Body body) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        context.getRenderer().getThreadController().post(() -> {
            try {
                body.run();
            } catch (Throwable e) {
                failure.set(e);
            }
            done.countDown();
        });
        runUntil(() -> done.getCount() == 0);
        if (failure.get() instanceof Error) throw (Error) failure.get();
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    /** Moves the looper clock on, which runs the renderer's frames that fall due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Builds and starts the load on the renderer's thread, as the host does, and waits for its end. */
    public static LandscapeLoadTask load(LandscapeContext context, String landscapeId) {
        AtomicReference<LandscapeLoadTask> task = new AtomicReference<>();
        context.getRenderer().getThreadController().post(() -> {
            LandscapeLoadTask t = LandscapeLoadTaskFactory.build(context, landscapeId);
            t.start();
            task.set(t);
        });
        runUntil(() -> task.get() != null && task.get().isFinished());
        return task.get();
    }

    public static void writeText(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A PNG of one colour. */
    public static void writePng(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
