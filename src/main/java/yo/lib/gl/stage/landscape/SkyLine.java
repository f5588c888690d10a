package yo.lib.gl.stage.landscape;

import rs.lib.mp.geom.Point;

/**
 * The outline of the land against the sky.
 */
public interface SkyLine {
    /**
     * True when the land covers the point, in unscaled land coordinates.
     */
    boolean isCovered(Point p);
}
