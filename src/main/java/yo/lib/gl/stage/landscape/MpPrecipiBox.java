package yo.lib.gl.stage.landscape;

import mp.app.lib.gl.stage.context.LandscapeContext;

import yo.lib.gl.stage.StagePartBox;

/**
 * The precipitation box of a landscape.
 */
public abstract class MpPrecipiBox extends StagePartBox {
    public MpPrecipiBox(LandscapeContext context) {
        super(context);
    }
}
