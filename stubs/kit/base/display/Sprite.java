// Stand-in for the maker's GL sprite: it gets its renderer and runs doInit when it first comes on
// stage; the renderer stand-in never calls doRender.
package kit.base.display;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.gl.shader.Shader;

public class Sprite extends DisplayObject {
    protected Shader shader;
    protected Renderer renderer;
    private boolean initialized;

    public void doInit() {
    }

    public void doRender(float[] pvmMatrix) {
    }

    @Override
    protected void doStageAdded() {
        if (initialized) return;
        initialized = true;
        renderer = getStage().getRenderer();
        doInit();
    }
}
