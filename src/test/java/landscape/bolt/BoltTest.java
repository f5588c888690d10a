/*
 * Checks the timed life of a Bolt on Robolectric's main looper. Each bolt gets start, cancel and
 * done listeners and a message target, and all of them append to one shared log. The looper clock
 * then moves in exact millisecond steps, so the test can pin the moment each callback fires. The
 * cases are a full run with a message, a run without one, a stop before the start, and the
 * numbering of ids.
 */
package landscape.bolt;

import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.message.MessageTarget;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoltTest {
    /**
     * Every listener and the target append here in call order. JUnit makes a new test instance per
     * test, so each test starts with the log empty.
     */
    private final List<String> log = new ArrayList<>();

    private Bolt bolt(String message) {
        Bolt bolt = new Bolt(1f, 100, 200, 300);
        bolt.setStartListener(listener("start"));
        bolt.setCancelListener(listener("cancel"));
        bolt.setDoneListener(listener("done"));
        bolt.setMessage(message);
        bolt.setIntensity(0.5f);
        bolt.setAmplitude(2f);
        bolt.setTarget(new MessageTarget() {
            @Override
            public void send(String m, float intensity, float amplitude, int delay) {
                log.add("send " + m + " " + intensity + " " + amplitude + " " + delay);
            }
        });
        return bolt;
    }

    private Bolt.Listener listener(String name) {
        return new Bolt.Listener() {
            @Override
            public void onBolt(Bolt e) {
                log.add(name);
            }
        };
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void boltSendsItsMessage() {
        Bolt bolt = bolt("thunder");
        bolt.reset();
        // With the constructor's 100, 200 and 300, the callbacks fall at 100, 300 and 600 ms after
        // reset. Each step stops 1 ms short to prove nothing fires early.
        idle(99);
        assertEquals(asList(), log);
        idle(1);
        assertEquals(asList("start"), log);
        assertTrue(bolt.isActive());
        idle(199);
        assertEquals(1, log.size());
        idle(1);
        assertEquals(asList("start", "cancel"), log);
        assertFalse(bolt.isActive());
        idle(299);
        assertEquals(2, log.size());
        idle(1);
        assertEquals(asList("start", "cancel", "send thunder 0.5 2.0 0", "done"), log);
        // A long idle after done shows nothing more is scheduled.
        idle(1000);
        assertEquals(4, log.size());
    }

    @Test
    public void withoutMessageFinishesAtCancel() {
        // With a null message nothing is sent, and done follows cancel at 300 ms.
        bolt(null).reset();
        idle(300);
        assertEquals(asList("start", "cancel", "done"), log);
        idle(1000);
        assertEquals(3, log.size());
    }

    @Test
    public void stopBeforeStartRunsOnlyDone() {
        Bolt bolt = bolt("thunder");
        bolt.reset();
        idle(50);
        // Stopping at 50 ms, before the start at 100, skips start, cancel and the send.
        bolt.stop();
        idle(1000);
        assertEquals(asList("done"), log);
    }

    @Test
    public void idsCountUp() {
        long first = Long.parseLong(bolt(null).getId());
        // Ids are numeric strings, and consecutive bolts get consecutive numbers.
        assertEquals(first + 1, Long.parseLong(bolt(null).getId()));
    }
}
