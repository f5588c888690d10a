/*
 * A named event that carries the Bolt it concerns, so listeners can reach the bolt itself.
 */
package landscape.bolt;

import rs.lib.mp.event.Event;

public final class BoltEvent extends Event {
    public static final Companion Companion = new Companion();

    private final Bolt bolt;

    public BoltEvent(String name, Bolt bolt) {
        super(name);
        this.bolt = bolt;
    }

    public final Bolt getBolt() {
        return this.bolt;
    }

    public static final class Companion {


        private Companion() {

        }
    }

    
}
