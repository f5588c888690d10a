/*
 * Collects landscape deltas in one list per landscape id; add creates the list on the first delta
 * for an id, and getDeltas hands out the live map, not a copy.
 */
package app.landscape;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Landscape deltas grouped by landscape id.
 */
public final class DeltaMap {
    private final HashMap<String, ArrayList<LandscapeDelta>> deltas = new HashMap<>();

    public final HashMap<String, ArrayList<LandscapeDelta>> getDeltas() {
        return this.deltas;
    }

    public final void add(String landscapeId, LandscapeDelta delta) {
        ArrayList<LandscapeDelta> list = deltas.get(landscapeId);
        if (list == null) {
            list = new ArrayList<>();
            deltas.put(landscapeId, list);
        }

        list.add(delta);
    }
}
