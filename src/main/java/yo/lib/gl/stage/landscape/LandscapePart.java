/*
 * Builds a tree of parts that share a Landscape and its LandscapeContext. add links a child and
 * brings it to its parent's state. init runs doInit and then doStart top-down. attach places each
 * part's display object in its parent's container and subscribes it to onChange before its
 * children attach. detach and dispose work bottom-up. The parallax distance and the view are found
 * by walking up the parents.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import mp.app.lib.gl.stage.context.LandscapeContext;
import mp.app.lib.gl.stage.context.LandscapeContextDelta;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;

/**
 * A node of a landscape's part tree. A part is initialised once its parent is, and attached while
 * its landscape is on stage: then it has a display object (a Container by default) inside its
 * parent's and hears the context's changes.
 */
public class LandscapePart {
    public String name;
    public LandscapePart parent;
    public final ArrayList<LandscapePart> children = new ArrayList<>();
    public DisplayObject dob;
    protected Container customContainer;
    protected DisplayObject createdDob;
    public boolean isAttached;
    public boolean isDisposed;
    /**
     * Distance of the part's content in meters; NaN takes the parent's.
     */
    public float parallaxDistance = Float.NaN;
    private boolean isInitialized;
    private Landscape landscape;
    private boolean renderedToTexture;
    private float renderedTextureScale = 1f;
    private DisplayObject screenTextureObject;
    /**
     * Passes the delta of each batched context change to the subclass hook.
     */
    private final EventListener<DeltaEvent> onContextChange = e -> doLandscapeContextChange((LandscapeContextDelta) e.getDelta());

    public LandscapePart(String name) {
        this(null, name);
    }

    public LandscapePart(Landscape landscape, String name) {
        this.landscape = landscape;
        this.name = name;
    }

    public Landscape getLandscape() {
        // A part made without a landscape takes its parent's on the first call and keeps it; with
        // neither, this returns null.
        if (landscape == null && parent != null) landscape = parent.getLandscape();
        return landscape;
    }

    final void setLandscape(Landscape landscape) {
        this.landscape = landscape;
    }

    public final LandscapeContext getContext() {
        return getLandscape().getContext();
    }

    public final Stage getStage() {
        return getContext().getStage();
    }

    public final Renderer getRenderer() {
        return getContext().getRenderer();
    }

    public LandscapeView getViewOrNull() {
        return null;
    }

    public final LandscapeView getView() {
        LandscapeView view = getViewOrNull();
        if (view != null) return view;
        // The walk stops at the first part whose getViewOrNull gives a view, and a root without
        // one throws.
        if (parent == null) throw new IllegalStateException("No view above " + name);
        return parent.getView();
    }

    public float getVectorScale() {
        return parent == null ? 1f : parent.getVectorScale();
    }

    public final Container getContainer() {
        return (Container) dob;
    }

    public final void add(LandscapePart part) {
        // A part moved from another parent is detached first, so its listener and display object
        // leave the old tree before it joins this one.
        if (part.parent != null) part.parent.children.remove(part);
        if (part.isAttached) part.detach();
        children.add(part);
        part.parent = this;
        // A child added late catches up: it is initialised if this part is, and attached if this
        // part is.
        if (isInitialized) part.init();
        if (isAttached) part.attach();
    }

    public final void init() {
        if (isInitialized) return;
        isInitialized = true;
        doInit();
        doStart();
        // Children are iterated over a copy, so a hook that adds or moves parts does not break the
        // loop.
        for (LandscapePart child : new ArrayList<>(children)) child.init();
    }

    final void attach() {
        if (isAttached) return;
        isAttached = true;
        doAttachDob();
        getContext().onChange.add(onContextChange);
        doAttach();
        // This part's own object is in place before its children attach, because their doAttachDob
        // adds to this part's container; doAfterAttach then runs with the whole subtree attached.
        for (LandscapePart child : new ArrayList<>(children)) child.attach();
        doAfterAttach();
    }

    final void detach() {
        if (!isAttached) return;
        for (LandscapePart child : new ArrayList<>(children)) child.detach();
        doDetach();
        getContext().onChange.remove(onContextChange);
        if (dob != null && dob.parent != null) dob.parent.removeChild(dob);
        isAttached = false;
    }

    public final void layout() {
        if (!isAttached) return;
        doLayout();
        for (LandscapePart child : new ArrayList<>(children)) child.layout();
    }

    public final void dispose() {
        if (isDisposed) return;
        // Disposal goes bottom-up, and only a display object that this part created is disposed;
        // one set from outside is left alone.
        for (LandscapePart child : new ArrayList<>(children)) child.dispose();
        detach();
        doDispose();
        if (createdDob != null) createdDob.dispose();
        isDisposed = true;
    }

    public final Task createPreloadTask() {
        return doCreatePreloadTask();
    }

    protected Task doCreatePreloadTask() {
        return new CompositeTask();
    }

    public final float requestDobParallaxDistance() {
        // For example, a NaN part under a parent set to 200 returns 200; if no part up to the root
        // is set, the root's NaN is returned.
        if (!Float.isNaN(parallaxDistance) || parent == null) return parallaxDistance;
        return parent.requestDobParallaxDistance();
    }

    public final boolean isParallaxSetInDescendant() {
        for (LandscapePart child : children) {
            if (!Float.isNaN(child.parallaxDistance) || child.isParallaxSetInDescendant()) return true;
        }
        return false;
    }

    public void reflectParallax() {
        doReflectParallax();
    }

    protected void doReflectParallax() {
    }

    public final void setRenderedToTexture(boolean value) {
        renderedToTexture = value;
    }

    public final void setRenderedTextureScale(float value) {
        renderedTextureScale = value;
    }

    /**
     * The texture that a part rendered to texture draws into, while attached; the renderer
     * stand-in keeps a plain display object for it.
     */
    public final DisplayObject getScreenTextureObject() {
        return screenTextureObject;
    }

    protected void doAttachDob() {
        // A new texture object is made on each attach while rendering to texture is on.
        if (renderedToTexture) screenTextureObject = new DisplayObject();
        // A display object that is already inside a container is left where it is.
        if (dob != null && dob.parent != null) return;
        if (dob == null) {
            Container container = new Container();
            container.name = name;
            createdDob = container;
            dob = container;
        }
        // The object goes into the parent's container, so the parent's dob must be a Container.
        parent.getContainer().addChild(dob);
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doAttach() {
    }

    protected void doAfterAttach() {
    }

    protected void doDetach() {
    }

    protected void doLayout() {
    }

    protected void doDispose() {
    }

    protected void doLandscapeContextChange(LandscapeContextDelta delta) {
    }
}
