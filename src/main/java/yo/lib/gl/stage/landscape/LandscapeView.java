/*
 * Positions a land display object and a sky model inside the viewport from a view transform made
 * of a scale and a pan, and keeps that pan within limits. doInit turns the manifest size into land
 * pixels and adds the sky and land parts. Each doLayout detects orientation changes, rebuilds the
 * default transform, places the land, sizes the sky and pushes parallax shifts down the part tree.
 * Panning, zooming, assigning and animating all write to a user transform, which is created lazily
 * as a copy of the default. Each of them then clamps it with fitPan and applies it through
 * doReflectTransform, so a layout with a known land size must come before any of them.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import mp.app.lib.gl.stage.context.LandscapeContext;
import app.landscape.LandscapeViewInfo;
import app.landscape.LandscapeInfo;
import app.landscape.LandscapeManifest;
import app.landscape.ViewTransform;
import app.lib.gl.model.landscape.sky.model.SkyModel;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.animator.EasingInterpolator;
import rs.lib.mp.device.Screen;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.geom.Point;
import rs.lib.mp.geom.Size;
import rs.lib.mp.projection.Projector;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.gl.stage.sky.ClassicSkyPart;

/**
 * Answers getViewOrNull with itself; the sky part and land part become its children in doInit.
 */
public class LandscapeView extends LandscapePart {
    private final LandscapeViewInfo info;
    public ClassicSkyPart skyPart;
    public final LandPart landPart;
    /**
     * Rebuilt on every layout that knows the land size, and set to null when the orientation
     * changes.
     */
    public ViewTransform defaultTransform;
    /**
     * Wins over defaultTransform whenever it is non-null; it is created by requestUserTransform or
     * seeded from orientation info in doLayout.
     */
    private ViewTransform userTransform;
    /**
     * Land width and height in pixels; -1 means not yet known, and doInit sets both from the
     * manifest times vectorScale.
     */
    private int width;
    private int height;
    private boolean wantSky;
    public Projector projector;
    private float vectorScale;
    /**
     * 0 after attach, so the next layout always counts as an orientation change; doLayout stores 1
     * when the viewport is narrower than it is tall, otherwise 2.
     */
    private int orientation;
    private SkyLine skyLine;
    private float pixelsPerMeter;
    private SunGlowBoxPart sunGlowPart;

    /**
     * Snapshots taken by animateTransform; each tick interpolates scale and pan between them.
     */
    private final ViewTransform startAnimationTransform;

    private final ViewTransform endAnimationTransform;

    /**
     * Runs from 0 to 1 and is clamped to 1 on the last tick.
     */
    private float transformAnimationPhase;

    /**
     * Phase gained per millisecond of ticker delta; the default 0.001 gives a full animation in
     * about 1000 ms.
     */
    private float transformAnimationSpeed;

    private boolean isTransformAnimating;

    private final EasingInterpolator transformInterpolator;

    private boolean isReadyToTransform;

    /**
     * NaN means no ratio is set; 0 pushes pan x to +radius, 0.5 centres it and 1 pushes it to
     * -radius.
     */
    private float xPanRatio;
    /**
     * Together with parallaxDistanceToLand, feeds findParallaxFactorAtDistance.
     */
    private float parallaxFocalLength;
    private float parallaxDistanceToLand;
    /**
     * Shared result of projectShiftAtDistance; every call overwrites it, and doReflectParallax
     * also scales it in place.
     */
    private final Point parallaxProjectResult;
    /**
     * Parallax amplitude in manifest units, multiplied by vectorScale; it also widens the scale
     * and pan margins when parallax is enabled.
     */
    private final Point landParallaxRadiusVector;
    private final Point parallaxRotation;

    /**
     * Stays null until the first setParallaxRotation call.
     */
    private Point landParallaxVector;
    private boolean ownParallaxAnimation;

    public EventSignal<Event> onTransformChange;

    public EventSignal<Event> onParallaxChange;
    /**
     * Scratch point shared by the horizon, occlusion and land-alpha methods, so a caller must read
     * its values before calling another of them.
     */
    protected Point tempPoint;

    /**
     * Subscribed to the ticker only between animateTransform and finishTransformAnimation.
     */
    private final EventListener<Event> onStageTick;

