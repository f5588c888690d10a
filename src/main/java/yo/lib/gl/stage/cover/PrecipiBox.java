package yo.lib.gl.stage.cover;

import mp.app.lib.gl.stage.context.LandscapeContext;

import yo.lib.gl.stage.cover.snow.SnowBox;
import yo.lib.gl.stage.landscape.MpPrecipiBox;

/**
 * Holds the snow of a landscape and hands it the context.
 */
public class PrecipiBox extends MpPrecipiBox {
    public final SnowBox snowBox;

    public PrecipiBox(LandscapeContext context) {
        super(context);
        snowBox = new SnowBox(context);
        addChild(snowBox);
    }

    @Override
    protected void doLayout() {
        snowBox.setSize(getWidth(), getHeight());
    }
}
