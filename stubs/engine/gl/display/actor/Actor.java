// Stand-in for the maker's actor: a display object that, while playing, moves with its ticker.
package engine.gl.display.actor;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.projection.Projector;
import rs.lib.mp.time.Ticker;

public class Actor extends DisplayObject {
    private Ticker ticker;
    private Projector projector;
    private boolean play;
    private final EventListener<Event> onTick = e -> tick(ticker.deltaMs);

    public Actor(Ticker ticker) {
        this.ticker = ticker;
    }

    public final Ticker getTicker() {
        return ticker;
    }

    public final void setTicker(Ticker ticker) {
        if (this.ticker == ticker) return;
        if (this.ticker != null) this.ticker.onTick.remove(onTick);
        this.ticker = ticker;
        reflectPlay();
    }

    public final boolean isPlay() {
        return play;
    }

    public final void setPlay(boolean play) {
        this.play = play;
        reflectPlay();
    }

    private void reflectPlay() {
        if (ticker == null) return;
        if (play) ticker.onTick.add(onTick);
        else ticker.onTick.remove(onTick);
    }

    public final void setProjector(Projector projector) {
        this.projector = projector;
    }

    public final Projector getProjector() {
        return projector;
    }

    protected void tick(long deltaMs) {
    }
}