    /**
     * @param landscape land instance
     * @param info new landscape structure data
     */
    public LandscapeView(Landscape landscape, LandscapeViewInfo info) {
        super(landscape, null);
        this.info = info;
        this.onTransformChange = new EventSignal<>();
        this.onParallaxChange = new EventSignal<>();
        this.skyPart = new ClassicSkyPart();
        this.landPart = new LandPart();
        this.width = -1;
        this.height = -1;
        this.wantSky = true;
        // Multiplies manifest units into land pixels, as in doInit and getSkyHorizonLevel.
        this.vectorScale = 1.3333334f;
        this.pixelsPerMeter = 1.0f;
        this.startAnimationTransform = new ViewTransform();
        this.endAnimationTransform = new ViewTransform();
        this.transformInterpolator = new EasingInterpolator();
        this.transformAnimationSpeed = 0.001f;
        this.isReadyToTransform = true;
        // NaN keeps doLayout from overriding pan x.
        this.xPanRatio = Float.NaN;
        this.parallaxFocalLength = 1;
        this.parallaxDistanceToLand = 500;
        this.parallaxProjectResult = new Point();
        this.landParallaxRadiusVector = new Point(40.0f, 10.0f);
        this.parallaxRotation = new Point(0.0f, 0.0f);
        this.tempPoint = new Point();
        this.name = "landscapeView";
        // Advances the transform animation on every stage tick
        this.onStageTick = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // A tick can still arrive after disposal, so it does nothing then.
                if (isDisposed) return;
                long deltaTime = getContext().ticker.deltaMs;
                // Example: with 16 ms elapsed and speed 0.001, the phase grows by 0.016.
                float phase = transformAnimationPhase + deltaTime * transformAnimationSpeed;
                // Unsubscribes as soon as the phase passes 1, then clamps it so this last frame
                // lands exactly on the end transform.
                if (phase > 1) {
                    finishTransformAnimation();
                    phase = 1.0f;
                }
                transformAnimationPhase = phase;
                float factor = transformInterpolator.getInterpolation(phase);

                // Writes into the user transform so the default transform keeps its layout values.
                ViewTransform t = requestUserTransform();
                t.scale = startAnimationTransform.scale + (endAnimationTransform.scale - startAnimationTransform.scale) * factor;
                t.getPan().x = startAnimationTransform.getPan().x + (endAnimationTransform.getPan().x - startAnimationTransform.getPan().x) * factor;
                t.getPan().y = startAnimationTransform.getPan().y + (endAnimationTransform.getPan().y - startAnimationTransform.getPan().y) * factor;

                // Moves the land and sky only; onTransformChange is not dispatched while the
                // animation runs.
                doReflectTransform();
            }
        };
    }

    public LandscapeView(Landscape landscape) {
        this(landscape, requireDefaultInfo(landscape));
    }

    /**
     * Throws IllegalStateException when the landscape has no info yet.
     */
    private static LandscapeViewInfo requireDefaultInfo(Landscape landscape) {
        LandscapeInfo landscapeInfo = landscape.getInfo();
        if (landscapeInfo == null) throw new IllegalStateException("Required value was null.");
        return landscapeInfo.getDefaultView();
    }

    public final void setSkyLine(SkyLine skyLine) {
        this.skyLine = skyLine;
    }

    public final SkyLine getSkyLine() {
        return this.skyLine;
    }

    public final boolean getHasProjector() {
        return this.projector != null;
    }

    /**
     * Throws when no projector was set; check getHasProjector first.
     */
    public final Projector getProjector() {
        Projector r = this.projector;
        if (r == null) {
            Intrinsics.throwUninitializedPropertyAccessException("projector");
        }
        return r;
    }

    public final void setProjector(Projector projector) {
        this.projector = projector;
    }

    public final float getPixelsPerMeter() {
        return this.pixelsPerMeter;
    }

    public final void setPixelsPerMeter(float pixelsPerMeter) {
        this.pixelsPerMeter = pixelsPerMeter;
    }

    public final LandscapeViewInfo getInfo() {
        return this.info;
    }

    public final boolean isReadyToTransform() {
        return this.isReadyToTransform;
    }

    public final void setReadyToTransform(boolean isReadyToTransform) {
        this.isReadyToTransform = isReadyToTransform;
    }

    public final boolean isOwnParallaxAnimation() {
        return this.ownParallaxAnimation;
    }

    public final void setOwnParallaxAnimation(boolean ownParallaxAnimation) {
        if (this.ownParallaxAnimation == ownParallaxAnimation) return;
        this.ownParallaxAnimation = ownParallaxAnimation;
    }

    @Override
    public LandscapeView getViewOrNull() {
        return this;
    }

    /*
    * speed - animation phase advance per tick time unit, the phase runs from 0 to 1
    */
    public final void animateTransform(ViewTransform t, float speed) {
        // Before the first layout there is no transform, so the call is ignored.
        ViewTransform current = getTransform();
        if (current == null) return;
        // current is the live transform object, so when it is the user transform, the cancel
        // writes the old end into it and the new animation starts from the old target.
        if (isTransformAnimating) cancelTransformAnimation();
        this.startAnimationTransform.copyFrom(current);
        this.endAnimationTransform.copyFrom(t);
        this.transformAnimationPhase = 0.0f;
        this.transformAnimationSpeed = speed;
        this.isTransformAnimating = true;
        // The listener is added once per animation, because any running animation was cancelled
        // (and removed) above.
        getContext().ticker.onTick.add(this.onStageTick);
    }

    private final void finishTransformAnimation() {
        this.isTransformAnimating = false;
        getContext().ticker.onTick.remove(this.onStageTick);
    }

    /**
     * Calling this without a running animation is reported rather than thrown.
     */
    private final void cancelTransformAnimation() {
        if (!this.isTransformAnimating) {
            ErrorReporter.Companion.report(new IllegalStateException("Animation is not in progress"));
            return;
        }
        // Jumps straight to the target so that an interrupted animation still ends where it was
        // headed.
        requestUserTransform().copyFrom(this.endAnimationTransform);
        finishTransformAnimation();
    }

    /**
     * Copies only pan and scale into the user transform, clamps them, and applies them without
     * dispatching onTransformChange.
     */
    public final void assignTransform(ViewTransform newTransform) {
        ViewTransform t = requestUserTransform();
        t.getPan().copyFrom(newTransform.getPan());
        t.scale = newTransform.scale;
        fitPan(t);
        doReflectTransform();
    }

    @Override
    protected void doAfterAttach() {
        // The sun glow part is created once and kept across reattachments.
        if (this.sunGlowPart == null) {
            SunGlowBoxPart part = new SunGlowBoxPart();
            this.add(part);
            this.sunGlowPart = part;
        }
        // Resetting to 0 forces the following layout to treat the orientation as changed, which
        // rebuilds both transforms.
        this.orientation = 0;
        this.layout();
    }

    @Override
    protected void doAttachDob() {
        // Reuses the container across reattachments; only the first attach creates and names it.
        Container result = this.customContainer;
        if (result == null) {
            result = new Container();
            result.name = "landscape.view";
            this.createdDob = result;
            this.customContainer = result;
        }
        LandscapePart parent = this.parent;
        Container parentContainer = parent == null ? null : parent.getContainer();
        // Attaching requires a parent part that already has a container.
        if (parentContainer == null) throw new IllegalStateException("Required value was null.");
        // Inserted as the first child of the parent container rather than appended.
        parentContainer.addChildAt(result, 0);
        this.dob = result;
    }

    @Override
    protected void doDetach() {
        // Cancelling leaves the user transform at the animation's end and removes the tick
        // listener.
        if (this.isTransformAnimating) this.cancelTransformAnimation();
    }

    @Override
    protected void doDispose() {
        super.doDispose();
        // The projector is disposed only if one was set.
        if (this.projector != null) this.getProjector().dispose();
    }

    /**
     * Returns 1 when the land is not attached or the manifest has no horizon (-1); otherwise it
     * returns the horizon's y in global coordinates.
     */
    public final float getGlobalHorizonLevel() {
        if (!this.landPart.isAttached) return (float)1;
        int level = this.info.getManifest().getHorizonLevel();
        if (level == -1) return (float)1;
        this.tempPoint.x = (float)0;
        // Example: horizon level 300 with vectorScale 4/3 gives local y 400, truncated to an int.
        this.tempPoint.y = (int)(level * this.getVectorScale());
        Point wrap = this.landPart.getContainer().localToGlobal(this.tempPoint);
        return wrap.y;
    }

    /**
     * Samples 8 points, 45 degrees apart, on a circle of the given radius. Each counts 1 if it
     * lies below the global horizon, otherwise the land alpha at that point. The result is 1 minus
     * the mean; for example, 3 of 8 covered gives 0.625.
     */
    protected float doFindShinerOcclusion(float x, float y, float radius) {
        float ourSum = 0.0f;
        int n = 8;
        float nf = (float) n;
        float da = 1.0f / nf * 3.1415927f * 2.0f;
        int i = 0;
        float ty = this.getGlobalHorizonLevel();

        do {
            float a = (float) i * da;
            this.tempPoint.x = x + radius * (float) Math.sin(a);
            this.tempPoint.y = y + radius * (float) Math.cos(a);
            float f = this.tempPoint.y;
            // A greater global y than the horizon means the point is below it, so it counts as
            // fully covered without a skyline lookup.
            float entryOurSum = f > ty ? 1.0f : this.doGetLandPointAlpha(this.tempPoint.x, f);
            ourSum += entryOurSum;
            ++i;
        } while (i < n);

        return 1.0f - ourSum / nf;
    }

    /**
     * Converts a global point into land-local coordinates, then into skyline units, and returns 1
     * if the skyline covers it, else 0.
     */
    protected float doGetLandPointAlpha(float x, float y) {
        this.tempPoint.x = x;
        this.tempPoint.y = y;
        DisplayObject dob = landPart.dob;
        if (dob == null) throw new IllegalStateException("Required value was null.");
        // globalToLocal writes its result back into tempPoint.
        Point q = dob.globalToLocal(this.tempPoint, this.tempPoint);
        // With a NaN distance, projectShiftAtDistance returns (0, 0).
        Point p = this.projectShiftAtDistance(Float.NaN);
        q.x -= p.x;
        q.y -= p.y;
        // 0.75 is the reciprocal of the default vectorScale of 4/3.
        q.x *= 0.75f;
        q.y *= 0.75f;

        SkyLine line = this.skyLine;
        // With no skyline set, every point counts as uncovered.
        boolean covered = line != null && line.isCovered(q);
        return (float) (covered ? 1 : 0);
    }

    @Override
    protected void doInit() {
        // Example: a manifest width of 1200 with vectorScale 4/3 gives width 1600.
        this.width = (int)(this.info.getManifest().getWidth() * this.getVectorScale());
        this.height = (int)(this.info.getManifest().getHeight() * this.getVectorScale());
        this.add(this.skyPart);
        this.add(this.landPart);
    }

    @Override
    protected void doLayout() {
        Landscape landscape = this.getLandscape();
        int viewWidth = landscape.getViewportWidth();
        int viewHeight = landscape.getViewportHeight();
        // Layout waits until the landscape is visible and both viewport sizes are known.
        if (!landscape.isVisible() || viewWidth == -1 || viewHeight == -1) return;
        SkyModel skyModel = this.getSkyModel();
        // Example: a 320 dpi screen gives 320 / 160 * 0.8 = 1.6.
        skyModel.setPixelDensity(Screen.getDpi() / 160.0f * 0.8f);
        int _width = this.width;
        int _height = this.height;
        boolean isOrientationChanged;
        LandscapeContext context = this.getContext();
        int ownNewOrientation = viewWidth < viewHeight ? 1 : 2;
        if (this.orientation != ownNewOrientation) {
            isOrientationChanged = true;
        } else {
            isOrientationChanged = false;
        }

        // On a new orientation, any animation is cancelled and both transforms are dropped. Unless
        // the context mode is 4, the user transform is then reseeded from that orientation's saved
        // transform.
        if (isOrientationChanged) {
            if (this.isTransformAnimating) this.cancelTransformAnimation();
            this.defaultTransform = null;
            this.userTransform = null;
            if (context.mode != 4) {
                ViewTransform t = this.info.getInfo().getInfoForOrientation(ownNewOrientation).transform;
                if (t != null) this.userTransform = new ViewTransform(t);
            }
            this.orientation = ownNewOrientation;
        }

        // Without a land size only the sky can be laid out.
        if (_width == -1 || _height == -1) {
            if (this.wantSky) this.doLayoutSky();
        } else {
            // The default transform is rebuilt on every pass, but a user transform takes its place
            // when one exists.
            ViewTransform t = this.layoutDefaultTransform(ownNewOrientation);
            ViewTransform temp = this.userTransform;
            if (temp != null) t = temp;
            float scale = t.scale;
            // A set xPanRatio is applied again on each layout, because the pan radius depends on
            // the current scale and viewport.
            if (!Float.isNaN(this.xPanRatio)) {
                t = this.requestUserTransform();
                float r = this.computeXPanRadius(scale);
                t.getPan().x = (0.5f - this.xPanRatio) * r * (float)2;
                this.fitPan(t);
            }

            DisplayObject dob = landPart.dob;
            if (dob == null) throw new IllegalStateException("Required value was null.");
            dob.setScale(scale);
            // Centres the land, then offsets it by pan x; for example, viewport 1080, width 1600
            // and scale 0.9 give 540 - 720 + pan.x.
            float landDobX = (float)viewWidth / (float)2 - (float)_width * scale / (float)2 + t.getPan().x;
            dob.setX(landDobX);
            // With pan y 0 the land's bottom edge meets the viewport bottom; a positive pan y
            // moves the land down.
            dob.setY((float)Math.ceil(viewHeight - _height * scale + t.getPan().y));
            if (this.wantSky) this.doLayoutSky();
        }

        // Runs after the land is placed, so parallax shifts use the new land scale.
        this.deepReflectParallax(this);
    }

    /**
     * Fills defaultTransform in place for the given orientation and returns it; it throws if the
     * land size is unknown.
     */
    private final ViewTransform layoutDefaultTransform(int orientation) {
        boolean isSizeSpecified = width != -1 && height != -1;
        if (!isSizeSpecified) throw new IllegalStateException("landWidth or landHeight is -1");
        if (this.defaultTransform == null) this.defaultTransform = new ViewTransform();
        ViewTransform transform = this.defaultTransform;
        if (transform == null) throw new IllegalStateException("Required value was null.");
        float vectorScale = this.getVectorScale();
        LandscapeManifest manifest = this.info.getInfo().getManifest();
        if (manifest == null) throw new IllegalStateException("Required value was null.");
        LandscapeManifest.OrientationInfo orientationInfo = manifest.getOrientationInfo(orientation);
        Stage stage = this.getLandscape().getStage();
        if (stage == null) throw new IllegalStateException("Required value was null.");
        float stageWidth = stage.getWidth();
        // Example: stage 1080 and land 1600 give scale 0.675; with parallax the land width shrinks
        // by 2 * 40 * 4/3, giving 1080 / 1493.3, about 0.723.
        transform.scale = stageWidth / (float)width;
        if (this.getContext().isParallaxEnabled()) {
            transform.scale = stageWidth / (float)(width - 2 * this.landParallaxRadiusVector.x * vectorScale);
        }
        // When the orientation has info and the content loaded without error, the undisclosed size
        // is fitted into the viewport minus the bottom inset. The smaller of the two ratios is
        // used, but the scale never drops below the width fit with parallax margins.
        if (orientationInfo != null) {
            if (this.getLandscape().getContentTask().getError() == null) {
                Size undisclosedSize = orientationInfo.getUndisclosedSize();
                float w = (float)this.getLandscape().getViewportWidth();
                int h = this.getLandscape().getViewportHeight() - this.getContext().getBottomInset();
                transform.scale = w / (vectorScale * undisclosedSize.width);
                float fh = (float)h / (vectorScale * undisclosedSize.height);
                if (transform.scale > fh) transform.scale = fh;
                float dw = w / (float)(width - 2 * this.landParallaxRadiusVector.x * vectorScale);
                if (transform.scale < dw) transform.scale = dw;
            }
        }

        if (orientationInfo != null) {
            // Puts the pivot's x at the viewport centre, since the land's x becomes viewport width
            // / 2 minus pivot x * vectorScale * scale.
            transform.getPan().x = (int)((float)(width / 2 - orientationInfo.getPivot().x * vectorScale) * transform.scale);
        }

        if (orientationInfo != null) {
            // Puts the pivot's y on the viewport bottom, since the land's y becomes viewport
            // height minus pivot y * vectorScale * scale.
            transform.getPan().y = (int)(((float)height - orientationInfo.getPivot().y * vectorScale) * transform.scale);
        }

        this.fitPan(transform);
        return transform;
    }

    /**
     * Unlike shiftPan, this cancels, clamps and also dispatches onTransformChange.
     */
    private final void setPan(float x, float y) {
        if (isTransformAnimating) cancelTransformAnimation();
        ViewTransform t = this.requestUserTransform();
        t.getPan().x = x;
        t.getPan().y = y;
        this.fitPan(t);
        this.transformChange();
    }

    /**
     * Keeps pan y and derives pan x from the ratio; callers must ensure the ratio is not NaN.
     */
    private final void reflectXPanRatio() {
        if (Float.isNaN(this.xPanRatio)) {
            throw new IllegalStateException("myXPanRatio is NaN");
        }

        ViewTransform transform = this.requestUserTransform();

        float radius = this.computeXPanRadius(transform.scale);

        this.setPan((0.5f - this.xPanRatio) * radius * 2.0f, transform.getPan().y);
    }

    /**
     * Sizes the sky model so its bottom sits on the land's scaled horizon in viewport pixels. It
     * falls back to the full viewport height when the land size is unknown, and expresses all
     * sizes in units of the model's scale.
     */
    protected void doLayoutSky() {
        int width = this.getLandscape().getViewportWidth();
        int height = this.getLandscape().getViewportHeight();
        SkyModel model = this.getSkyModel();
        float y;
        int yShift;
        if (this.width != -1 && this.height != -1) {
            DisplayObject dob = landPart.dob;
            if (dob == null) throw new IllegalStateException("Required value was null.");
            float scale = dob.getScale();
            float horizonY = (float)this.getSkyHorizonLevel() * scale;
            y = dob.getY() + horizonY;
            // Parallax margin in pixels; the sky reaches down by that amount so no gap shows when
            // the land shifts.
            float yPoke = this.landParallaxRadiusVector.y * this.getVectorScale() * scale;
            yShift = 0;
            if (this.getContext().isParallaxEnabled()) {
                // For photo landscapes the sky is also shifted up by the same margin.
                if (this.getLandscape() instanceof PhotoLandscape) yShift -= (int)yPoke;
                y += yPoke;
            }
        } else {
            y = (float)height;
            yShift = 0;
        }

        // Nothing is applied when the sky's bottom would be at or above the viewport top.
        if (y <= (float)0) return;
        float baseWidth = model.getScale();
        float sx = (float)width / baseWidth;
        float sy = y / baseWidth;
        model.setSize(sx, sy);
        // When the manifest extends the sky to the land bottom, landHeight covers the whole land
        // and is raised to at least the model height.
        if (this.getView().info.getManifest().isSkyDownToLandBottom()) model.setLandHeight((float)this.height / baseWidth);
        if (model.getHeight() > model.getLandHeight() && this.getView().info.getManifest().isSkyDownToLandBottom()) {
            model.setLandHeight(model.getHeight());
        }

        // The smaller viewport dimension, in model units.
        model.setViewportSide(Math.min(width, height) / baseWidth);
        model.setShift(0, yShift);
        model.apply();
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    @Override
    public float getVectorScale() {
        return this.vectorScale;
    }

    public void setVectorScale(float vectorScale) {
        this.vectorScale = vectorScale;
    }

    public final boolean getWantSky() {
        return this.wantSky;
    }

    /**
     * Relayout happens only when the value actually changes.
     */
    public final void setWantSky(boolean value) {
        if (this.wantSky == value) return;
        this.wantSky = value;
        this.getLandscape().layout();
    }

    public final int getSkyHorizonLevel() {
        // Without a horizon level, the sky horizon falls at the land's full pixel height, i.e. its
        // bottom.
        if (this.info.getManifest().getHorizonLevel() == -1) return this.height;
        return (int)(this.info.getManifest().getHorizonLevel() * this.getVectorScale());
    }

    public final float findParallaxFactorAtDistance(float distance) {
        // Gives (distanceToLand + focal) / (distance + focal); with the defaults 500 and 1,
        // distance 500 gives 1, distance 1000 gives about 0.5, and NaN gives 1.
        return Float.isNaN(distance) ? 1.0f : (this.parallaxDistanceToLand + this.parallaxFocalLength) / (distance + this.parallaxFocalLength);
    }

    /**
     * The shift is minus the parallax vector times vectorScale times the factor. It stays (0, 0)
     * when parallax is disabled, the distance is NaN or no vector exists yet.
     */
    public final Point projectShiftAtDistance(float distance) {
        this.parallaxProjectResult.x = 0.0f;
        this.parallaxProjectResult.y = 0.0f;
        float f = this.findParallaxFactorAtDistance(distance);
        if (this.getContext().isParallaxEnabled() && !Float.isNaN(distance)) {
            Point p = this.landParallaxVector;
            if (p != null) {
                this.parallaxProjectResult.x -= p.x * this.getVectorScale() * f;
                this.parallaxProjectResult.y -= p.y * this.getVectorScale() * f;
            }
        }

        return this.parallaxProjectResult;
    }

    @Override
    protected void doReflectParallax() {
        float distance = this.requestDobParallaxDistance();
        DisplayObject pDob = this.landPart.dob;
        if (pDob == null) throw new IllegalStateException("Required value was null.");
        // The shift is converted to pixels with the land's display scale and becomes the position
        // of this view's own display object.
        float parentScale = pDob.getScale();
        Point shift = this.projectShiftAtDistance(distance);
        float x = (shift.x *= parentScale);
        float y = (shift.y *= parentScale);
        DisplayObject ownDob = this.dob;
        if (ownDob == null) throw new IllegalStateException("Required value was null.");
        ownDob.setX(x);
        ownDob.setY(y);
    }

    public final Point getLandParallaxRadiusVector() {
        return this.landParallaxRadiusVector;
    }

    /**
     * A new radius changes the scale and pan limits, so the landscape is laid out again.
     */
    public final void setLandParallaxRadiusVector(float vx, float vy) {
        if (this.landParallaxRadiusVector.x == vx && this.landParallaxRadiusVector.y == vy) return;
        this.landParallaxRadiusVector.x = vx;
        this.landParallaxRadiusVector.y = vy;
        this.getLandscape().layout();
    }

    public final Point getLandParallaxVector() {
        return this.landParallaxVector;
    }

    /**
     * Applies at once only after a default transform exists; otherwise the next layout picks up
     * the stored ratio.
     */
    public final void setXPanRatio(float value) {
        this.xPanRatio = value;
        if (!Float.isNaN(value) && this.defaultTransform != null) {
            this.reflectXPanRatio();
        }
    }

    /**
     * Only stores the value; it takes effect at the next parallax reflection.
     */
    public final void setParallaxFocalLength(float factor) {
        if (this.parallaxFocalLength == factor) return;
        this.parallaxFocalLength = factor;
    }

    public final void setParallaxDistanceToLand(float distance) {
        if (this.parallaxDistanceToLand == distance) return;
        this.parallaxDistanceToLand = distance;
    }

    /**
     * Angles are in radians; each component of the parallax vector is sin(angle) times the radius,
     * so ax = pi/6 gives x = 0.5 * 40 = 20. Nothing is propagated when neither the angles nor the
     * resulting vector change.
     */
    public final void setParallaxRotation(float ax, float ay) {
        Point p = this.parallaxRotation;
        if (p.x == ax && p.y == ay) return;
        p.x = ax;
        p.y = ay;
        float xx = (float)(Math.sin((double)ax) * (double)this.landParallaxRadiusVector.x);
        float yy = (float)(Math.sin((double)ay) * (double)this.landParallaxRadiusVector.y);
        Point previous = this.landParallaxVector;
        if (previous == null) {
            Point n = new Point(0.0f, 0.0f);
            this.landParallaxVector = n;
            n.x = xx;
            n.y = yy;
        }
        else if (previous.x == xx && previous.y == yy) {
            return;
        }
        else {
            previous.x = xx;
            previous.y = yy;
        }

        this.deepReflectParallax(this);
    }

    public final float findShinerOcclusion(float x, float y, float radius) {
        return this.doFindShinerOcclusion(x, y, radius);
    }

    @Override
    public void reflectParallax() {
        super.reflectParallax();
        // Listeners are notified after the reflection, so they see the updated positions.
        this.onParallaxChange.dispatch(null);
    }

    /**
     * Reflects parallax at the highest part that has a display object and no descendant setting
     * its own parallax; otherwise it descends into the children.
     */
    private final void deepReflectParallax(LandscapePart part) {
        if (part == null) return;
        if (!part.isParallaxSetInDescendant() && part.dob != null) {
            part.reflectParallax();
        }
        else {
            ArrayList<LandscapePart> children = part.children;
            int n = children.size();

            for (int i = 0; i < n; ++i) {
                this.deepReflectParallax(children.get(i));
            }

        }
    }

    // Half of the horizontal room the land may be panned within, never negative
    private final float computeXPanRadius(float scale) {
        int viewportWidth = this.getLandscape().getViewportWidth();
        // An unknown land width allows panning by a full viewport width.
        if (this.width == -1) {
            return (float)viewportWidth;
        } else {

            float w = this.width == -1 ? (float)viewportWidth : (float)this.width * scale;
            // Example: 1600 * 0.9 = 1440 minus viewport 1080, halved, gives 180; with parallax, 40
            // * 4/3 * 0.9 = 48 more is removed, leaving 132.
            float r = (w - (float)viewportWidth) / (float)2;
            if (this.getContext().isParallaxEnabled()) {
                r -= this.landParallaxRadiusVector.x * this.getVectorScale() * scale;
            }
            r = Math.max(0.0F, r);
            return r;
        }

    }

    /**
     * Applies the transform and then notifies onTransformChange listeners.
     */
    private final void transformChange() {
        this.doReflectTransform();
        this.onTransformChange.dispatch(null);
    }

    /**
     * Clamps pan x to plus or minus the pan radius. By default pan y stays between 0 (land bottom
     * on the viewport bottom) and height * scale (land top on the viewport bottom). Plugin
     * manifests may raise the lower bound, orientation info may lower the upper bound, and
     * parallax adds its margin to both.
     */
    private final void fitPan(ViewTransform t) {
        float scale = t.scale;
        float maxPlugY = scale * (float)this.height;
        LandscapeManifest manifest = this.info.getInfo().getManifest();
        if (manifest == null) throw new IllegalStateException("Required value was null.");
        LandscapeManifest.OrientationInfo orientationInfo = manifest.getOrientationInfo(this.orientation);

        float xr = this.computeXPanRadius(scale);

        if (t.getPan().x < -xr) {
            t.getPan().x = -xr;
        } else if (t.getPan().x > xr) {
            t.getPan().x = xr;
        }

        float v = (float)0;
        if ("plugin".equals(manifest.getType()) && orientationInfo != null && !Float.isNaN(manifest.getYMinPan())) {
            v = manifest.getYMinPan() * this.getVectorScale() * scale;
        }

        if (this.getContext().isParallaxEnabled()) {
            v += this.landParallaxRadiusVector.y * this.getVectorScale() * scale;
        }

        if (t.getPan().y < v) {
            t.getPan().y = v;
        }

        if (orientationInfo != null) {

            if (!Float.isNaN(manifest.getYMaxPan())) {
                // yMaxPan is in manifest units and becomes pixels through vectorScale and scale.
                v = manifest.getYMaxPan() * this.getVectorScale();
                maxPlugY = scale * v;
            } else if (!manifest.panDown) {
                // Without panDown, the land may move down only until its pivot reaches the
                // viewport bottom, the same pan that layoutDefaultTransform computes.
                v = (float)this.height - orientationInfo.getPivot().y * this.getVectorScale();
                maxPlugY = scale * v;
            }

            if (this.getContext().isParallaxEnabled()) {
                maxPlugY += this.landParallaxRadiusVector.y * this.getVectorScale() * scale;
            }
        }

        // The upper bound is applied last, so it wins when the two bounds cross.
        if (t.getPan().y > maxPlugY) {
            t.getPan().y = maxPlugY;
        }

    }

    /**
     * Adds the deltas, clamps them and applies the result without dispatching onTransformChange.
     */
    public final void shiftPan(float dx, float dy) {
        if (this.isTransformAnimating) this.cancelTransformAnimation();
        ViewTransform t = this.requestUserTransform();
        t.getPan().x += dx;
        t.getPan().y += dy;
        this.fitPan(t);
        this.doReflectTransform();
    }

    /**
     * Clamps zoom between the width fit with parallax margins and four times that, then moves the
     * pan so the point (x, y) stays put on screen before clamping. Example: viewport 1080 and land
     * 1600 give a range of about 0.723 to 2.89.
     */
    public final void setZoom(float zoom, float x, float y) {
        if (this.isTransformAnimating) this.cancelTransformAnimation();
        ViewTransform t = this.requestUserTransform();
        float minZoom = (float)this.getLandscape().getViewportWidth() / (float)(width - 2 * this.landParallaxRadiusVector.x * this.getVectorScale());
        if (zoom < minZoom) zoom = minZoom;

        float maxZoom = 4 * minZoom;
        if (zoom > maxZoom) zoom = maxZoom;

        float da = zoom / t.scale;
        t.scale = zoom;
        // The offset of x from the land's centre, which sits at viewport width / 2 + pan x, grows
        // by da; subtracting offset * (da - 1) keeps x fixed.
        t.getPan().x -= (x - (float)this.getLandscape().getViewportWidth() / (float)2 - t.getPan().x) * (da - (float)1);
        // The same for y, measured from the land's bottom edge at viewport height + pan y.
        t.getPan().y -= (y - (float)this.getLandscape().getViewportHeight() - t.getPan().y) * (da - (float)1);

        this.fitPan(t);

        this.transformChange();
    }

    public final float getZoom() {
        ViewTransform t = this.getTransform();
        // Throws before the first layout has produced a transform.
        if (t == null) throw new IllegalStateException("Required value was null.");
        return t.scale;
    }

    /**
     * Throws when there is no default transform yet, that is, before a layout with a known land
     * size.
     */
    private final ViewTransform requestUserTransform() {
        ViewTransform result = this.userTransform;
        if (result == null) {
            ViewTransform t = this.defaultTransform;
            if (t == null) throw new IllegalStateException("defaultTransform is null");
            result = new ViewTransform(t);
            this.userTransform = result;
        }

        return result;
    }

    public final ViewTransform getTransform() {
        // May be null before the first layout.
        return this.userTransform != null ? this.userTransform : this.defaultTransform;
    }

    /**
     * Positions the land exactly as doLayout does, then refreshes the sky; it throws when no
     * transform exists yet.
     */
    protected void doReflectTransform() {
        ViewTransform t = this.getTransform();
        if (t == null) throw new IllegalStateException("Required value was null.");
        float width = (float)this.width;
        float height = (float)this.height;
        if (width != -1 && height != -1) {
            DisplayObject d = landPart.dob;
            if (d == null) throw new IllegalStateException("Required value was null.");
            d.setScale(t.scale);
            float landX = (float)this.getLandscape().getViewportWidth() / (float)2 - width * t.scale / (float)2 + t.getPan().x;
            d.setX(landX);
            d.setY((float)Math.ceil(this.getLandscape().getViewportHeight() - height * t.scale + t.getPan().y));
            if (this.wantSky) this.doLayoutSky();
        }
    }

    /**
     * Reached through the sky part's view.
     */
    public final SkyModel getSkyModel() {
        return this.skyPart.getSkyView().getModel();
    }
}
