/*
 * Holds a scale and a pan point for a view; copyFrom and the copying constructor copy the pan
 * coordinates into this object's own Point, so source and copy never share one.
 */
package app.landscape;

import rs.lib.mp.geom.Point;

/**
 * Scale and pan parameters.
 */
public final class ViewTransform {
    public float scale = 1;

    public ViewTransform(ViewTransform source) {
        pan = new Point(0, 0);
        copyFrom(source);
    }

    public final Point getPan() {
        return this.pan;
    }

    private Point pan;


    public ViewTransform() {
        pan = new Point(0, 0);
    }

    public final void copyFrom(ViewTransform t) {
        this.pan.x = t.pan.x;
        this.pan.y = t.pan.y;
        this.scale = t.scale;
    }

    @Override
    public String toString() {
        return "scale=" + this.scale + ", pan=" + this.pan.x + ", " + this.pan.y;
    }
}
