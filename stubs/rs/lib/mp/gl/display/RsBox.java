// Stand-in for the maker's box: a container that is laid out again when invalidated.
package rs.lib.mp.gl.display;

import rs.lib.mp.display.Container;

public class RsBox extends Container {
    private boolean invalid;

    public void invalidate() {
        invalid = true;
    }

    public final boolean isInvalid() {
        return invalid;
    }
}
