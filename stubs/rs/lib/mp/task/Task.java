// Stand-in for the maker's task framework: a task that starts, finishes once (done, error or
// cancel) on its thread controller and calls back its listeners.
package rs.lib.mp.task;

import rs.lib.mp.RsError;
import rs.lib.mp.RsLog;
import rs.lib.mp.Threads;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.thread.ThreadController;

public class Task {
    public interface Callback {
        void onFinish(TaskEvent event);
    }

    public Callback onFinishCallback;
    public final EventSignal<Event> onStartSignal = new EventSignal<>();
    public final EventSignal<Event> onFinishSignal = new EventSignal<>();
    private ThreadController threadController;
    private String name;
    private RsError error;
    private boolean started;
    private boolean finished;
    private boolean cancelled;
    private boolean userCanRetryAfterError;
    private boolean progressable = true;

    public final void start() {
        if (started) throw new IllegalStateException("Task already started, " + this);
        started = true;
        threadController = Threads.getCurrentController();
        if (threadController == null) threadController = Threads.getMainController();
        doInit();
        onStartSignal.dispatch(new TaskEvent(this));
        if (!finished) doStart();
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doRetry(boolean userAction) {
    }

    protected void doFinish(TaskEvent e) {
    }

    public final void done() {
        complete();
    }

    public final void errorFinish(RsError error) {
        this.error = error;
        complete();
    }

    public final void cancel() {
        if (finished) return;
        cancelled = true;
        doCancel();
        complete();
    }

    /** Finishes as the given task finished, unless already finished. */
    protected final void finishAs(Task task) {
        if (finished) return;
        if (task.isCancelled()) cancel();
        else if (task.getError() != null) errorFinish(task.getError());
        else done();
    }

    private void complete() {
        if (finished) return;
        finished = true;
        TaskEvent e = new TaskEvent(this);
        doFinish(e);
        Callback callback = onFinishCallback;
        if (callback != null) callback.onFinish(e);
        onFinishSignal.dispatch(e);
    }

    public ThreadController getThreadController() {
        return threadController != null ? threadController : Threads.getMainController();
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public final boolean isDisposed() {
        return false;
    }

    public final RsError getError() {
        return error;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setProgressable(boolean progressable) {
        this.progressable = progressable;
    }

    public final void setUserCanRetryAfterError(boolean value) {
        this.userCanRetryAfterError = value;
    }

    public final void log(String message) {
        RsLog.log(name + ": " + message);
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }
}
