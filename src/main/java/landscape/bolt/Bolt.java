/*
 * Runs a timed sequence driven by one Timer: after reset, each tick moves the state forward,
 * calling the start listener, then the cancel listener, then sending the message to the target
 * before finishing. The same eventHandler is added to the timer's tick event by reset and removed
 * in finish, and the timer delay is changed between steps. Listeners, message, target, intensity
 * and amplitude are read at tick time, not captured at reset.
 */
package landscape.bolt;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.message.MessageTarget;
import rs.lib.mp.time.Timer;

/**
 * Bolt with start, cancel and done listeners.
 */
public final class Bolt {
    public static final Companion Companion = new Companion();
    private final Timer timer;
    private final String id;
    private Listener startListener;
    private Listener cancelListener;
    private Listener doneListener;
    private String message;
    private int state; // 0 - waiting for start, 2 - started, 3 - stopped, waiting to send the message, 4 - message sent
    private final long startTime;
    private final long endTime;
    public float scale;
    /**
     * Shared counter behind each bolt's id: the first bolt built gets "1", the next "2", and so
     * on.
     */
    private static long idCounter = 1;

    private final EventListener<Event> eventHandler;
    private float amplitude;
    private final float reach;
    private MessageTarget target;
    private float intensity;

    public Bolt(float reach, long period, long startTime, long endTime) {

        this.reach = reach;
        this.startTime = startTime;
        this.endTime = endTime;
        // The delay starts at period; the handler later swaps in startTime and then endTime as the
        // delay for the following steps.
        this.timer = new Timer(period, 1);
        this.id = "" + idCounter++;
        this.eventHandler = new EventListener<Event>() {

            @Override
            public void onEvent(Event event) {
                 // The message is read on every tick, so a message set or cleared after reset
                 // still counts.
                 String message = Bolt.this.getMessage();
                switch (state) {
                    // Second tick: the active phase ends and the cancel listener hears of it; with
                    // no message the bolt finishes at once, otherwise one more tick after endTime
                    // sends the message.
                    case 2:
                        state = 3;
                        if (cancelListener != null) cancelListener.onBolt(Bolt.this);
                        if (message == null) {
                            finish();
                            return;
                        }
                        timer.setDelay(endTime);
                        timer.reset();
                        timer.start();
                        return;
                    // First tick after reset: the bolt becomes active, the start listener runs and
                    // the next tick comes after startTime.
                    case 0:
                        state = 2;
                        if (startListener != null) startListener.onBolt(Bolt.this);
                        timer.setDelay(startTime);
                        timer.reset();
                        timer.start();
                        return;
                    case 1:
                        return;
                    // Final tick: the message goes to the target only when one is set, then the
                    // bolt finishes.
                    case 3:
                        state = 4;
                        if (target != null) {
                            if (message == null) {
                                throw new IllegalStateException("Required value was null.");
                            }
                            target.send(message, intensity, amplitude, 0);
                        }
                        finish();
                }

            }
        };
    }

    /**
     * Stops the timer and detaches the handler so no later tick reaches this bolt. The cancel
     * listener runs here only while the bolt is still active, as when stop ends it early; on the
     * normal path it already ran on the second tick. The done listener runs on every finish.
     */
    private final void finish() {
        this.timer.stop();
        this.timer.onTick.remove(this.eventHandler);
        if (this.state == 2) {
            if (this.cancelListener != null) {
                this.cancelListener.onBolt(this);
            }
        }
        if (this.doneListener != null) {
            this.doneListener.onBolt(this);
        }
    }

    public final void stop() {
        this.finish();
    }

    public final String getId() {
        return this.id;
    }

    public final boolean isActive() {
        return this.state == 2;
    }

    public final Listener getCancelListener() {
        return this.cancelListener;
    }

    public final void setCancelListener(Listener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public final Listener getStartListener() {
        return this.startListener;
    }

    public final void setStartListener(Listener startListener) {
        this.startListener = startListener;
    }

    public final void setDoneListener(Listener doneListener) {
        this.doneListener = doneListener;
    }

    public final float getReach() {
        return this.reach;
    }

    public final float getAmplitude() {
        return this.amplitude;
    }

    public final void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final MessageTarget getTarget() {
        return this.target;
    }

    public final void setTarget(MessageTarget target) {
        this.target = target;
    }

    public final float getIntensity() {
        return this.intensity;
    }

    public final void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Restarts from state 0, attaches the handler to the timer's ticks and starts the timer;
     * finish is what detaches the handler again.
     */
    public final void reset() {
        this.state = 0;
        this.timer.onTick.add(this.eventHandler);
        this.timer.start();
    }

    public abstract static class Listener {
        public abstract void onBolt(Bolt e);
    }

    public static final class Companion {
        private Companion() {
        }
    }


}
