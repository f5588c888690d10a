package app.landscape;

/**
 * Enabled or disabled state of a landscape.
 */
public final class LandscapeDelta {
    private final LandscapeInfo info;
    private boolean locked;

    public final LandscapeInfo getInfo() {
        return this.info;
    }

    private boolean enabled;
    private boolean changed;

    /**
     * Starts disabled and unchanged.
     */
    public LandscapeDelta(LandscapeInfo info) {

        this.info = info;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isChanged() {
        return this.changed;
    }

    /**
     * Sets enabled and marks the delta as changed.
     * @param value the value
     */
    public final void setEnabled(boolean value) {
        // Changed is set even when the value equals the current one, and nothing in this class
        // clears it.
        this.changed = true;
        this.enabled = value;
    }


    public final void setLocked(boolean locked) {
        this.locked = locked;
    }
}
