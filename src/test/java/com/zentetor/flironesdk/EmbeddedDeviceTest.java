/*
 * Tests discovery and use of the device built around the phone's thermal module under Robolectric.
 * Setup grants camera permission and registers a back camera "0" with a flash and three frame-rate
 * ranges. Each test discovers the device afresh through Device.startDiscovery with a Recorder as
 * delegate, and teardown stops discovery. Several tests read the device's visibleCameraModule by
 * reflection to check its capture session, request builder and open camera. Thermal values are
 * checked in hundredths of a kelvin, with emissivity set to 1 so that readings are not corrected.
 */
package com.zentetor.flironesdk;

import static com.zentetor.flironesdk.Recorder.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.util.Range;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** A phone with the built-in thermal module: runs only where libmbwrapper is on the library path. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedDeviceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadowed CameraManager where the back camera is registered and where torch state is read
     * back.
     */
    private final CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    private final Recorder recorder = new Recorder();

    @Before
    public void backCamera() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The streaming test expects (30, 30) to be the range picked from these three.
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(24, 30), new Range<>(30, 30)});
        shadowOf(cameras).addCamera("0", back);
    }

    @After
    public void stop() {
        Device.stopDiscovery();
    }

    private Device discover() throws Exception {
        Device.startDiscovery(context, recorder);
        // Fails unless the connected event for EmbeddedDevice arrives within five seconds;
        // recorder.device is set by then.
        recorder.await("connected EmbeddedDevice");
        return recorder.device;
    }

    /**
     * T is inferred from the caller's target type, so a field of another type fails with a
     * ClassCastException at the call site, not here.
     */
    private static <T> T module(Device device, String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(device, "visibleCameraModule"), field);
    }

    @Test
    public void discoveryMakesTheEmbeddedDevice() throws Exception {
        Device device = discover();
        // The connection callback must come on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), recorder.connectedOn);
        // Discovery puts the module's calibration into the static FrameProcessor.cameraFiles
        // shared by all processors.
        assertEquals("built-in module calibration\n", new String(FrameProcessor.cameraFiles[FrameProcessor.CALIB_DATA_INDEX]));
        assertFalse(new File(context.getExternalFilesDir(null), "cf.zip").exists());
        assertTrue(Device.getSupportedDeviceClasses(context).contains(EmbeddedDevice.class));
        assertEquals("Cat S61", device.getModelName());
        assertFalse(device.hasBattery());
        assertTrue(device.hasTorch());
        assertEquals("EMB00017", device.getSerialNumber());
        // The model name follows Build.MODEL as it is at call time, not as it was at discovery.
        ShadowBuild.setModel("S60");
        assertEquals("Cat S60", device.getModelName());
    }

    @Test
    public void streamingOpensTheBackCameraAtThirtyFpsAndStops() throws Exception {
        Device device = discover();
        FrameProcessor processor = new FrameProcessor(context, image -> { },
                EnumSet.of(RenderedImage.ImageType.ThermalRadiometricKelvinImage));
        processor.setEmissivity(1f);
        // Two rounds check that a stream can start again after it has been stopped.
        for (int round = 0; round < 2; round++) {
            // Keeps the previous session so the wait below passes only on a session made in this
            // round.
            Object oldSession = module(device, "mCameraCaptureSession");
            device.startFrameStream(recorder);
            until(() -> module(device, "mCameraCaptureSession") != oldSession && recorder.frames.size() > 0);
            CaptureRequest.Builder request = module(device, "mRequestBuilder");
            assertEquals(new Range<>(30, 30), request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
            RenderedImage kelvin = processor.getProcessedFrames(recorder.nextFrame())
                    .get(RenderedImage.ImageType.ThermalRadiometricKelvinImage);
            assertEquals(60, kelvin.width());
            assertEquals(80, kelvin.height());
            // No visual frame has come: 22 C all over.
            assertEquals(29515, kelvin.thermalPixelValues()[0]);
            device.stopFrameStream();
            // Stopping must release the camera before stopFrameStream returns.
            assertNull(module(device, "mOpenCamera"));
            // Lets frames already on their way land, so that clearing them leaves a queue which
            // must stay empty for another 300 ms.
            Thread.sleep(200);
            recorder.frames.clear();
            assertNull(recorder.frames.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void framesFollowTheNewestVisualFrame() throws Exception {
        EmbeddedDevice device = (EmbeddedDevice) discover();
        FrameProcessor processor = new FrameProcessor(context, image -> { },
                EnumSet.of(RenderedImage.ImageType.ThermalRadiometricKelvinImage, RenderedImage.ImageType.VisibleAlignedRGBA8888Image));
        processor.setEmissivity(1f);
        // What the visible camera module hands on: a bright 640 x 480 YUV frame, neutral colour.
        ByteBuffer y = ByteBuffer.allocateDirect(640 * 480), u = ByteBuffer.allocateDirect(640 * 240), v = ByteBuffer.allocateDirect(640 * 240);
        for (int i = 0; i < y.capacity(); i++) y.put(i, (byte) 235);
        for (int i = 0; i < u.capacity(); i++) {
            u.put(i, (byte) 128);
            v.put(i, (byte) 128);
        }
        // A visual frame delivered before streaming starts; the thermal frames that follow use it.
        device.nativeReceivedVisualFrame(640, 480, y, u, v, 640, 0);
        device.startFrameStream(recorder);
        Map<RenderedImage.ImageType, RenderedImage> images = processor.getProcessedFrames(recorder.nextFrame());
        // The thermal value follows the visual luma: 29315 + 2000 * 235 / 255 = 29315 + 1843 =
        // 31158 in integer arithmetic, that is 20 C plus up to 20 K scaled by luma.
        assertEquals(29315 + 2000 * 235 / 255, images.get(RenderedImage.ImageType.ThermalRadiometricKelvinImage).thermalPixelValues()[0]);
        // The first byte of the aligned visible image is its red channel, which should be near
        // white for a luma of 235.
        assertTrue((images.get(RenderedImage.ImageType.VisibleAlignedRGBA8888Image).pixelData()[0] & 0xFF) > 250);
    }

    @Test
    public void torchTuningAndClose() throws Exception {
        Device device = discover();
        device.setTorchMode(true);
        // The torch is switched on camera "0", the back camera that has a flash.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        device.setTorchMode(false);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        device.performTuning();
        // await passes over other events, so this checks that InProgress comes and Tuned follows
        // it.
        recorder.await(Device.TuningState.InProgress);
        recorder.await(Device.TuningState.Tuned);
        device.setAutomaticTuning(false);
        recorder.await("autotune false");
        device.close();
    }

    @Test
    public void withoutCameraPermissionOutsideAnActivityTheCameraStaysClosed() throws Exception {
        // The context is an Application, not an Activity, so a permission request cannot be shown.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        Device device = discover();
        device.startFrameStream(recorder);
        // Frames still arrive without a visible camera.
        assertNotNull(recorder.nextFrame());
        // Runs anything pending on the main looper, such as an attempt to open the camera, before
        // the camera is checked.
        ShadowLooper.idleMainLooper();
        assertNull(module(device, "mOpenCamera"));
    }
}
