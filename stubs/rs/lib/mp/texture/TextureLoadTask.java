// Stand-in for the maker's texture loading: a task that fills a texture.
package rs.lib.mp.texture;

import engine.core.LoadStats;
import kit.base.gl.texture.Texture;
import rs.lib.mp.task.Task;

public abstract class TextureLoadTask extends Task {
    public abstract static class Builder {
        public abstract TextureLoadTask create();
    }

    private Texture texture;

    public final Texture getTexture() {
        return texture;
    }

    public final void setTexture(Texture texture) {
        this.texture = texture;
    }

    @Override
    protected void doInit() {
        LoadStats.textureLoadCount += 1;
    }
}
