/*
 * Implements all three device callback interfaces and pushes each report into queues that the test
 * thread can block on. Connections, tuning, automatic tuning, battery and charging reports go to
 * events as enum values or short strings, and frames go to frames. await and nextFrame take from
 * these queues, so an event consumed by one call is gone for the next. until instead polls a
 * condition while idling the main looper, where deliveries on it happen.
 */
package com.zentetor.flironesdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Records what a device reports, in order, for the tests to wait on. */
public class Recorder implements Device.Delegate, Device.PowerUpdateDelegate, Device.StreamDelegate {

    public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    public final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    /**
     * Volatile because callbacks set these on the device's thread while tests read them on theirs.
     */
    public volatile Device device;
    public volatile Thread connectedOn;

    public void onTuningStateChanged(Device.TuningState tuningState) { events.add(tuningState); }

    public void onAutomaticTuningChanged(boolean enabled) { events.add("autotune " + enabled); }

    public void onDeviceConnected(Device device) {
        this.device = device;
        connectedOn = Thread.currentThread();
        // For example "connected SimulatedDevice", the string tests pass to await.
        events.add("connected " + device.getClass().getSimpleName());
    }

    public void onDeviceDisconnected(Device device) { events.add("disconnected " + device.getClass().getSimpleName()); }

    public void onBatteryPercentageReceived(byte percentage) { events.add("battery " + percentage); }

    public void onBatteryChargingStateReceived(Device.BatteryChargingState state) { events.add(state); }

    public void onFrameReceived(Frame frame) { frames.add(frame); }

    /** Waits up to five seconds for the event, passing over others. */
    public void await(Object expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Object e;
        do {
            // Polls with the time remaining; once that is zero or less, poll returns null at once
            // and the assertion fails.
            e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no " + expected, e);
        } while (!expected.equals(e));
    }

    /** Idles the main looper until the condition holds, for up to five seconds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested first, so one that already holds returns without idling or
        // sleeping.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    public Frame nextFrame() throws InterruptedException {
        Frame f = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull("no frame", f);
        return f;
    }
}
