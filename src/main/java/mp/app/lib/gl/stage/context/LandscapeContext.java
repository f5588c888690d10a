package mp.app.lib.gl.stage.context;

import mp.app.lib.model.weather.WeatherController;
import mp.app.lib.model.weather.WeatherInfo;

import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.display.Renderer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.time.Ticker;
import rs.lib.mp.validation.ValidateAction;

import yo.lib.gl.stage.landscape.context.AirModel;

/**
 * What a landscape on stage shares: the stage and its renderer, the renderer's frame ticker, play
 * state, parallax settings, weather, wind, light and air. It is used on the renderer's thread.
 * Changes are batched: requireDelta() creates one LandscapeContextDelta and invalidates the
 * validator, which later sends it on onChange as a DeltaEvent, then on onStageChange. The host marks
 * what it changes in the models it holds directly, e.g. {@code requireDelta().weather = true}.
 */
public class LandscapeContext {
    /**
     * Mode 4 lays a landscape out with its computed default transform only.
     */
    public int mode;
    public final Ticker ticker;
    public final WeatherController weatherController = new WeatherController();
    public final AirModel airModel = new AirModel();
    public final Light light = new Light();
    public final EventSignal<DeltaEvent> onChange = new EventSignal<>();
    public final EventSignal<Event> onStageChange = new EventSignal<>();
    private final EventSignal<Event> playChangeEvent = new EventSignal<>();
    private final Stage stage;
    private final ValidateAction validateAction;
    private LandscapeContextDelta delta;
    private boolean play;
    private boolean parallaxEnabled;
    private boolean parallaxAllowed;
    private int bottomInset;
    private float windSpeed = Float.NaN;

    public LandscapeContext(Stage stage) {
        this.stage = stage;
        ticker = stage.getRenderer().getTicker();
        validateAction = new ValidateAction(this::validate, "LandscapeContext.validate()", stage.getRenderer().getThreadController());
    }

    /**
     * Every change since the last dispatch goes into the same delta, so several changes in a row
     * make one event.
     */
    public final LandscapeContextDelta requireDelta() {
        if (delta == null) {
            delta = new LandscapeContextDelta();
        }
        validateAction.invalidate();
        return delta;
    }

    private void validate() {
        DeltaEvent e = new DeltaEvent(Event.change(), delta);
        delta = null;
        onChange.dispatch(e);
        onStageChange.dispatch(e);
    }

    public final Stage getStage() {
        return stage;
    }

    public final Renderer getRenderer() {
        return stage.getRenderer();
    }

    public final boolean isPlay() {
        return play;
    }

    public final void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        playChangeEvent.dispatch(new Event(Event.change()));
        requireDelta().all = true;
    }

    public final EventSignal<Event> getPlayChangeEvent() {
        return playChangeEvent;
    }

    public final boolean isParallaxEnabled() {
        return parallaxEnabled;
    }

    public final void setParallaxEnabled(boolean value) {
        parallaxEnabled = value;
    }

    public final boolean isParallaxAllowed() {
        return parallaxAllowed;
    }

    public final void setParallaxAllowed(boolean value) {
        parallaxAllowed = value;
        requireDelta().all = true;
    }

    public final int getBottomInset() {
        return bottomInset;
    }

    public final void setBottomInset(int value) {
        bottomInset = value;
    }

    /**
     * Meters per second, NaN when unknown.
     */
    public final float getWindSpeed() {
        return windSpeed;
    }

    public final void setWindSpeed(float value) {
        windSpeed = value;
        requireDelta().weather = true;
    }

    public final WeatherInfo getWeather() {
        return weatherController.getModel().weather;
    }

    /**
     * Fills the RGB of the light that falls on the named material at the given distance; this
     * landscape has one light for every material and distance.
     */
    public final void getLightColor(float[] out, float distance, String name) {
        ColorUtil.toRgbArray(out, light.getColor());
    }

    public final class Light {
        private int color = 0xffffff;

        public final int getColor() {
            return color;
        }

        public final void setColor(int color) {
            this.color = color;
            requireDelta().light = true;
        }
    }
}
