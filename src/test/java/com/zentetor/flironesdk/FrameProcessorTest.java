package com.zentetor.flironesdk;

import static com.zentetor.flironesdk.RenderedImage.ImageType.BlendedMSXRGBA8888Image;
import static com.zentetor.flironesdk.RenderedImage.ImageType.ThermalLinearFlux14BitImage;
import static com.zentetor.flironesdk.RenderedImage.ImageType.ThermalRGBA8888Image;
import static com.zentetor.flironesdk.RenderedImage.ImageType.ThermalRadiometricKelvinImage;
import static com.zentetor.flironesdk.RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
import static com.zentetor.flironesdk.RenderedImage.ImageType.VisibleUnalignedYUV888Image;
import static com.zentetor.flironesdk.SampleFrames.HEIGHT;
import static com.zentetor.flironesdk.SampleFrames.WIDTH;
import static com.zentetor.flironesdk.SampleFrames.thermal;
import static com.zentetor.flironesdk.SampleFrames.visual;
import static com.zentetor.flironesdk.SampleFrames.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Tests the frame processor on two frames taken from a simulated device. Setup streams a zip that
 * holds frame A, with spots on a 20 C background under a reddish visual image, and frame B,
 * uniform under a bluish one. It keeps both frames and stops the stream. Every processor made
 * through processor() appends each delivered image to one shared list, which the tests wait on
 * while the main looper is idled. processingThread finds a processor's worker by the static
 * threadNumber, so it must be called after the processor it targets is made and before any other.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameProcessorTest {

    /** Frame A: 20 C, a 30 C spot around (10, 10) and a 21 C one of the same size around (60, 100). */
    static final byte[] THERMAL_A = thermal(WIDTH, HEIGHT, (x, y) ->
            Math.abs(x - 10) < 5 && Math.abs(y - 10) < 5 ? 30315 : Math.abs(x - 60) < 5 && Math.abs(y - 100) < 5 ? 29415 : 29315);
    /**
     * Row-major pixel indices (y * WIDTH + x): SPOT is the centre of the 30 C spot, WARM the
     * centre of the 21 C spot, BACKGROUND the point (30, 80), outside both.
     */
    static final int SPOT = 10 * WIDTH + 10, WARM = 100 * WIDTH + 60, BACKGROUND = 80 * WIDTH + 30;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private final List<RenderedImage> delivered = new ArrayList<>();
    private SimulatedDevice device;
    private Frame frameA, frameB;

    @Before
    public void streamTwoFrames() throws Exception {
        device = new SimulatedDevice(recorder, context, zip(
                "a.thermal", THERMAL_A, "a.vis", visual(WIDTH, HEIGHT, 200, 40, 40),
                "b.thermal", thermal(30, 0, 0, 0), "b.vis", visual(WIDTH, HEIGHT, 40, 40, 200)), 80f);
        device.startFrameStream(recorder);
        // The stream hands the frames on in zip order, so A comes first and B second.
        frameA = recorder.nextFrame();
        frameB = recorder.nextFrame();
        device.stopFrameStream();
    }

    @After
    public void close() {
        device.close();
    }

    private FrameProcessor processor(RenderedImage.ImageType... types) {
        // types[0] appears twice in EnumSet.of, which a set ignores. At least one type is needed,
        // or types[0] throws.
        return new FrameProcessor(context, delivered::add, EnumSet.of(types[0], types));
    }

    private void awaitDelivered(int count) throws InterruptedException {
        // until idles the main looper, where delivery happens; the assertion then rejects any
        // surplus images.
        Recorder.until(() -> delivered.size() >= count);
        assertEquals(count, delivered.size());
    }

    /** The processing thread of the processor made last. */
    private static Thread processingThread() {
        String name = "FrameProcessorThread-" + FrameProcessor.threadNumber;
        // get() throws NoSuchElementException if no thread has that name, for instance once the
        // thread has ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).findFirst().get();
    }

    private static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    private static int[] thermalColours(FrameProcessor p, Frame frame) {
        return pixels(p.getProcessedFrames(frame).get(ThermalRGBA8888Image).getBitmap());
    }

    @Test
    public void processFrameDeliversEachRequestedTypeOnTheMainLooper() throws Exception {
        FrameProcessor p = processor(ThermalLinearFlux14BitImage, ThermalRGBA8888Image, BlendedMSXRGBA8888Image,
                VisibleAlignedRGBA8888Image, ThermalRadiometricKelvinImage, VisibleUnalignedYUV888Image);
        // With emissivity 1, kelvin values equal the raw frame values, so SPOT reads 30315.
        p.setEmissivity(1f);
        p.processFrame(frameA);
        awaitDelivered(6);
        for (RenderedImage image : delivered) {
            assertEquals(WIDTH, image.width());
            assertEquals(HEIGHT, image.height());
            assertSame(frameA, image.getFrame());
            Bitmap copy = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            image.copyToBitmap(copy);
            // copyToBitmap must give exactly the pixels of getBitmap for every image type.
            assertArrayEquals(image.imageType().toString(), pixels(image.getBitmap()), pixels(copy));
        }
        // Deliveries come in a fixed order: index 0 is the flux image, 1 the RGBA thermal, 3 the
        // aligned visible, 4 kelvin and 5 the unaligned YUV.
        assertEquals(ThermalLinearFlux14BitImage, delivered.get(0).imageType());
        // The 14-bit flux value is the kelvin value shifted right by two: 30315 >> 2 = 7578.
        assertEquals(30315 >> 2, delivered.get(0).thermalPixelValues()[SPOT]);
        int[] colours = pixels(delivered.get(1).getBitmap());
        assertNotEquals(colours[SPOT], colours[BACKGROUND]);
        assertEquals(ThermalRadiometricKelvinImage, delivered.get(4).imageType());
        assertEquals(30315, delivered.get(4).thermalPixelValues()[SPOT]);
        assertEquals(29315, delivered.get(4).thermalPixelValues()[BACKGROUND]);
        // The aligned visible image starts with frame A's visual colour as RGBA: 200, 40, 40,
        // opaque.
        assertArrayEquals(new byte[]{(byte) 200, 40, 40, (byte) 255}, java.util.Arrays.copyOf(delivered.get(3).pixelData(), 4));
        int yuv = pixels(delivered.get(5).getBitmap())[0];
        // The YUV round trip may shift each channel, so it is allowed 3 either way.
        assertTrue(Math.abs(Color.red(yuv) - 200) < 4 && Math.abs(Color.blue(yuv) - 40) < 4);
        // Kelvin bitmaps spread the 16-bit range: 303.15 K is light grey, not black.
        assertEquals(30315 * 255 / 0xFFFF, Color.red(pixels(delivered.get(4).getBitmap())[SPOT]));
        // Luma runs from 16 (black) to 235 (white): 126 is mid grey.
        byte[] blackAndGrey = {16, (byte) 128, (byte) 128, 126, (byte) 128, (byte) 128};
        // A 2 x 1 image of Y, U, V triples: Y 16 must map to black and Y 126 to 128 grey.
        assertArrayEquals(new int[]{Color.BLACK, Color.rgb(128, 128, 128)}, pixels(new RenderedImage(2, 1, blackAndGrey,
                VisibleUnalignedYUV888Image, 1f, 0, null).getBitmap()));
    }

    @Test
    public void aFrameQueuedWhileTheThreadIsBusyIsProcessed() throws Exception {
        FrameProcessor p = processor(ThermalRGBA8888Image);
        Thread thread = processingThread();
        p.getProcessedFrames(frameA);
        // The thread logs the time a frame took; holding the log's lock keeps it busy there. It is
        // waited for in the log, as it may still be BLOCKED on the queue's monitor before frame A.
        PrintStream log = new PrintStream(OutputStream.nullOutputStream());
        ShadowLog.stream = log;
        try {
            // PrintStream methods lock on the stream, so holding that monitor stops the worker
            // inside its log call while frame A is still in progress.
            synchronized (log) {
                p.processFrame(frameA);
                Recorder.until(() -> thread.getState() == Thread.State.BLOCKED && Arrays.stream(thread.getStackTrace())
                        .anyMatch(f -> f.getClassName().equals(PrintStream.class.getName())));
                // The queue is empty while A is in progress, so SKIP_FRAME drops nothing and B is
                // queued; two deliveries follow, the second for B.
                assertEquals(0, p.processFrame(frameB, FrameProcessor.QueuingOption.SKIP_FRAME));
            }
            awaitDelivered(2);
            assertSame(frameB, delivered.get(1).getFrame());
        } finally {
            // Restores the log output for other tests.
            ShadowLog.stream = null;
        }
    }

    @Test
    public void anUnreferencedProcessorIsFinalizedAndItsThreadEnds() throws Exception {
        // The processor is never stored, so once this render returns nothing here holds it.
        processor(ThermalRGBA8888Image).getProcessedFrames(frameA);
        Thread thread = processingThread();
        // Forces collection and finalization repeatedly until the worker ends, failing after five
        // seconds.
        Recorder.until(() -> {
            System.gc();
            System.runFinalization();
            return !thread.isAlive();
        });
    }

    @Test
    public void palettesVividIrAndEmissivityChangeTheImages() throws Exception {
        FrameProcessor p = processor(ThermalRGBA8888Image, ThermalRadiometricKelvinImage);
        int[] iron = thermalColours(p, frameA);
        // Switching the palette reports true here.
        assertTrue(p.setImagePalette(RenderedImage.Palette.Rainbow));
        assertNotEquals(iron[SPOT], thermalColours(p, frameA)[SPOT]);
        p.setImagePalette(RenderedImage.Palette.Gray);
        int[] gray = thermalColours(p, frameA);
        // Gray gives equal red, green and blue at all three points.
        for (int i : new int[]{SPOT, WARM, BACKGROUND}) {
            assertEquals(Color.red(gray[i]), Color.green(gray[i]));
            assertEquals(Color.red(gray[i]), Color.blue(gray[i]));
        }
        assertEquals(255, Color.red(gray[SPOT]));
        // VividIR equalises: the small warm spot gets half the scale; linear gives it a tenth.
        assertEquals(127, Color.red(gray[WARM]));
        p.setVividIrEnabled(false);
        // Linear scaling over frame A's span: (29415 - 29315) / (30315 - 29315) = 0.1, and 0.1 *
        // 255 = 25.5, truncated to 25.
        assertEquals(25, Color.red(thermalColours(p, frameA)[WARM]));
        p.setEmissivity(0.5f);
        Map<RenderedImage.ImageType, RenderedImage> images = p.getProcessedFrames(frameA);
        // The emissivity correction divides by its fourth root: 29315 / 0.5^0.25 = 29315 / 0.8409,
        // which is about 34862.
        assertEquals(Math.round(29315 / Math.pow(0.5, 0.25)), images.get(ThermalRadiometricKelvinImage).thermalPixelValues()[BACKGROUND]);
        assertEquals(0.5f, images.get(ThermalRadiometricKelvinImage).emissivity(), 0f);
        assertEquals(RenderedImage.Palette.Gray, images.get(ThermalRGBA8888Image).palette());
    }

    @Test
    public void theStreamCyclesThroughTheZipsFrames() throws Exception {
        FrameProcessor p = processor(ThermalRadiometricKelvinImage);
        p.setEmissivity(1f);
        device.startFrameStream(recorder);
        // Drops frames left over from the stream in setup, so the three taken next are
        // consecutive.
        recorder.frames.clear();
        int first = p.getProcessedFrames(recorder.nextFrame()).get(ThermalRadiometricKelvinImage).thermalPixelValues()[BACKGROUND];
        int second = p.getProcessedFrames(recorder.nextFrame()).get(ThermalRadiometricKelvinImage).thermalPixelValues()[BACKGROUND];
        int third = p.getProcessedFrames(recorder.nextFrame()).get(ThermalRadiometricKelvinImage).thermalPixelValues()[BACKGROUND];
        assertEquals(first, third);
        // The zip holds two frames, so the stream alternates: the third equals the first, and
        // whichever frame came first, the two backgrounds sum to 29315 + 30315.
        assertEquals(29315 + 30315, first + second);
    }

    @Test
    public void queuingOptionsDropFramesAndRendererModeRunsOnDrawFrame() throws Exception {
        // The last argument puts the processor in renderer mode, so queued frames wait for
        // onDrawFrame.
        FrameProcessor gl = new FrameProcessor(context, delivered::add, EnumSet.of(ThermalRGBA8888Image), true);
        assertEquals(0, gl.processFrame(frameA, FrameProcessor.QueuingOption.SERIAL));
        // The return value counts dropped frames: SKIP_FRAME with one frame waiting drops one,
        // leaving one queued.
        assertEquals(1, gl.processFrame(frameA, FrameProcessor.QueuingOption.SKIP_FRAME));
        // One waiting frame stays with the new one; two or more are cleared.
        assertEquals(0, gl.processFrame(frameA, FrameProcessor.QueuingOption.CLEAR_QUEUED));
        // Now three frames wait, which is why the next CLEAR_QUEUED returns 3 and leaves only B.
        assertEquals(0, gl.processFrame(frameA, FrameProcessor.QueuingOption.SERIAL));
        assertEquals(3, gl.processFrame(frameB, FrameProcessor.QueuingOption.CLEAR_QUEUED));
        // A null GL argument is enough for the queued frame B to be processed and delivered.
        gl.onDrawFrame(null);
        awaitDelivered(1);
        assertSame(frameB, delivered.get(0).getFrame());
        try {
            processor(ThermalRGBA8888Image).onDrawFrame(null);
            fail("not a renderer");
        } catch (FrameProcessor.NotAGLRendererException expected) {
        }
    }

    /** A linear Gray processor whose palette is locked on frame A's span. */
    private FrameProcessor lockedOnFrameA() {
        FrameProcessor p = processor(ThermalRGBA8888Image);
        p.setImagePalette(RenderedImage.Palette.Gray);
        p.setVividIrEnabled(false);
        // Locking before the first render makes that render fix the span, here frame A's 29315 to
        // 30315.
        p.setPaletteLocked(true);
        thermalColours(p, frameA);
        return p;
    }

    @Test
    public void paletteLockKeepsTheSpanUntilTuningResetsIt() throws Exception {
        FrameProcessor p = lockedOnFrameA();
        // Frame B, all 30 C, over frame A's span: the top of the palette.
        assertEquals(255, Color.red(thermalColours(p, frameB)[0]));
        // Tuning on the device clears the locked span, so uniform frame B then gets its own span
        // and maps to the bottom, 0.
        device.performTuning();
        recorder.await(Device.TuningState.Tuned);
        assertEquals(0, Color.red(thermalColours(p, frameB)[0]));
        // A quarter turn swaps width and height.
        p.setImageRotation(90);
        RenderedImage turned = p.getProcessedFrames(frameA).get(ThermalRGBA8888Image);
        assertEquals(HEIGHT, turned.width());
        assertEquals(WIDTH, turned.height());
    }

    @Test
    public void updateCameraFilesStoresThemAndReinitialisesThePipeline() throws Exception {
        FrameProcessor p = lockedOnFrameA();
        // The static update replaces the files shared by all processors and rebuilds pipelines,
        // which drops the locked span.
        Device.updateCameraFiles(SampleFrames.cameraFiles("new calibration", "new map"));
        assertEquals("new calibration", new String(FrameProcessor.cameraFiles[FrameProcessor.CALIB_DATA_INDEX]));
        assertEquals("new map", new String(FrameProcessor.cameraFiles[FrameProcessor.LCF_DATA_INDEX]));
        // The new pipeline has no span kept: frame B gets its own.
        assertEquals(0, Color.red(thermalColours(p, frameB)[0]));
    }

    @Test
    public void destroyPipelineWaitsForTheTeardown() throws Exception {
        FrameProcessor p = processor(ThermalRGBA8888Image);
        Thread thread = processingThread();
        p.getProcessedFrames(frameA);
        // Passing true waits for the teardown, so pipelinePointer is already 0 on return and the
        // worker ends soon after.
        p.destroyPipeline(true);
        Field pipeline = FrameProcessor.class.getDeclaredField("pipelinePointer");
        pipeline.setAccessible(true);
        assertEquals(0L, pipeline.getLong(p));
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void outputModeAndRotationRules() throws Exception {
        FrameProcessor p = processor(ThermalRadiometricKelvinImage);
        try {
            // The kelvin image is refused as a GL output type.
            p.setGLOutputMode(ThermalRadiometricKelvinImage);
            fail("not a sink type");
        } catch (IllegalArgumentException expected) {
        }
        p.setGLOutputMode(VisibleAlignedRGBA8888Image);
        assertEquals(VisibleAlignedRGBA8888Image, p.getGLOutputMode());
        // The output type is rendered beside the requested ones.
        assertEquals(EnumSet.of(VisibleAlignedRGBA8888Image, ThermalRadiometricKelvinImage), p.getProcessedFrames(frameA).keySet());
        // Rotations are reduced modulo 360 keeping their sign, as Java's % does: 725 becomes 5 and
        // -450 becomes -90.
        p.setImageRotation(725);
        assertEquals(5f, p.getImageRotation(), 0f);
        p.setImageRotation(-450);
        assertEquals(-90f, p.getImageRotation(), 0f);
        // -90 is still a quarter turn, so width becomes HEIGHT.
        assertEquals(HEIGHT, p.getProcessedFrames(frameA).get(ThermalRadiometricKelvinImage).width());
    }
}
