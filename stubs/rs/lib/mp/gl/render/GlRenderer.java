// Stand-in for the maker's GL renderer (see Renderer).
package rs.lib.mp.gl.render;

import rs.lib.mp.display.Renderer;

public class GlRenderer extends Renderer {
}
