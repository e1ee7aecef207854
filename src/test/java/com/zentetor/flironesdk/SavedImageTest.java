/*
 * Checks that a streamed frame saved with a FrameProcessor loads back as a LoadedFrame that
 * carries the processor's image type and palette. It also checks that the loaded frame renders the
 * same pixels as the live frame, can be saved again with other settings, and that failing writes
 * and files that are not images throw. Before each test a SimulatedDevice plays a one-frame zip,
 * 22 degrees with a spot 12 hotter at (30, 40), and the stream stops after the first frame, which
 * every test uses as `live`. The device is closed after each test so that the next test can open
 * its own.
 */
package com.zentetor.flironesdk;

import static com.zentetor.flironesdk.RenderedImage.ImageType.BlendedMSXRGBA8888Image;
import static com.zentetor.flironesdk.RenderedImage.ImageType.ThermalRGBA8888Image;
import static com.zentetor.flironesdk.RenderedImage.ImageType.ThermalRadiometricKelvinImage;
import static com.zentetor.flironesdk.RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
import static com.zentetor.flironesdk.SampleFrames.HEIGHT;
import static com.zentetor.flironesdk.SampleFrames.WIDTH;
import static com.zentetor.flironesdk.SampleFrames.thermal;
import static com.zentetor.flironesdk.SampleFrames.visual;
import static com.zentetor.flironesdk.SampleFrames.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedImageTest {

    /**
     * Gives every test its own files, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    private SimulatedDevice device;
    private Frame live;

    @Before
    public void streamAFrame() throws Exception {
        device = new SimulatedDevice(recorder, context, zip("a.thermal", thermal(22, 30, 40, 12),
                "a.vis", visual(WIDTH, HEIGHT, 90, 160, 30)), 80f);
        device.startFrameStream(recorder);
        live = recorder.nextFrame();
        device.stopFrameStream();
    }

    @After
    public void close() {
        device.close();
    }

    private FrameProcessor processor(List<RenderedImage> delivered, RenderedImage.Palette palette, RenderedImage.ImageType... types) {
        // EnumSet.of(first, rest) needs at least one type, and repeating types[0] in the rest does
        // no harm because a set keeps one copy.
        FrameProcessor p = new FrameProcessor(context, delivered::add, EnumSet.of(types[0], types));
        p.setImagePalette(palette);
        return p;
    }

    /**
     * Saves the live frame with a one-type processor in the given palette and reads the file back.
     */
    private LoadedFrame saved(RenderedImage.Palette palette, RenderedImage.ImageType type) throws Exception {
        File file = folder.newFile();
        live.save(file, processor(new ArrayList<>(), palette, type));
        return new LoadedFrame(file);
    }

    @Test
    public void aSavedFrameLoadsWithTheProcessorsTypeAndPalette() throws Exception {
        LoadedFrame thermal = saved(RenderedImage.Palette.Arctic, ThermalRGBA8888Image);
        assertEquals(ThermalRGBA8888Image, thermal.getPreviewImageType());
        assertEquals(RenderedImage.Palette.Arctic, thermal.getPreviewPalette());
        LoadedFrame visible = saved(RenderedImage.Palette.Coldest, VisibleAlignedRGBA8888Image);
        assertEquals(VisibleAlignedRGBA8888Image, visible.getPreviewImageType());
        assertEquals(RenderedImage.Palette.Coldest, visible.getPreviewPalette());
        assertEquals(BlendedMSXRGBA8888Image, saved(RenderedImage.Palette.Lava, BlendedMSXRGBA8888Image).getPreviewImageType());
    }

    @Test
    public void aLoadedFrameRendersOnTheCallingThreadAsTheLiveFrameDid() throws Exception {
        List<RenderedImage> delivered = new ArrayList<>();
        FrameProcessor p = processor(delivered, RenderedImage.Palette.Hottest, ThermalRGBA8888Image,
                BlendedMSXRGBA8888Image, ThermalRadiometricKelvinImage);
        p.setEmissivity(0.8f);
        // The same processor, with emissivity 0.8, renders the live frame here as the reference
        // and renders the loaded frame below.
        Map<RenderedImage.ImageType, RenderedImage> fromLive = p.getProcessedFrames(live);
        File file = folder.newFile();
        live.save(file, p);
        LoadedFrame loaded = new LoadedFrame(file);
        // With SERIAL, the three images are already in `delivered` when processFrame returns 0, so
        // they were rendered on the calling thread. Each image must point at the loaded frame and
        // match the live render of its type byte for byte.
        assertEquals(0, p.processFrame(loaded, FrameProcessor.QueuingOption.SERIAL));
        assertEquals(3, delivered.size());
        for (RenderedImage image : delivered) {
            assertSame(loaded, image.getFrame());
            assertArrayEquals(image.imageType().toString(), fromLive.get(image.imageType()).pixelData(), image.pixelData());
        }
    }

    @Test
    public void aLoadedFrameSavesWithAnotherPaletteAndType() throws Exception {
        LoadedFrame loaded = saved(RenderedImage.Palette.Iron, BlendedMSXRGBA8888Image);
        File again = folder.newFile();
        loaded.save(again, processor(new ArrayList<>(), RenderedImage.Palette.Rainbow, VisibleAlignedRGBA8888Image));
        LoadedFrame reloaded = new LoadedFrame(again);
        assertEquals(VisibleAlignedRGBA8888Image, reloaded.getPreviewImageType());
        assertEquals(RenderedImage.Palette.Rainbow, reloaded.getPreviewPalette());
    }

    @Test
    public void aSaveThatCannotWriteItsFileThrows() throws Exception {
        // The folder named missing is never created, so this file cannot be written; both a loaded
        // frame and the live frame must throw.
        File nowhere = new File(folder.getRoot(), "missing/image");
        LoadedFrame loaded = saved(RenderedImage.Palette.Iron, ThermalRGBA8888Image);
        FrameProcessor p = processor(new ArrayList<>(), RenderedImage.Palette.Iron, ThermalRGBA8888Image);
        for (Frame frame : new Frame[]{loaded, live}) {
            try {
                frame.save(nowhere, p);
                fail("saved to " + nowhere);
            } catch (RuntimeException expected) {
            }
        }
        // The processor goes on.
        live.save(folder.newFile(), p);
    }

    @Test
    public void otherFilesAreRefused() throws Exception {
        File text = folder.newFile();
        Files.write(text.toPath(), "not an image".getBytes());
        // Text without image data must give IllegalStateException, while a file that does not
        // exist may give any RuntimeException.
        try {
            new LoadedFrame(text);
            fail("not a thermal image");
        } catch (IllegalStateException expected) {
        }
        try {
            new LoadedFrame(new File(folder.getRoot(), "missing"));
            fail("missing file");
        } catch (RuntimeException expected) {
        }
    }
}
