// Stand-in for the maker's task framework: the event of a task's start or finish.
package rs.lib.mp.task;

import rs.lib.mp.event.Event;

public class TaskEvent extends Event {
    private final Task task;

    public TaskEvent(Task task) {
        super("task");
        this.task = task;
    }

    public final Task getTask() {
        return task;
    }
}
