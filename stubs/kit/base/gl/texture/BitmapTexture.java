// Stand-in for the maker's GPU textures: a texture made from a bitmap.
package kit.base.gl.texture;

import rs.lib.android.bitmap.RsBitmap;

public class BitmapTexture extends Texture {
    public final void setRsBitmapAndResetPath(RsBitmap rsBitmap) {
        setRsBitmap(rsBitmap);
    }
}
