// Stand-in for the maker's GPU textures: a texture keeps its bitmap and binds nothing.
package kit.base.gl.texture;

import android.graphics.Bitmap;

import rs.lib.android.bitmap.RsBitmap;

public class Texture {
    private String name;
    private RsBitmap rsBitmap;
    private int sampleSize = 1;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final Bitmap getBitmap() {
        return rsBitmap == null ? null : rsBitmap.getBitmap();
    }

    protected final void setRsBitmap(RsBitmap rsBitmap) {
        this.rsBitmap = rsBitmap;
    }

    public final int getWidth() {
        return rsBitmap == null ? 0 : rsBitmap.getBitmap().getWidth();
    }

    public final int getHeight() {
        return rsBitmap == null ? 0 : rsBitmap.getBitmap().getHeight();
    }

    public final void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public final boolean isLoaded() {
        return rsBitmap != null;
    }

    public final void bind(int unit) {
    }

    public final void dispose() {
        if (rsBitmap != null) rsBitmap.release(String.valueOf(name));
        rsBitmap = null;
    }
}
