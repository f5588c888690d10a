// Stand-in for the maker's stage: the root of the display tree, sized by the host and drawn by
// its renderer.
package rs.lib.mp.display;

public class Stage extends Container {
    private final Renderer renderer;
    private float width;
    private float height;

    public Stage(Renderer renderer) {
        this.renderer = renderer;
        Container.deepStageAdded(this);
    }

    @Override
    public Stage getStage() {
        return this;
    }

    public final Renderer getRenderer() {
        return renderer;
    }

    public final float getWidth() {
        return width;
    }

    public final float getHeight() {
        return height;
    }

    @Override
    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
