/*
 * Streams frames from a simulated camera that reads a zip of generated sample frames, renders each
 * frame as a colour thermal image and a kelvin image, writes the newest colour image to a PNG,
 * prints the hottest and coldest temperatures, and saves and reloads the last frame. sampleFrames
 * builds the zip, and the device constructor consumes it. A latch waits for the connection. The
 * stream callback hands exactly FRAMES frames to the processor. The main looper is then pumped
 * until every rendering has arrived, since delivery happens there, and only then are the last two
 * images read.
 */
package com.zentetor.flironesdk.example;

import android.content.Context;
import android.graphics.Bitmap;

import com.zentetor.flironesdk.Device;
import com.zentetor.flironesdk.Frame;
import com.zentetor.flironesdk.FrameProcessor;
import com.zentetor.flironesdk.LoadedFrame;
import com.zentetor.flironesdk.RenderedImage;
import com.zentetor.flironesdk.SimulatedDevice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK as an app uses it, on a SimulatedDevice: stream a few frames, render them in the Iron
 * palette, write the last thermal image as a PNG, print its temperatures, save and reload it.
 * Run it with: mvn -B test -Dtest=ThermalCameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalCameraExample {

    /**
     * Every sample frame is WIDTH x HEIGHT pixels; FRAMES is how many of the eight zipped frames
     * get processed.
     */
    static final int WIDTH = 120, HEIGHT = 160, FRAMES = 5;

    /** Sample frames: a 36 C spot moving over a 21 C background, under a grey visual image. */
    static byte[] sampleFrames() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Each of the eight frames becomes two zip entries, a .thermal and a .vis, paired by
            // the index in their names.
            for (int f = 0; f < 8; f++) {
                // Two bytes per pixel in little-endian order, holding hundredths of a kelvin.
                ByteBuffer thermal = ByteBuffer.allocate(WIDTH * HEIGHT * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int y = 0; y < HEIGHT; y++) {
                    for (int x = 0; x < WIDTH; x++) {
                        // The spot's centre moves 10 pixels right per frame from x = 20, so frame
                        // 7 has it at x = 90, still inside the 120-pixel width.
                        double d = Math.hypot(x - 20 - 10 * f, y - 80);
                        // A Gaussian bump over the background: at the centre d = 0 gives (21 + 15
                        // + 273.15) * 100 = 30915, far away it falls to 29415, and at d = 10 it is
                        // about 30.1 C.
                        thermal.putShort((short) Math.round((21 + 15 * Math.exp(-d * d / 200) + 273.15) * 100));
                    }
                }
                // Four bytes per pixel, all set to the same mid value, so the visual image is a
                // flat grey.
                byte[] visual = new byte[WIDTH * HEIGHT * 4];
                java.util.Arrays.fill(visual, (byte) 0x80);
                out.putNextEntry(new ZipEntry("frame" + f + ".thermal"));
                out.write(thermal.array());
                out.putNextEntry(new ZipEntry("frame" + f + ".vis"));
                out.write(visual);
            }
        }
        // Read only after the try block has closed the ZipOutputStream, because closing writes the
        // zip's central directory.
        return zip.toByteArray();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final CountDownLatch connected = new CountDownLatch(1);
        // A one-element array so the anonymous delegate can write to it; it stays -1 if no
        // percentage is ever reported.
        final int[] battery = {-1};

        SimulatedDevice device = new SimulatedDevice(new Device.Delegate() {
            public void onTuningStateChanged(Device.TuningState tuningState) { }
            public void onAutomaticTuningChanged(boolean enabled) { }
            public void onDeviceConnected(Device connectedDevice) { connected.countDown(); }
            public void onDeviceDisconnected(Device disconnectedDevice) { }
        }, context, new ByteArrayInputStream(sampleFrames()), 73f);
        // Waits up to five seconds for onDeviceConnected before the power delegate is attached.
        connected.await(5, TimeUnit.SECONDS);
        device.setPowerUpdateDelegate(new Device.PowerUpdateDelegate() {
            public void onBatteryPercentageReceived(byte percentage) { battery[0] = percentage; }
            public void onBatteryChargingStateReceived(Device.BatteryChargingState chargingState) { }
        });

        final List<RenderedImage> images = new ArrayList<>();
        // Every processed frame appends one image per requested type to images, so FRAMES frames
        // should yield 2 * FRAMES images.
        final FrameProcessor processor = new FrameProcessor(context, images::add,
                EnumSet.of(RenderedImage.ImageType.ThermalRGBA8888Image, RenderedImage.ImageType.ThermalRadiometricKelvinImage));
        processor.setImagePalette(RenderedImage.Palette.Iron);

        final Frame[] last = new Frame[1];
        final CountDownLatch streamed = new CountDownLatch(FRAMES);
        // The callback can keep firing until stopFrameStream. The count check keeps extra frames
        // from being processed or from replacing last[0].
        device.startFrameStream(frame -> {
            if (streamed.getCount() > 0) {
                last[0] = frame;
                processor.processFrame(frame);
                streamed.countDown();
            }
        });
        streamed.await(5, TimeUnit.SECONDS);
        device.stopFrameStream();
        // The processor delivers on the main looper.
        for (long end = System.currentTimeMillis() + 5000; images.size() < 2 * FRAMES && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        // Takes the last two deliveries as the final frame's colour image and kelvin image, which
        // relies on the kelvin image arriving after the RGBA one.
        RenderedImage thermal = images.get(images.size() - 2), kelvin = images.get(images.size() - 1);
        File png = new File("target/example/thermal.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            thermal.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both start at the far ends of the unsigned 16-bit range, so the first pixel replaces
        // each of them.
        int hottest = 0, coldest = 0xFFFF;
        for (int k : kelvin.thermalPixelValues()) {
            hottest = Math.max(hottest, k);
            coldest = Math.min(coldest, k);
        }
        // Kelvin pixels are hundredths of a kelvin, so the spot's 30915 prints as 30915 / 100 -
        // 273.15 = 36.00 C.
        System.out.printf("%s, battery %d%%: hottest %.2f C, coldest %.2f C; wrote %s%n", device.getModelName(),
                battery[0], hottest / 100.0 - 273.15, coldest / 100.0 - 273.15, png);

        File saved = new File("target/example/frame.img");
        // The frame is saved with the processor's settings, so the Iron palette set above is what
        // the reload reports.
        last[0].save(saved, processor);
        LoadedFrame loaded = new LoadedFrame(saved);
        System.out.printf("saved and loaded %s: %s in the %s palette%n", saved, loaded.getPreviewImageType(),
                loaded.getPreviewPalette());
        device.close();
    }
}
