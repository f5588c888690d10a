// Stand-in for the maker's task framework: runs its children one after another, also those added
// while it runs, and finishes when all are done or one fails.
package rs.lib.mp.task;

import java.util.ArrayList;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class CompositeTask extends Task {
    private final ArrayList<Task> children = new ArrayList<>();
    private final EventListener<Event> onChildFinish = e -> startNext();

    public final void add(Task task) {
        add(task, false, null);
    }

    public final void add(Task task, boolean progressable) {
        add(task, progressable, null);
    }

    public final void add(Task task, boolean progressable, String mode) {
        children.add(task);
        task.onFinishSignal.add(onChildFinish);
        if (isStarted()) startNext();
    }

    @Override
    protected void doStart() {
        startNext();
    }

    @Override
    protected void doCancel() {
        for (Task child : new ArrayList<>(children)) {
            if (child.isStarted()) child.cancel();
        }
    }

    private void startNext() {
        if (isFinished()) return;
        for (Task child : new ArrayList<>(children)) {
            if (child.isFinished()) {
                if (child.isCancelled()) {
                    cancel();
                    return;
                }
                RsError error = child.getError();
                if (error != null) {
                    errorFinish(error);
                    return;
                }
                continue;
            }
            if (!child.isStarted()) child.start();
            return;
        }
        done();
    }
}
