package yo.lib.gl.stage.landscape;

/**
 * The part that holds the land's content.
 */
public class LandPart extends LandscapePart {
    public LandPart() {
        super("land");
    }
}
