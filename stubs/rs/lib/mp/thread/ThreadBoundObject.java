// Stand-in for the maker's framework: an object bound to the thread controller that made it,
// readable from any thread once sealed.
package rs.lib.mp.thread;

import rs.lib.mp.Threads;

public abstract class ThreadBoundObject {
    private final ThreadController threadController = requireController();
    private boolean sealed;

    static ThreadController requireController() {
        ThreadController c = Threads.getCurrentController();
        return c != null ? c : Threads.getMainController();
    }

    /** Threads without a controller (loader threads) are not checked. */
    static void checkOwner(ThreadController owner) {
        ThreadController current = Threads.getCurrentController();
        if (current != null && current != owner) owner.checkThread();
    }

    public final void checkThread() {
        if (!sealed) checkOwner(threadController);
    }

    public final void seal() {
        sealed = true;
    }

    public final boolean isSealed() {
        return sealed;
    }

    public final void checkNotSealed() {
        if (sealed) throw new IllegalStateException("sealed");
    }
}
