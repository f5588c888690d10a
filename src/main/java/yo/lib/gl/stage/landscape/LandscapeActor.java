/*
 * Actor bound to a LandscapeView whose play state and ticker follow the view's landscape context
 * while it is on stage. Stage add copies the context's current play state, subscribes to its play
 * change event and takes its ticker. Stage removal stops play, unsubscribes and drops the ticker,
 * so the two calls pair up. The context and weather accessors read through the view on each call.
 */
package yo.lib.gl.stage.landscape;

import engine.gl.display.actor.Actor;

import mp.app.lib.gl.stage.context.LandscapeContext;
import mp.app.lib.model.weather.WeatherInfo;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Ticker;

public class LandscapeActor extends Actor {
   public LandscapeView landscapeView;
   private boolean isInsideStageAdded;
   private final EventListener<Event> onStagePlayChange;

   public LandscapeActor(LandscapeView landscapeView, Ticker ticker) {
      super(ticker);
      this.landscapeView = landscapeView;
      // The projector is taken from the view only when the view has one; otherwise it is set to
      // null.
      this.setProjector(landscapeView.getHasProjector() ? this.landscapeView.getProjector() : null);
      this.onStagePlayChange = new EventListener<Event>() {
         @Override
         public void onEvent(Event e) {
            // Play change events that arrive after the actor is disposed are ignored.
            if (LandscapeActor.this.isDisposed()) {
               return;
            }

            LandscapeActor.this.handleStagePlayChange();
         }
      };
   }

   private final void handleStagePlayChange() {
      this.setPlay(this.landscapeView.getContext().isPlay());
   }

   @Override
   protected void doStageAdded() {
      super.doStageAdded();
      // this.getContext() reads the same view context that is subscribed to on the next lines.
      this.setPlay(this.getContext().isPlay());
      LandscapeContext context = this.landscapeView.getContext();
      context.getPlayChangeEvent().add(this.onStagePlayChange);
      this.setTicker(context.ticker);
   }

   @Override
   protected void doStageRemoved() {
      // Play stops and the listener is removed before the base class handles removal.
      this.setPlay(false);
      this.landscapeView.getContext().getPlayChangeEvent().remove(this.onStagePlayChange);
      this.setTicker(null);
      super.doStageRemoved();
   }

   public final LandscapeContext getContext() {
      return this.landscapeView.getContext();
   }

   public final float getLandscapeVectorScale() {
      return this.landscapeView.getVectorScale();
   }

   public WeatherInfo getWeather() {
      LandscapeContext context = this.landscapeView.getContext();
      WeatherInfo weatherInfo = context.getWeather();
      return weatherInfo;
   }
}
