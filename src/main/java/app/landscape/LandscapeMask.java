/*
 * Holds the mask rectangle of a landscape view and moves it between JSON, text and copies.
 * readFromJson parses the "maskRect" string through parseMaskRect, and writeToJson writes it back
 * with formatRect. Each assignment of the rectangle goes through setMaskRect, which runs the
 * thread and seal checks and then tells the owning LandscapeViewInfo to invalidate. The thread
 * controller captured at construction is the one later thread checks run against. The WaterInfo
 * manifest is a separate slot that must be set before getManifest is read.
 */
package app.landscape;

import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.Threads;
import rs.lib.mp.geom.Rectangle;
import rs.lib.mp.json.JsonUtil;
import rs.lib.mp.thread.ThreadController;

/**
 * Landscape mask info.
 */
public final class LandscapeMask {

    /**
     * Owner that is told through invalidateInfo whenever setMaskRect replaces the rectangle.
     */
    private final LandscapeViewInfo landscapeViewInfo;

    public WaterInfo manifest;

    private Rectangle maskRect;

    private ThreadController stage;

    private boolean sealed;

    public LandscapeMask(LandscapeViewInfo landscapeViewInfo) {
        this.landscapeViewInfo = landscapeViewInfo;
        // Binds the mask to the constructing thread's controller, falling back to the main
        // controller when the caller has none.
        stage = Threads.getCurrentController();
        if (stage == null) {
            stage=Threads.getMainController();
        }
    }

    private void checkNotSealed() {
        if (this.sealed) {
            throw new IllegalStateException("sealed");
        }
    }

    private void refreshIfUnsealed() {
        if (this.sealed) return;
        // The check is skipped once sealed and on threads without a controller, so calls from such
        // threads are not rejected here.
        if (Threads.getCurrentController() == null) return;
        this.stage.checkThread();
    }

    public final LandscapeMask copy(LandscapeViewInfo landscapeViewInfoCopy) {
        this.refreshIfUnsealed();
        // Only the rectangle is carried over; the manifest slot of the new mask starts unset.
        LandscapeMask m = new LandscapeMask(landscapeViewInfoCopy);
        m.copyMaskRectFrom(this);
        return m;
    }

    public final String formatRect(Rectangle r) {
        // The text built here is what writeToJson stores under "maskRect" and what readFromJson
        // hands to parseMaskRect.
        return r.getX() + ", " + r.getY() + ", " + r.getWidth() + ", " + r.getHeight();
    }

    public final WaterInfo getManifest() {
        WaterInfo waterInfo = this.manifest;
        if (waterInfo == null) {
            // Reading before setManifest throws instead of returning null.
            Intrinsics.throwUninitializedPropertyAccessException("manifest");
            throw new NullPointerException();
        }
        return waterInfo;
    }

    public final Rectangle getMaskRect() {
        return this.maskRect;
    }

    public final void notifyInfoChanged() {
        this.landscapeViewInfo.invalidateInfo();
    }

    public final Rectangle parseMaskRect(Rectangle rect, String text) {
        if (text == null) return null;
        // A supplied rectangle is filled in place and returned; otherwise a new one is made.
        if (rect == null) {
            rect = new Rectangle();
        }
        MatchResult matchResult = MaskRectFormat.getRegex().matchEntire(text);
        // Text that does not match the whole pattern gives null and leaves a supplied rectangle
        // untouched.
        if (matchResult == null) return null;
        List<String> groups = matchResult.getGroupValues();
        rect.setX(Float.parseFloat(groups.get(1)));
        rect.setY(Float.parseFloat(groups.get(2)));
        rect.setWidth(Float.parseFloat(groups.get(3)));
        rect.setHeight(Float.parseFloat(groups.get(4)));
        return rect;
    }

    public final void readFromJson(JsonObject json) {
        // A missing key or unmatched text clears the rectangle, which still fires the info change
        // notification.
        this.setMaskRect(parseMaskRect(null, JsonUtil.findString(json, "maskRect")));
    }

    /**
     * Copy just mask rectangle
     */
    public final void copyMaskRectFrom(LandscapeMask ob) {
        refreshIfUnsealed();
        Rectangle srcRect = ob.maskRect;
        if (srcRect == null) {
            setMaskRect(null);
            return;
        }
        // This mask keeps or creates its own Rectangle object and fills it via copyFrom, so the
        // two masks never hold the same Rectangle instance.
        Rectangle rect = this.maskRect;
        if (rect == null) {
            rect = new Rectangle();
            this.setMaskRect(rect);
        }
        rect.copyFrom(srcRect);
    }

    public final void setManifest(WaterInfo waterInfo) {
        this.manifest = waterInfo;
    }

    public final void setMaskRect(Rectangle rect) {
        refreshIfUnsealed();
        checkNotSealed();
        // Stored before notifying so the owner sees the new value when it invalidates.
        this.maskRect = rect;
        this.notifyInfoChanged();
    }

    public final void writeToJson(Map<String, JsonElement> json) {
        if (this.maskRect != null) {
            JsonUtil.putString(json, "maskRect", this.formatRect(this.maskRect));
        }
    }
}
