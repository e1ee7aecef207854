/*
 * Tests SimulatedDevice's life cycle through the events a Recorder collects. It covers connecting,
 * allowing only one open device at a time, looping playback until stopped, battery drain once
 * unplugged, tuning answers, the fixed serial and model, and the dropping of malformed frames.
 * open() waits for the connection event, so each test starts with a connected device, and @After
 * closes whatever is open.
 */
package com.zentetor.flironesdk;

import static com.zentetor.flironesdk.SampleFrames.HEIGHT;
import static com.zentetor.flironesdk.SampleFrames.WIDTH;
import static com.zentetor.flironesdk.SampleFrames.thermal;
import static com.zentetor.flironesdk.SampleFrames.visual;
import static com.zentetor.flironesdk.SampleFrames.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimulatedDeviceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private SimulatedDevice device;

    private SimulatedDevice open(InputStream frames, float battery) throws Exception {
        device = new SimulatedDevice(recorder, context, frames, battery);
        recorder.await("connected SimulatedDevice");
        return device;
    }

    /**
     * Two frames at 20 and 30 degrees, with blue and red visuals, so the frames can be told apart.
     */
    private static InputStream twoFrames() throws Exception {
        return zip("frame0.thermal", thermal(20, 10, 10, 5), "frame0.vis", visual(WIDTH, HEIGHT, 0, 0, 255),
                "frame1.thermal", thermal(30, 50, 50, 5), "frame1.vis", visual(WIDTH, HEIGHT, 255, 0, 0));
    }

    @After
    public void close() {
        if (device != null) device.close();
    }

    @Test
    public void connectsAndCloseFreesTheSlot() throws Exception {
        open(twoFrames(), 80f);
        try {
            // A second device opened while one is open must throw; after close and the
            // disconnection event, a new one opens.
            new SimulatedDevice(recorder, context, twoFrames(), 80f);
            fail("a second open device");
        } catch (Exception expected) {
        }
        device.close();
        recorder.await("disconnected SimulatedDevice");
        open(twoFrames(), 80f);
    }

    @Test
    public void streamsFramesUntilStopped() throws Exception {
        open(twoFrames(), 80f);
        device.startFrameStream(recorder);
        // Three frames from a two-frame zip show that playback starts over.
        for (int i = 0; i < 3; i++) assertTrue(recorder.nextFrame() instanceof RBPFrame);
        device.stopFrameStream();
        // The pause lets any frame already on its way arrive and be cleared; after that, no frame
        // may come within 400 ms.
        Thread.sleep(300);
        recorder.frames.clear();
        assertNull(recorder.frames.poll(400, TimeUnit.MILLISECONDS));
    }

    @Test
    public void batteryFallsUnpluggedAndTheDeviceClosesAtZero() throws Exception {
        // At 15 percent and plugged in, the device reports MANAGED_CHARGING. Once unplugged it
        // reports NO_CHARGING, the level is next seen at 5, and then the device disconnects by
        // itself.
        open(twoFrames(), 15f);
        device.setPowerUpdateDelegate(recorder);
        recorder.await("battery 15");
        recorder.await(Device.BatteryChargingState.MANAGED_CHARGING);
        device.setChargeCableState(false);
        recorder.await(Device.BatteryChargingState.NO_CHARGING);
        recorder.await("battery 5");
        recorder.await("disconnected SimulatedDevice");
    }

    @Test
    public void tuningAndAutomaticTuningAreAnswered() throws Exception {
        open(twoFrames(), 80f);
        device.performTuning();
        recorder.await(Device.TuningState.InProgress);
        recorder.await(Device.TuningState.Tuned);
        device.setAutomaticTuning(false);
        recorder.await("autotune false");
    }

    @Test
    public void serialAndModelComeFromTheSimulator() throws Exception {
        open(twoFrames(), 80f);
        // These are fixed values of the simulator; the USB camera's model, by contrast, ends in "
        // Pro".
        assertEquals("SIM00042", device.getSerialNumber());
        assertFalse(device.getModelName().contains("Pro"));
    }

    @Test
    public void framesOfTheWrongLengthOrUnpairedAreDropped() throws Exception {
        // 100 bytes is short of a 120 by 160 block, which is 38400 bytes for thermal and 76800 for
        // visual.
        byte[] shortBlock = new byte[100];
        // A second thermal entry replaces the short one, so the frame plays.
        open(zip("a.thermal", shortBlock, "b.thermal", thermal(25, 0, 0, 0), "b.vis", visual(WIDTH, HEIGHT, 9, 9, 9),
                "c.thermal", thermal(25, 0, 0, 0), "c.vis", shortBlock), 80f);
        device.startFrameStream(recorder);
        // One frame arriving shows that the b pair plays; the device is then closed so that the
        // next open is allowed.
        recorder.nextFrame();
        device.close();
        // Only a short block, and a trailing thermal entry with no visual one: nothing plays.
        open(zip("a.thermal", thermal(25, 0, 0, 0), "a.vis", shortBlock, "b.thermal", thermal(25, 0, 0, 0)), 80f);
        device.startFrameStream(recorder);
        recorder.frames.clear();
        assertNull(recorder.frames.poll(500, TimeUnit.MILLISECONDS));
    }
}
