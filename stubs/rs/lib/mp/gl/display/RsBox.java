// Stand-in for the maker's box: a container that the renderer stand-in lays out with the stage.
package rs.lib.mp.gl.display;

import rs.lib.mp.display.Container;

public class RsBox extends Container {
    public void invalidate() {
    }
}
