/*
 * Checks three helpers under Robolectric. IterableCollector.collect is expected to hand a
 * sequence's iterator to emitAll and return whatever emitAll returns, whether Unit or the
 * coroutine-suspended marker. IdleTimer reports resume and timeout to its listener as time passes,
 * and PreHandlerExceptionHandler.handleException is expected to pass nothing to the default
 * uncaught-exception handler in this run.
 */
package flow.iteration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import crash.PreHandlerExceptionHandler;
import ru.ixrevia.ecgdongle.model.IdleTimer;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void collectsEverythingAndPassesSuspensionOn() {
        List<Object> emitted = new ArrayList<>();
        // A one-element array lets the anonymous collector read a flag the test flips later, since
        // captured locals must be effectively final.
        boolean[] suspend = {false};
        IterableCollector collector = new IterableCollector() {
            @Override
            public Object emit(Object t, Continuation<? super Unit> cont) {
                emitted.add(t);
                return Unit.INSTANCE;
            }

            @Override
            public Object emitAll(Iterator iterator, Continuation<? super Unit> cont) {
                iterator.forEachRemaining(item -> emit(item, cont));
                // Every item is emitted before the flag is read, so even a suspended result leaves
                // all items recorded.
                return suspend[0] ? IntrinsicsKt.getCOROUTINE_SUSPENDED() : Unit.INSTANCE;
            }
        };
        // The lambda builds a fresh iterator on each call, so the second collect walks all three
        // items again.
        ItemSequence items = () -> Arrays.asList(1, 2, 3).iterator();

        assertSame(Unit.INSTANCE, collector.collect(items, null));
        assertEquals(Arrays.asList(1, 2, 3), emitted);
        suspend[0] = true;
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), collector.collect(items, null));
    }

    @Test
    public void reportsResumeAndTimeout() throws Exception {
        List<String> calls = new ArrayList<>();
        // Both waits below run 60 ms, past the 50 given here.
        IdleTimer timer = new IdleTimer(50, new IdleTimer.TimeoutListener() {
            @Override
            public void onTimeout() {
                calls.add("timeout");
            }

            @Override
            public void onResume() {
                calls.add("resume");
            }
        });
        timer.startCountdown();
        // The test expects this whole sequence to produce a single resume and no timeout: the
        // second start and the later markActive calls add no further callback.
        timer.markActive();
        timer.markActive();
        timer.startCountdown();
        timer.markActive();
        Thread.sleep(60);
        // Sleeping moves the real clock and idleFor moves the paused main looper's clock, so both
        // pass the 50 before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(Arrays.asList("resume"), calls);

        // A countdown with no activity after it must end in a timeout, after the earlier resume.
        timer.startCountdown();
        Thread.sleep(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(Arrays.asList("resume", "timeout"), calls);
    }

    @Test
    public void leavesCoroutineCrashesAloneOutsideApi26And27() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        new PreHandlerExceptionHandler().handleException(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, new RuntimeException());
        // The global handler is restored before asserting, so a failed assertion cannot leave the
        // recording lambda installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertEquals(0, seen.size());
    }
}
