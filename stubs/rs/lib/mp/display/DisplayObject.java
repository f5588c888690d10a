// Stand-in for the maker's display tree: position, scale, rotation and colour transform,
// with the transforms between local and global coordinates. Nothing is drawn.
package rs.lib.mp.display;

import rs.lib.mp.geom.Point;

public class DisplayObject {
    public String name;
    public Container parent;
    private float x;
    private float y;
    private float scale = 1f;
    private float rotation;
    private boolean visible = true;
    private boolean disposed;
    private boolean onStage;
    private float[] colorTransform;
    private float[] compositeColorTransform;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotation() {
        return rotation;
    }

    /** Radians. */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** Nothing in this tree has an alpha of its own. */
    public float getWorldAlpha() {
        return 1f;
    }

    public void invalidateWorldAlpha() {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSize(float width, float height) {
    }

    public Stage getStage() {
        return parent == null ? null : parent.getStage();
    }

    public final boolean isOnStage() {
        return onStage;
    }

    /** Maps a point of the parent's space into this object's space, in place. */
    private void parentToLocal(Point p) {
        float dx = (p.x - x) / scale;
        float dy = (p.y - y) / scale;
        double c = Math.cos(rotation);
        double s = Math.sin(rotation);
        p.x = (float) (dx * c + dy * s);
        p.y = (float) (-dx * s + dy * c);
    }

    private void localToParent(Point p) {
        double c = Math.cos(rotation);
        double s = Math.sin(rotation);
        float rx = (float) (p.x * c - p.y * s);
        float ry = (float) (p.x * s + p.y * c);
        p.x = x + rx * scale;
        p.y = y + ry * scale;
    }

    public Point globalToLocal(Point global, Point out) {
        out.set(global.x, global.y);
        toLocal(out);
        return out;
    }

    void toLocal(Point p) {
        if (parent != null) parent.toLocal(p);
        parentToLocal(p);
    }

    public Point localToGlobal(Point local) {
        Point p = new Point(local.x, local.y);
        for (DisplayObject d = this; d != null; d = d.parent) {
            d.localToParent(p);
        }
        return p;
    }

    public boolean hitTest(float x, float y) {
        return false;
    }

    public float[] getCompositeColorTransform() {
        return compositeColorTransform;
    }

    public void setCompositeColorTransform(float[] transform) {
        this.compositeColorTransform = transform;
    }

    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = new float[]{1f, 1f, 1f, 1f};
        return colorTransform;
    }

    /** Combines this object's transform with its parent's and passes it down. */
    public void applyColorTransform() {
        updateColorTransform();
    }

    public void updateColorTransform() {
        float[] parentTransform = parent == null ? null : parent.getCompositeColorTransform();
        if (colorTransform == null) {
            compositeColorTransform = parentTransform;
            return;
        }
        float[] result = colorTransform.clone();
        if (parentTransform != null) {
            for (int i = 0; i < 4; i++) result[i] *= parentTransform[i];
        }
        compositeColorTransform = result;
    }

    final void stageAdded() {
        if (onStage) return;
        onStage = true;
        doStageAdded();
    }

    final void stageRemoved() {
        if (!onStage) return;
        doStageRemoved();
        onStage = false;
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    public final boolean isDisposed() {
        return disposed;
    }

    public final void dispose() {
        if (disposed) return;
        disposed = true;
        if (parent != null) parent.removeChild(this);
        doDispose();
    }

    protected void doDispose() {
    }
}
