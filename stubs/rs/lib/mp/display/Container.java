// Stand-in for the maker's display tree: a display object holding children.
package rs.lib.mp.display;

import java.util.ArrayList;

public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();

    public final ArrayList<DisplayObject> getChildren() {
        return children;
    }

    public final void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public final void addChildAt(DisplayObject child, int index) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(index, child);
        child.parent = this;
        if (isOnStage()) deepStageAdded(child);
    }

    public final void removeChild(DisplayObject child) {
        if (!children.remove(child)) return;
        if (child.isOnStage()) deepStageRemoved(child);
        child.parent = null;
    }

    static void deepStageAdded(DisplayObject d) {
        d.stageAdded();
        if (d instanceof Container) {
            for (DisplayObject c : new ArrayList<>(((Container) d).children)) deepStageAdded(c);
        }
    }

    static void deepStageRemoved(DisplayObject d) {
        if (d instanceof Container) {
            for (DisplayObject c : new ArrayList<>(((Container) d).children)) deepStageRemoved(c);
        }
        d.stageRemoved();
    }

    @Override
    public void updateColorTransform() {
        super.updateColorTransform();
        for (DisplayObject c : children) c.updateColorTransform();
    }

    @Override
    protected void doDispose() {
        for (DisplayObject c : new ArrayList<>(children)) c.dispose();
    }
}
