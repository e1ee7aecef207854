/*
 * Runs Device discovery against Robolectric's UsbManager with cameras plugged through
 * UsbCameraStandIn, and checks each result through Recorder events. The checks cover the
 * connection, the serial and model, battery and charging reports, the upload of camera files into
 * FrameProcessor.cameraFiles, streamed kelvin values and tuning. They also cover how discovery
 * handles permission, foreign devices, detaching and stopDiscovery. The USB host feature is
 * switched on before every test, and discovery is stopped after every test, because starting it
 * while it runs throws IllegalStateException.
 */
package com.zentetor.flironesdk;

import static com.zentetor.flironesdk.SampleFrames.HEIGHT;
import static com.zentetor.flironesdk.SampleFrames.WIDTH;
import static com.zentetor.flironesdk.SampleFrames.cameraFiles;
import static com.zentetor.flironesdk.SampleFrames.thermal;
import static com.zentetor.flironesdk.SampleFrames.visual;
import static com.zentetor.flironesdk.SampleFrames.zip;
import static com.zentetor.flironesdk.Recorder.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zentetor.flironesdk.usb.UsbCameraStandIn;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UsbDiscoveryTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();

    @Before
    public void usbHost() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    @After
    public void stop() {
        Device.stopDiscovery();
    }

    private UsbCameraStandIn plug(boolean permission, String serial) throws IOException {
        // Battery 64, which the tests see as "battery 64"; frames at 25 degrees with a spot 15
        // hotter at (20, 20); and calibration text that names the serial, so a test can tell which
        // camera uploaded it.
        return UsbCameraStandIn.plug(context, permission, serial, 64,
                zip("a.thermal", thermal(25, 20, 20, 15), "a.vis", visual(WIDTH, HEIGHT, 10, 20, 30)),
                cameraFiles("usb calibration " + serial, "usb map"));
    }

    private void broadcast(String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper runs the receivers for the broadcast before this method returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void supportedDeviceClassesFollowTheUsbHostFeature() {
        assertEquals(2, Device.getSupportedDeviceClasses(context).size());
        assertTrue(Device.getSupportedDeviceClasses(context).contains(FlirUsbDevice.class));
        // Without USB host, only the simulated device class remains.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        assertEquals(java.util.Collections.singleton(SimulatedDevice.class), Device.getSupportedDeviceClasses(context));
    }

    @Test
    public void aPermittedCameraConnectsReportsStreamsAndTunes() throws Exception {
        plug(true, "F07X1234");
        Device.startDiscovery(context, recorder);
        recorder.await("connected FlirUsbDevice");
        Device device = recorder.device;
        // The serial arrives from the camera after the connection event, so it is polled until
        // set.
        until(() -> !device.getSerialNumber().isEmpty());
        assertEquals("F07X1234", device.getSerialNumber());
        assertTrue(device.getModelName().endsWith(" Pro"));
        device.setPowerUpdateDelegate(recorder);
        recorder.await("battery 64");
        recorder.await(Device.BatteryChargingState.NO_CHARGING);
        // The camera files are kept in a static array, so the test waits until the calibration
        // slot holds this camera's text.
        until(() -> FrameProcessor.cameraFiles[FrameProcessor.CALIB_DATA_INDEX] != null
                && new String(FrameProcessor.cameraFiles[FrameProcessor.CALIB_DATA_INDEX]).equals("usb calibration F07X1234"));

        FrameProcessor processor = new FrameProcessor(context, image -> { },
                EnumSet.of(RenderedImage.ImageType.ThermalRadiometricKelvinImage));
        // Emissivity 1 lets the kelvin values equal the block: 29815 at (0, 0), far from the spot,
        // and (25 + 15 + 273.15) * 100 = 31315 at index 20 * 120 + 20.
        processor.setEmissivity(1f);
        device.startFrameStream(recorder);
        int[] kelvin = processor.getProcessedFrames(recorder.nextFrame())
                .get(RenderedImage.ImageType.ThermalRadiometricKelvinImage).thermalPixelValues();
        assertEquals(29815, kelvin[0]);
        assertEquals(31315, kelvin[20 * WIDTH + 20]);
        device.stopFrameStream();

        device.performTuning();
        recorder.await(Device.TuningState.InProgress);
        recorder.await(Device.TuningState.Tuned);
        device.setAutomaticTuning(true);
        recorder.await("autotune true");
    }

    @Test
    public void withoutPermissionTheRequestGoesOutAndTheGrantConnects() throws Exception {
        plug(false, "C1");
        Device.startDiscovery(context, recorder);
        // Nothing is reported for 200 ms while permission is pending; the connection follows once
        // permission is granted.
        assertNull(recorder.events.poll(200, TimeUnit.MILLISECONDS));
        until(() -> recorder.device != null);
        recorder.await("connected FlirUsbDevice");
    }

    @Test
    public void otherDevicesAreLeftAlone() throws Exception {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // One device has a foreign vendor id; the other has the camera's ids but endpoint 0 where
        // the camera has 5.
        UsbDevice other = UsbCameraStandIn.device(0x1234, UsbCameraStandIn.PRODUCT_ID, new int[]{1, 3, 5}, new int[]{2, 4, 0});
        UsbDevice lacking = UsbCameraStandIn.device(UsbCameraStandIn.VENDOR_ID, UsbCameraStandIn.PRODUCT_ID, new int[]{1, 3, 0}, new int[]{2, 4, 0});
        shadowOf(manager).addOrUpdateUsbDevice(other, false);
        shadowOf(manager).addOrUpdateUsbDevice(lacking, false);
        Device.startDiscovery(context, recorder);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
        // After the wait and a run of the main looper, no event may have come, and neither device
        // may hold permission.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.events.isEmpty());
        assertTrue(!manager.hasPermission(other) && !manager.hasPermission(lacking));
    }

    @Test
    public void detachConnectsAnotherCameraAndStopDiscoveryCloses() throws Exception {
        UsbCameraStandIn first = plug(true, "C1");
        UsbCameraStandIn second = plug(true, "C2");
        Device.startDiscovery(context, recorder);
        recorder.await("connected FlirUsbDevice");
        try {
            // A second startDiscovery while one is running must throw.
            Device.startDiscovery(context, recorder);
            fail("discovery runs already");
        } catch (IllegalStateException expected) {
        }
        Device connected = recorder.device;
        UsbDevice gone = connected.usbDevice;
        // Removing the device from the manager first makes the connection's transfers fail before
        // the detach broadcast arrives.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(gone);
        // What is sent to an unplugged camera fails and is given up.
        Thread tuning = new Thread(connected::performTuning);
        tuning.start();
        tuning.join(5000);
        assertFalse(tuning.isAlive());
        // The detach disconnects the camera, and discovery then connects the other camera that is
        // still plugged.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, gone);
        recorder.await("disconnected FlirUsbDevice");
        recorder.await("connected FlirUsbDevice");
        assertNotEquals(gone, recorder.device.usbDevice);
        assertTrue(recorder.device.usbDevice.equals(first.device) || recorder.device.usbDevice.equals(second.device));

        // stopDiscovery disconnects the open camera and no longer reacts to newly attached ones.
        Device.stopDiscovery();
        recorder.await("disconnected FlirUsbDevice");
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, plug(true, "C3").device);
        assertNull(recorder.events.poll(200, TimeUnit.MILLISECONDS));
    }
}
