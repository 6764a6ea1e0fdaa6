package com.elbevo.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.elbevo.android.common.eventbus.Notify;
import com.parse.Parse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/**
 * Test helper: the app runs as Android starts it (MojobApplication from the manifest) against
 * the local backend. Parse and the event buses are process-wide, so each test leaves them clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Android grants the manifest's ACCESS_NETWORK_STATE at install; Robolectric does not. Parse's
     * queue for saveEventually/deleteEventually runs only with it, so grant it and let Parse build
     * the queue again (under Parse's lock, in case its start-up task is building it right now).
     */
    @Before
    public void grantNetworkState() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Field mutex = Parse.class.getDeclaredField("MUTEX");
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        mutex.setAccessible(true);
        queue.setAccessible(true);
        synchronized (mutex.get(null)) {
            queue.set(null, null);
        }
    }

    @After
    public void resetProcessState() throws Exception {
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        for (EventBus bus : new EventBus[] {Notify.Action, Notify.Data, Notify.Exception}) {
            bus.removeAllStickyEvents();
            for (String name : new String[] {"subscriptionsByEventType", "typesBySubscriber"}) {
                Field field = EventBus.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(bus)).clear();
            }
        }
    }

    /** Runs the main looper, a little virtual time at a go, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the main looper run for the given virtual time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
