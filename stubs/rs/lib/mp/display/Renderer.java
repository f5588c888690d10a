// Stand-in for the maker's GL renderer: it owns the renderer's thread (a HandlerThread with its
// thread controller), its shader manager and the context-restored signal. It draws nothing.
package rs.lib.mp.display;

import android.os.HandlerThread;

import rs.lib.mp.event.EventSignal;
import rs.lib.mp.gl.shader.ShaderManager;
import rs.lib.mp.thread.ThreadController;

public class Renderer {
    public final EventSignal<Object> onContextRestored = new EventSignal<>();
    private final ThreadController threadController;
    private final ShaderManager shaderManager = new ShaderManager();
    private boolean contextRestored;

    public Renderer() {
        HandlerThread thread = new HandlerThread("renderer");
        thread.start();
        threadController = new ThreadController(thread.getLooper());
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
