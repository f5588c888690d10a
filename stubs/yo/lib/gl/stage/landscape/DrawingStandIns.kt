// Stand-ins for drawing parts of a landscape view: the sun glow and the sky stub shown while the
// photo fades in. They keep what they are given and draw nothing.
package yo.lib.gl.stage.landscape

import rs.lib.mp.display.DisplayObject

class SunGlowBoxPart : LandscapePart("sunGlow")

class LandscapeStubOfSky(val view: LandscapeView) : DisplayObject() {
    var width = 0
        private set
    var height = 0
        private set

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}
