package mp.app.lib.gl.stage.context;

/**
 * What changed in a LandscapeContext; all means everything may have changed.
 */
public final class LandscapeContextDelta {
    public boolean all;
    public boolean light;
    public boolean time;
    public boolean weather;
    public boolean day;
}
