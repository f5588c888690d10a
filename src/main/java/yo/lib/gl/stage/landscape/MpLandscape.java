/*
 * Runs a landscape's lifecycle. init stores the context and info, adds the precipitation box as a
 * child and initialises the part tree. createPreloadTask gathers subclass preload work into one
 * composite task. Stage add and removal attach or detach the root's child parts. layout sizes the
 * box to the stage and then lays out the parts.
 */
package yo.lib.gl.stage.landscape;

import app.landscape.LandscapeInfo;

import mp.app.lib.gl.stage.context.LandscapeContext;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.Stage;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;

/**
 * A landscape on stage: its info, its part tree under rootPart and its precipitation box. The
 * viewport is the stage's size; the parts are attached while the landscape is on stage.
 */
public abstract class MpLandscape extends Container {
    /**
     * The cast in this initializer means every instance must also be a Landscape, or construction
     * fails with a ClassCastException.
     */
    public final LandscapePart rootPart = new LandscapePart((Landscape) this, "root");
    public String assetsDir;
    private LandscapeContext context;
    private LandscapeInfo info;
    private Task contentTask;
    private MpPrecipiBox precipiBox;

    public abstract MpPrecipiBox doCreatePrecipiBox(LandscapeContext context);

    public final void init(LandscapeContext context, LandscapeInfo info) {
        this.context = context;
        this.info = info;
        // rootPart gets its display object before the subclass builds the box and before doInit
        // runs rootPart.init.
        rootPart.dob = this;
        precipiBox = doCreatePrecipiBox(context);
        addChild(precipiBox);
        doInit();
    }

    protected void doInit() {
        rootPart.init();
    }

    public final CompositeTask createPreloadTask() {
        CompositeTask task = new CompositeTask();
        task.setName("Landscape.preloadTask");
        // Until contentLoadTaskStart replaces it, the preload task itself is reported as the
        // content task.
        contentTask = task;
        doContributePreloadTask(task);
        return task;
    }

    protected void doContributePreloadTask(CompositeTask preloadTask) {
    }

    /**
     * The task that loads the content, once it starts.
     */
    protected final void contentLoadTaskStart(Task task) {
        contentTask = task;
    }

    public final Task getContentTask() {
        return contentTask;
    }

    public final LandscapeContext getContext() {
        return context;
    }

    public final LandscapeInfo getInfo() {
        return info;
    }

    public final void setInfo(LandscapeInfo info) {
        this.info = info;
    }

    public final MpPrecipiBox getPrecipiBox() {
        return precipiBox;
    }

    public final int getViewportWidth() {
        Stage stage = getStage();
        // Returns -1 while the landscape is not on a stage; the stage's float width is truncated.
        return stage == null ? -1 : (int) stage.getWidth();
    }

    public final int getViewportHeight() {
        Stage stage = getStage();
        return stage == null ? -1 : (int) stage.getHeight();
    }

    public final void layout() {
        // Off stage, the box is sized -1 by -1 because the viewport getters return -1.
        if (precipiBox != null) precipiBox.setSize(getViewportWidth(), getViewportHeight());
        rootPart.layout();
    }

    @Override
    protected void doStageAdded() {
        // Only the root's direct children are attached here. The root is marked attached
        // afterwards, and layout runs last so the parts are laid out while attached.
        for (LandscapePart part : rootPart.children) part.attach();
        rootPart.isAttached = true;
        layout();
    }

    @Override
    protected void doStageRemoved() {
        for (LandscapePart part : rootPart.children) part.detach();
        rootPart.isAttached = false;
    }

    @Override
    protected void doDispose() {
        // The part tree is disposed before the container's own disposal.
        rootPart.dispose();
        super.doDispose();
    }
}
