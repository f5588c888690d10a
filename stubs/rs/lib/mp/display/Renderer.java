// Stand-in for the maker's GL renderer: it owns the renderer's thread (a HandlerThread with its
// thread controller), its shader manager and the context-restored signal, and runs frames there as
// a GL surface does, each advancing the frame ticker. It draws nothing.
package rs.lib.mp.display;

import android.os.HandlerThread;
import android.os.SystemClock;

import rs.lib.mp.event.EventSignal;
import rs.lib.mp.gl.shader.ShaderManager;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.Ticker;

public class Renderer {
    private static final long FRAME_MS = 16;
    public final EventSignal<Object> onContextRestored = new EventSignal<>();
    private final ThreadController threadController;
    private final ShaderManager shaderManager = new ShaderManager();
    private final Ticker ticker = new Ticker();
    private boolean contextRestored;
    private long lastFrameTime;

    public Renderer() {
        HandlerThread thread = new HandlerThread("renderer");
        thread.start();
        threadController = new ThreadController(thread.getLooper());
        lastFrameTime = SystemClock.uptimeMillis();
        threadController.postDelayed(this::frame, FRAME_MS);
    }

    /** A frame: it advances the ticker by the time since the last frame, and asks for the next. */
    private void frame() {
        long time = SystemClock.uptimeMillis();
        ticker.tick(time - lastFrameTime);
        lastFrameTime = time;
        threadController.postDelayed(this::frame, FRAME_MS);
    }

    public final Ticker getTicker() {
        return ticker;
    }

    public final ThreadController getThreadController() {
        return threadController;
    }

    public final ShaderManager getShaderManager() {
        return shaderManager;
    }

    public final boolean isContextRestored() {
        return contextRestored;
    }

    /** What the device does when it gives back a lost GL context. */
    public final void restoreContext() {
        contextRestored = true;
        onContextRestored.dispatch(this);
    }
}
