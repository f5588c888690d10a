// Stand-in for the maker's framework: an object bound to the thread controller that made it.
package rs.lib.mp.thread;

import rs.lib.mp.Threads;

public abstract class ThreadedObject {
    private final ThreadController threadController = ThreadBoundObject.requireController();
    private boolean disposed;

    public final ThreadController getThreadController() {
        return threadController;
    }

    /** A disposed object may be read from any thread, and so may be read by threads with no controller. */
    public final void checkThread() {
        if (!disposed) ThreadBoundObject.checkOwner(threadController);
    }

    public final void assertNotDisposed() {
        if (disposed) throw new IllegalStateException("disposed");
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final void dispose() {
        if (disposed) return;
        disposed = true;
        disposeViews();
    }

    protected void disposeViews() {
    }
}
