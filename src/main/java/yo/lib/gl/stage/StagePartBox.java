/*
 * Ties a display container to a LandscapeContext while it is on stage. Adding it to the stage
 * subscribes it to the context's onChange and play signals, shows the content, copies the play
 * state and lays it out. Removing it unsubscribes it and turns play off, then visibility.
 * Subclasses override the do* hooks, which run only when visibility or play really changes.
 */
package yo.lib.gl.stage;

import mp.app.lib.gl.stage.context.LandscapeContext;

import rs.lib.mp.display.Container;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * A box of stage content. While on stage its content is visible, plays with the context and
 * hears the context's changes; setSize lays it out.
 */
public abstract class StagePartBox extends Container {
    private final LandscapeContext landscapeContext;
    private final EventListener<DeltaEvent> onContextChange = e -> doStageChange(e);
    /**
     * Reads the play state from the context each time, because the play event carries no value.
     */
    private final EventListener<Event> onPlayChange = e -> setContentPlay(getLandscapeContext().isPlay());
    private boolean contentVisible;
    private boolean contentPlay;
    private float width;
    private float height;

    public StagePartBox(LandscapeContext landscapeContext) {
        this.landscapeContext = landscapeContext;
    }

    public final LandscapeContext getLandscapeContext() {
        return landscapeContext;
    }

    public final boolean isContentVisible() {
        return contentVisible;
    }

    public final void setContentVisible(boolean value) {
        // The guard keeps doContentVisible from running twice for the same state.
        if (contentVisible == value) return;
        contentVisible = value;
        doContentVisible(value);
    }

    public final boolean isContentPlay() {
        return contentPlay;
    }

    public final void setContentPlay(boolean value) {
        if (contentPlay == value) return;
        contentPlay = value;
        doContentPlay(value);
    }

    public final float getWidth() {
        return width;
    }

    public final float getHeight() {
        return height;
    }

    @Override
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        // The size is stored even while hidden, and doStageAdded lays out with it once the box is
        // on stage.
        if (contentVisible) doLayout();
    }

    @Override
    protected void doStageAdded() {
        landscapeContext.onChange.add(onContextChange);
        landscapeContext.getPlayChangeEvent().add(onPlayChange);
        setContentVisible(true);
        setContentPlay(landscapeContext.isPlay());
        doLayout();
    }

    @Override
    protected void doStageRemoved() {
        landscapeContext.onChange.remove(onContextChange);
        landscapeContext.getPlayChangeEvent().remove(onPlayChange);
        // Play stops before the content hides, the reverse of the order in doStageAdded.
        setContentPlay(false);
        setContentVisible(false);
    }

    protected void doContentVisible(boolean visible) {
    }

    protected void doContentPlay(boolean play) {
    }

    protected void doLayout() {
    }

    protected void doStageChange(Event e) {
    }
}
