package com.zentetor.flironesdk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.jetbrains.annotations.Contract;

/**
 * <p>Perform post processing on Frames captured from FLIR cameras.
 *
 * <p>The {@code FrameProcessor} does several things:
 * <ul>
 * <li>Processes frames on a background thread, or on the GL thread when used as a {@link GLSurfaceView.Renderer}
 * <li>Handles both <em>live</em> image data coming directly back from a FLIR camera and <em>recorded</em> image data loaded from a file
 * <li>Appies various filters to the frame images and returns the resulting bitmaps via a {@link Delegate}
 * </ul>
 *
 */
public final class FrameProcessor implements GLSurfaceView.Renderer{

    private boolean vividIR = true;

    /**
     * Return the VividIR rendering option.
     *
     * Vivid IR is a rendering option that brings a lot of details out of the image, but it tends to
     * isolate very hot or cold areas. If you are using this to display an IR image overlaid on something
     * else then you may wish to disable this. If you are using the MSX image, then it looks best with
     * VividIR enabled still.
     * @return true if VividIR option is enabled, false otherwise.
     */
    public boolean isVividIrEnabled(){
        return vividIR;
    }
    /**
     * Controls the VividIR option.
     *
     * Vivid IR is a rendering option that brings a lot of details out of the image, but it tends to
     * isolate very hot or cold areas. If you are using this to display an IR image overlaid on something
     * else then you may wish to disable this. If you are using the MSX image, then it looks best with
     * VividIR enabled still.
     * @param enableVividIr Should the VividIR rendering option be enabled. Default value is true.
     */
    public void setVividIrEnabled(boolean enableVividIr){
        this.vividIR = enableVividIr;
    }

    public class NotAGLRendererException extends RuntimeException {}

    /**
     * Constants defining FrameProcessor method queuing options.
     */
    public enum QueuingOption {
        /**
         * Every frame is added to the queue and processed in order
         */
        SERIAL,

        /**
         * The new frame is dropped if another frame is still waiting in the queue
         */
        SKIP_FRAME,

        /**
         * Clear the waiting frames when more than one is queued and a new frame comes in
         */
        CLEAR_QUEUED,
    }

    /**
     * Only the ordinals of these constants leave Java, through setFusionMode, so their declaration
     * order is part of the contract with the renderer.
     */
    private enum COLORIZATION_TYPE {
        IR_COLORIZATION,
        VISUAL_COLORIZATION,
        FUSION_PIP_COLORIZATION,
        FUSION_THERMAL_COLORIZATION,
        FUSION_MSX_COLORIZATION,
        FUSION_BLENDING_COLORIZATION,
        FUSION_COLOR_NIGHT_VISION_COLORIZATION,
        CUSTOM_COLORIZATION,
    }

    /**
     * Only these three image types are rendered through a colorization mode.
     */
    static Map<RenderedImage.ImageType, COLORIZATION_TYPE> imageTypeMap =
            new EnumMap<RenderedImage.ImageType, COLORIZATION_TYPE>(RenderedImage.ImageType.class);

    /**
     * Emissivity value for glossy materials.
     */
    public static final float EMISSIVITY_GLOSSY = 0.3f;

    /**
     * Emissivity value for semi-glossy materials.
     */
    public static final float EMISSIVITY_SEMI_GLOSSY = 0.6f;

    /**
     * Emissivity value for semi-matte materials.
     */
    public static final float EMISSIVITY_SEMI_MATTE = 0.8f;

    private static final int DEFAULT_THERMAL_FRAME_WIDTH = 120;

    private static final int DEFAULT_THERMAL_FRAME_HEIGHT = 160;

    /**
     * Emissivity value for matte materials.
     */
    public static final float EMISSIVITY_MATTE = 0.95f;

    /**
     * Default emissivity
     */
    static final float EMISSIVITY_DEFAULT = EMISSIVITY_MATTE;

    private float msxDistance = 1.0f;

    private boolean isSpanLocked = false;

    private float imageRotation = 0.0f;

    /**
     * Volatile because the processing thread and queueFrame read these without taking this
     * object's monitor, which the setters hold.
     */
    private volatile byte typesBitMask;
    private volatile byte desiredSinkType;
    private float emissivity;
    private Set<RenderedImage.ImageType> imageTypes;
    private RenderedImage.Palette framePalette = RenderedImage.Palette.Iron;
    private Delegate renderDelegate;
    private Context cachedContext;
    String activePalettePath;
    private int activePaletteOrdinal;
    private final Queue<Runnable> runnableQueue = new ConcurrentLinkedQueue<>();
    private boolean keepThreadRunning = true;
    static int threadNumber = 0;
    /**
     * A weak set, so membership does not keep a processor alive; finalize also removes it.
     */
    private static Set<FrameProcessor> processors =
            Collections.newSetFromMap(new WeakHashMap<FrameProcessor, Boolean>());

    static final int CALIB_DATA_INDEX = 0;
    static final int LCF_DATA_INDEX = 1;
    /**
     * Values are slots in cameraFiles and match CALIB_DATA_INDEX and LCF_DATA_INDEX. A new path
     * needs a new slot in the two-element array.
     */
    static Map<String, Integer> cameraFilesPaths = new TreeMap<>();

    private boolean downgradePipeline1;
    private boolean downgradePipeline2;
    private boolean useGLIRColorization;
    private boolean calibrationOverride = false;

    static {
        //load the native library on class accession
        System.loadLibrary("systemimage");

        //set up map for COLORIZATION
        imageTypeMap.put(RenderedImage.ImageType.ThermalRGBA8888Image, COLORIZATION_TYPE.IR_COLORIZATION);
        imageTypeMap.put(RenderedImage.ImageType.BlendedMSXRGBA8888Image, COLORIZATION_TYPE.FUSION_MSX_COLORIZATION);
        imageTypeMap.put(RenderedImage.ImageType.VisibleAlignedRGBA8888Image, COLORIZATION_TYPE.VISUAL_COLORIZATION);

        //populate map of camera files names to byte array indexes
        cameraFilesPaths.put("CameraFiles/system/calib.rsc", CALIB_DATA_INDEX);
        cameraFilesPaths.put("CameraFiles/system/maps/ds_we_ap_fi_le_LCFMap.fff", LCF_DATA_INDEX);
    }

    /**
     * Filled by updateCameraFiles; slot order follows cameraFilesPaths.
     */
    static byte[][] cameraFiles = new byte[2][];

    private final boolean isConfiguredToBeAGLSurfaceRenderer;

    // handle to the native pipeline, managed by native code
    private long pipelinePointer;
    private volatile Frame currentFrame;

    private void queueRunnable(Runnable runnable) {
        // notify needs the monitor of runnableQueue, which is also the monitor the processing
        // thread waits on.
        synchronized (runnableQueue) {
            runnableQueue.add(runnable);
            runnableQueue.notify();
        }
    }

    private int queueFrame(RBPFrame frame, QueuingOption queuingOption) {
        int numDropped = 0;
        synchronized (runnableQueue) {
            // SKIP_FRAME drops the new frame whenever any frame is still waiting, and reports one
            // dropped frame.
            if (queuingOption == QueuingOption.SKIP_FRAME &&
                    !frameQueue.isEmpty()) return 1;
            // CLEAR_QUEUED empties the queue only when two or more frames wait; with a single
            // waiting frame both it and the new one stay. The return value is the number
            // discarded, e.g. three waiting frames give 3.
            if (queuingOption == QueuingOption.CLEAR_QUEUED) {
                int size = frameQueue.size();
                if (size > 1) {
                    numDropped = size;
                    frameQueue.clear();
                }
            }

            // Settings are copied into the entry at queue time, so changes made after this call do
            // not affect a frame already waiting.
            frameQueue.add(new FrameQueueEntry(frame, typesBitMask, desiredSinkType, getEmissivity(),
                    isPaletteLocked(), (float)getMSXDistance(), msxWidth, msxHeight, imageRotation));
            runnableQueue.notify();
            return numDropped;
        }
    }

    static void updateCameraFiles(ZipInputStream zis) {
        Log.d("FPCF", "FrameProcessor updateCameraFiles called");
        try {
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                // A leading '/' is stripped so archive names match the keys of cameraFilesPaths.
                if (name.charAt(0) == '/') {
                    name = name.substring(1);
                }
                Log.d("FPCF", name);
                // Entries with other names are skipped without being read.
                if (cameraFilesPaths.keySet().contains(name)) {
                    ByteArrayOutputStream buff = new ByteArrayOutputStream();
                    byte[] bytesIn = new byte[4096];
                    int read;

                    // ZipInputStream returns -1 at the end of the current entry, so this reads
                    // exactly one file.
                    while ((read = zis.read(bytesIn)) != -1) {
                        buff.write(bytesIn, 0, read);
                    }
                    zis.closeEntry();
                    buff.close();
                    Log.d("FPCF", "storing "+name+" in cameraFiles");
                    cameraFiles[cameraFilesPaths.get(name)] = buff.toByteArray();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the zip also closes the stream under it, after an error too.
            try {
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Every live processor rebuilds its native pipeline with the new files. This also runs
        // after an IOException, with whatever slots were filled.
        for (FrameProcessor fp : all()) {
            fp.initPipeline();
        }
    }

    private static Iterable<FrameProcessor> all() {
        return processors;
    }

    private FrameProcessor(Context context, boolean glSurfaceRenderer) {
        Log.d("FP", "FrameProcessor constructor");
        cachedContext = context;
        setEmissivity(EMISSIVITY_DEFAULT);
        isConfiguredToBeAGLSurfaceRenderer = glSurfaceRenderer;
        useGLIRColorization = glSurfaceRenderer;
        setImagePalette(RenderedImage.Palette.Iron);

        // fall back to the bundled camera files if none have been loaded yet
        if (cameraFiles[CALIB_DATA_INDEX] == null) {
            InputStream defaultCameraFilesInput =
                    (context.getApplicationContext().getResources().openRawResource(R.raw.default_camera_files));

            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(defaultCameraFilesInput));
            // This runs before this processor is added to processors, so the update's pipeline
            // re-init skips it. The explicit initPipeline below covers it.
            FrameProcessor.updateCameraFiles(zis);
        }

        // Queued, not run here. It executes once the processing thread starts, or on the first
        // onDrawFrame in renderer mode, so native init never runs on the caller's thread.
        initPipeline();

        if (!glSurfaceRenderer) {
            // The thread keeps the two queues and only a weak reference to this processor, so a
            // processor that nothing else holds is still finalized; the teardown that finalize
            // queues then ends the thread.
            final WeakReference<FrameProcessor> processor = new WeakReference<>(this);
            final Queue<Runnable> runnableQueue = this.runnableQueue;
            final Queue<FrameQueueEntry> frameQueue = this.frameQueue;
            // The pre-increment numbers threads from 1, so the first processor's thread is
            // FrameProcessorThread-1.
            new Thread(null, () -> {
                // After keepThreadRunning is cleared, or the processor is gone, the loop
                // continues until both queues are empty. Each pass runs every pending runnable
                // but at most one frame, then waits for more only while the thread is to keep
                // running and nothing is queued.
                while (!runnableQueue.isEmpty() || !frameQueue.isEmpty() || keepsRunning(processor)) {
                    Runnable element;
                    while ((element = runnableQueue.poll()) != null) {
                        element.run();
                    }

                    FrameQueueEntry entry;
                    if ((entry = frameQueue.poll()) != null) {
                        // A queued entry holds its processor, so it is still there.
                        processor.get().processFrame(entry);
                        entry = null;
                    }

                    synchronized (runnableQueue) {
                        try {
                            // Work queued while this pass ran gave its notify before this
                            // wait, so the queues are looked at under the same monitor first.
                            if (runnableQueue.isEmpty() && frameQueue.isEmpty() && keepsRunning(processor))
                                runnableQueue.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }, "FrameProcessorThread-" + ++threadNumber).start();
        }
        processors.add(this);
    }

    /**
     * Takes the processor only for the check, so a waiting thread does not keep it alive.
     */
    private static boolean keepsRunning(WeakReference<FrameProcessor> processor) {
        FrameProcessor fp = processor.get();
        return fp != null && fp.keepThreadRunning;
    }

    private void initPipeline(){
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                //re-apply the palette and init the native rendering pipeline
                setImagePalette(framePalette);
                nativeInitPipeline();
            }
        });
    }

    private native void nativeInitPipeline();

    /**
     * The {@code Delegate} will receive still images generated from processing a
     * {@link Frame}. This is done by invoking the
     * {@code onFrameProcessed} method which will receive a {@link RenderedImage} that
     * contains the new image data along with metadata.
     */
    public interface Delegate {
        /**
         * Receives a new RenderedImage from the FrameProcessor.
         *
         * @param renderedImage New rendered frame image
         */
        void onFrameProcessed(RenderedImage renderedImage);
    }

    /**
     * Create a new {@code FrameProcessor} and generate rendered frames.
     *
     * @param context Activity context
     * @param delegate Delegate that should receive new RenderedImages after frame processing
     * @param types Types of images to generate, or null for the blended MSX image
     * @param glSurfaceRenderer true if this processor is used as a GLSurfaceView renderer
     * @see Delegate
     */
    public FrameProcessor(Context context, Delegate delegate, Set<RenderedImage.ImageType> types, boolean glSurfaceRenderer) throws IllegalArgumentException {
        this(context, glSurfaceRenderer);
        setImageTypes(types == null ? EnumSet.of(RenderedImage.ImageType.BlendedMSXRGBA8888Image) : types);

        renderDelegate = delegate;
    }

    /**
     * Create a new {@code FrameProcessor} and generate rendered frames.
     *
     * @param context Activity context
     * @param delegate Delegate that should receive new RenderedImages after frame processing
     * @param types Types of images to generate, or null for the blended MSX image
     * @see Delegate
     */
    public FrameProcessor(Context context, Delegate delegate, Set<RenderedImage.ImageType> types) throws IllegalArgumentException {
        this(context, delegate, types, false);
    }

    /**
     * Set types of images that are sent to delegate
     *
     * @param types Set of types of images to send to delegate
     */
    public synchronized void setImageTypes(Set<RenderedImage.ImageType> types){
        // Requested types are ORed into one byte; an empty set gives 0, so no images are
        // requested. A null set throws here, and the public constructor replaces null with blended
        // MSX.
        byte bitMask = 0;
        for (RenderedImage.ImageType type: types) {
            bitMask |= type.getValue();
        }
        typesBitMask = bitMask;
        imageTypes = types;
    }

    /**
     * Get currently requested image types
     *
     * @return Immutable set of requested image types
     */
    public synchronized Set<RenderedImage.ImageType> getImageTypes(){
        return Collections.unmodifiableSet(imageTypes);
    }

    String getPalettePath(RenderedImage.Palette palette) throws IOException {
        String file = palette.getFileName();
        InputStream
                inputStream =
                cachedContext.getResources().openRawResource(cachedContext.getResources().getIdentifier(palette.getFileName(), "raw", cachedContext.getPackageName()));
        // The palette is copied from raw resources into the cache directory only when that file is
        // missing. An existing file is reused as it is.
        String storagePath = cachedContext.getCacheDir() + "/" + file + ".pal";
        if (!(new File(storagePath)).exists()) {
            Log.d("SIP", "saving palette: " + storagePath);
            FileOutputStream fos = new FileOutputStream(storagePath);
            try {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    byte[] bytesIn = new byte[4096];
                    int read;

                    while ((read = inputStream.read(bytesIn)) != -1) {
                        bos.write(bytesIn, 0, read);
                    }
                    bos.flush();
                } finally {
                    bos.close();
                }
            } finally {
                inputStream.close();
            }
        } else {
            // When the cached copy exists, the resource stream opened above is only closed.
            inputStream.close();
        }
        return storagePath;
    }

    /**
     * Get the image type that will be sent to the Delegate
     *
     * @return Selected image type
     */
    public synchronized RenderedImage.ImageType getGLOutputMode(){
        return RenderedImage.ImageType.get(desiredSinkType);
    }

    /**
     * Choose the image type that will be sent via the Delegate's onFrameProcessed method
     * @param type one of the valid image types
     * @throws IllegalArgumentException if the image type is not a valid image sink type
     */
    public synchronized void setGLOutputMode(RenderedImage.ImageType type){
        // Only these three RGBA types can be the output sink. Any other type throws and the
        // previous value stays.
        switch(type){
            case BlendedMSXRGBA8888Image:
            case VisibleAlignedRGBA8888Image:
            case ThermalRGBA8888Image:
                desiredSinkType = type.getValue();
                return;
            default:
                throw new IllegalArgumentException("Unsupported image type");
        }
    }

        //setImagePalette returns true if it has palette file and that file is set successfully
        //if you pass a new palette, it will set framePalette and return true unless there is an IOException




    public synchronized boolean setImagePalette(RenderedImage.Palette palette) {
        String path;
        // The palette field changes even if the lookup fails. The path and ordinal then keep their
        // earlier values and false is returned.
        framePalette = palette;
        try {
            path = getPalettePath(palette);
        } catch (IOException e) {
            return false;
        }
        if (path == null) return false;
        activePalettePath = path;
        activePaletteOrdinal = palette.ordinal();
        return true;
    }

    public RenderedImage.Palette getImagePalette() {
        return framePalette;
    }

    /**
     * Set the Emissivity of the object.
     * @param emissivity Emissivity of the object in a range [0.0, 1.0]
     * @see FrameProcessor#EMISSIVITY_GLOSSY
     * @see FrameProcessor#EMISSIVITY_SEMI_GLOSSY
     * @see FrameProcessor#EMISSIVITY_SEMI_MATTE
     * @see FrameProcessor#EMISSIVITY_MATTE
     */
    public void setEmissivity(float emissivity){
        this.emissivity = emissivity;
    }

    /**
     * Return the current emissivity setting.
     * @return the Emissivity of the object in a range [0.0, 1.0]
     * @see FrameProcessor#EMISSIVITY_GLOSSY
     * @see FrameProcessor#EMISSIVITY_SEMI_GLOSSY
     * @see FrameProcessor#EMISSIVITY_SEMI_MATTE
     * @see FrameProcessor#EMISSIVITY_MATTE
     */
    public float getEmissivity(){
        return emissivity;
    }

    public void setMSXDistance(float distance) { this.msxDistance = distance; }

    /**
     * Widened to double here; queueFrame casts it back to float.
     */
    public double getMSXDistance() { return this.msxDistance; }

    public void setPaletteLocked(boolean locked) { this.isSpanLocked = locked; }

    public boolean isPaletteLocked() { return this.isSpanLocked; }

    public void setImageRotation(float imageRotation) {
        // Float remainder keeps the sign, so 725 becomes 5 and -450 becomes -90. Negative angles
        // are not shifted into 0..360.
        this.imageRotation = imageRotation % 360.0f;
    }

    public float getImageRotation() {
        return imageRotation;
    }

    /**
     * Makes all FrameProcessor objects keep anchored the colors of the palettes from one frame to the next.
     *
     * @deprecated Use setPaletteLocked for each FrameProcessor that needs to be locked.
     */
    @Deprecated
    public static void lockPalettes() {
        // Affects only processors still held in the weak set.
        for (FrameProcessor f : processors) {
            f.setPaletteLocked(true);
        }
    }

    /**
     * Makes all FrameProcessor objects stop keeping anchored the colors of the palettes from one frame to the next.
     *
     * @deprecated Use setPaletteLocked for each FrameProcessor that needs to be locked.
     */
    @Deprecated
    public static void unlockPalettes() {
        for (FrameProcessor f : processors) {
            f.setPaletteLocked(false);
        }
    }

    /**
     * Always throws; use the instance method isPaletteLocked instead.
     */
    @Deprecated
    @Contract(" -> fail")
    public static boolean palettesLocked() {
        throw new RuntimeException("Deprecation error: use the instance method isPaletteLocked");
    }

    /**
     * <p>Process a frame and return the rendered image via the set {@link Delegate}.
     *
     * @param frame Captured frame from a FLIR camera or an existing frame loaded from memory
     * @see Frame
     */
    public synchronized void processFrame(final Frame frame) {
        processFrame(frame, QueuingOption.SERIAL);
    }

    /**
     * <p>Process a frame and return the rendered image via the set {@link Delegate}.
     *
     * @param frame Captured frame from a FLIR camera or an existing frame loaded from memory
     * @param queuingOption one of QueuingOption.SERIAL, QueuingOption.SKIP_FRAME or QueuingOption.CLEAR_QUEUED
     * @return number of frames dropped
     * @see Frame
     */
    public synchronized int processFrame(final Frame frame, QueuingOption queuingOption) {
        // RBPFrames are queued and delivered later on the main thread. The return value is the
        // number of frames dropped.
        if(frame instanceof RBPFrame) return queueFrame((RBPFrame)frame, queuingOption);
        // LoadedFrames are rendered at once on the calling thread, and the delegate is called on
        // that thread too. Nothing is dropped, so this returns 0.
        if(frame instanceof LoadedFrame) {

            LoadedFrame loadedFrame = (LoadedFrame)frame;

            Map<RenderedImage.ImageType, RenderedImage> images = getProcessedFrames(loadedFrame);

            for (RenderedImage image: images.values())
                renderDelegate.onFrameProcessed(image);
            return 0;
        }
        throw new IllegalArgumentException("Unknown frame type");
    }
    /**
     * Each processor resets its filters on its own processing thread, not on the caller's.
     */
    private static void resetFilters(){
        for (final FrameProcessor fp: all()) {
            fp.queueRunnable(new Runnable() {
                @Override
                public void run() {
                    fp.nativeResetFilters();
                }
            });
        }
    }
    private native void nativeResetFilters();

    /**
     * Wraps a queued frame together with the rendering settings captured when it was queued.
     */
    private class FrameQueueEntry {
        /**
         * Both times come from System.nanoTime. The log divides their differences by 1e9 to print
         * seconds, e.g. 250000000 ns prints as 0.250s.
         */
        long createdTime = 0;
        long dequeueTime = 0;
        byte typesBitMask;
        byte desiredSinkType;
        float emissivity = 0.95f;
        float msxDistance;
        boolean isSpanLocked;
        int msxWidth;
        int msxHeight;
        float imageRotation;
        RBPFrame frame;


        public FrameQueueEntry(RBPFrame frame, byte typesBitMask, byte desiredSinkType, float emissivity, boolean isSpanLocked, float msxDistance, int msxWidth, int msxHeight, float imageRotation) {
            this.frame = frame;
            this.typesBitMask = typesBitMask;
            this.desiredSinkType = desiredSinkType;
            this.emissivity = emissivity;
            this.msxDistance = msxDistance;
            this.msxWidth = msxWidth;
            this.msxHeight = msxHeight;
            this.isSpanLocked = isSpanLocked;
            this.imageRotation = imageRotation;
            this.createdTime = System.nanoTime();
        }
    }



    private Queue<FrameQueueEntry> frameQueue = new ConcurrentLinkedQueue<>();


    private double meanTime= 200f;


    private void processFrame(FrameQueueEntry entry){
        entry.dequeueTime = System.nanoTime();

        final RenderedImage[] images = getProcessedFrames(entry.frame,
                entry.typesBitMask, entry.desiredSinkType,
                entry.emissivity,entry.isSpanLocked, entry.msxDistance, entry.msxWidth, entry.msxHeight, entry.imageRotation);


        Log.w("TIME",
                String.format("time in queue: %.3fs time to process: %.3fs",
                        (entry.dequeueTime - entry.createdTime) / 1e9,
                        (System.nanoTime() - entry.dequeueTime) / 1e9));

        // drop the whole batch if the native code returned any null image
        for(RenderedImage i : images) {
            // One null image discards the whole batch, so the delegate never gets a partial set
            // for a frame.
            if (i == null) {
                Log.e("PF", "null image received");
                return;
            }
        }
            for (final RenderedImage i : images) {
                // Callbacks are posted to the main looper, one post per image, so they arrive on
                // the UI thread in array order.
                new Handler(cachedContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        renderDelegate.onFrameProcessed(i);

                    }
                });
            }

    }

    private int msxWidth = 0;
    private int msxHeight = 0;
    private void setMSXOutputSize(int width, int height) {
        msxWidth = width;
        msxHeight = height;
    }


    public Map<RenderedImage.ImageType, RenderedImage> getProcessedFrames(Frame frame) {
        if(frame instanceof RBPFrame) return getProcessedFrames((RBPFrame)frame);
        if(frame instanceof LoadedFrame) return getProcessedFrames((LoadedFrame)frame);
        throw new IllegalArgumentException("Invalid Frame type");
    }

    void save(final File file, final RBPFrame frame) {
        Log.d("FrameProcessor_save", "queueing");
        final boolean[] sentinel = new boolean[]{false};
        final RuntimeException[] failure = new RuntimeException[1];
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                Log.d("FrameProcessor_save", "saving");
                RenderedImage.ImageType type = RenderedImage.ImageType.BlendedMSXRGBA8888Image;
                // Preference order is blended MSX, then thermal, then visible. With none of them
                // requested it still saves blended MSX.
                if(getImageTypes().contains(RenderedImage.ImageType.BlendedMSXRGBA8888Image))
                    type = RenderedImage.ImageType.BlendedMSXRGBA8888Image;
                else if(getImageTypes().contains(RenderedImage.ImageType.ThermalRGBA8888Image))
                    type = RenderedImage.ImageType.ThermalRGBA8888Image;
                else if(getImageTypes().contains(RenderedImage.ImageType.VisibleAlignedRGBA8888Image))
                    type = RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
                // A failed save is handed to the caller, so the thread goes on and the caller
                // learns of it.
                try {
                    save(frame, file.getAbsolutePath(),type.getValue(), getEmissivity(), isPaletteLocked(), getMSXDistance(), getImageRotation());
                } catch (RuntimeException e) {
                    failure[0] = e;
                }
                synchronized(sentinel) {
                    sentinel[0] = true;
                    sentinel.notify();
                }
            }
        });
        synchronized(sentinel) {
            // Same rule as for RBPFrame rendering: the caller waits on the processing thread, so
            // this must not be called from that thread or from the GL thread in renderer mode.
            // Interrupts do not end the wait.
            while(!sentinel[0]) {
                try {
                    sentinel.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (failure[0] != null) throw failure[0];
    }

    private native void save(RBPFrame frame, String filePath, int desiredSinkType, float emissivity, boolean isSpanLocked, double msxDistance, float imageRotation);

    private Map<RenderedImage.ImageType, RenderedImage> getProcessedFrames(LoadedFrame frame) {
        Map<RenderedImage.ImageType, RenderedImage> result =
                new EnumMap<RenderedImage.ImageType, RenderedImage>(RenderedImage.ImageType.class);



        Log.d("gPF", String.format("0x%x",typesBitMask));

        // Uses the last path that setImagePalette stored successfully.
        frame.flirImage.setPalette(activePalettePath);

        // Runs on the caller's thread rather than through the queue. It covers only the three RGBA
        // types in imageTypeMap, in ImageType declaration order.
        for (Map.Entry<RenderedImage.ImageType, COLORIZATION_TYPE> entry : imageTypeMap.entrySet()) {
            if ((entry.getKey().getValue() & typesBitMask) != 0) {
                Log.d("getProcessedFrames", ""+entry.getKey()+": "+entry.getValue());
                // The enum ordinal, not the constant itself, is what the renderer receives as the
                // fusion mode. Reordering COLORIZATION_TYPE therefore changes which mode each
                // image type is rendered with.
                frame.flirImage.setFusionMode(entry.getValue().ordinal());
                result.put(entry.getKey(), frame.flirImage.render(frame, entry.getKey()));
            }
        }

        // The flux and Kelvin types have no colorization entry, so each is checked against the
        // mask separately.
        if((RenderedImage.ImageType.ThermalLinearFlux14BitImage.getValue() & typesBitMask) != 0)
            result.put(RenderedImage.ImageType.ThermalLinearFlux14BitImage, frame.flirImage.getThermalLinearFlux14BitImage(frame));

        if((RenderedImage.ImageType.ThermalRadiometricKelvinImage.getValue() & typesBitMask) != 0)
            result.put(RenderedImage.ImageType.ThermalRadiometricKelvinImage, frame.flirImage.getThermalRadiometricKelvinImage(frame));

        return result;
    }

    private Map<RenderedImage.ImageType, RenderedImage> getProcessedFrames(final RBPFrame frame) {
        final Map<RenderedImage.ImageType, RenderedImage> map =
                new EnumMap<RenderedImage.ImageType, RenderedImage>(RenderedImage.ImageType.class);
        final boolean [] isReady = new boolean[]{false};
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                // Uses the live settings at the time the runnable runs, not a snapshot taken when
                // it was queued.
                RenderedImage[] images = getProcessedFrames(frame,
                        typesBitMask, desiredSinkType,
                        emissivity,isPaletteLocked(), msxDistance, msxWidth, msxHeight, imageRotation);
                for(RenderedImage i : images) if (i != null) map.put(i.imageType(), i);
                // The flag is set under the same monitor the caller waits on. The caller therefore
                // sees the flag and the filled map together.
                synchronized (map) {
                    isReady[0] = true;
                    map.notify();
                }
            }
        });
        synchronized(map) {
            // Blocks the caller until the queued runnable has run, on the processing thread or, in
            // renderer mode, on the next onDrawFrame. Calling this from that thread would wait
            // forever, since the runnable could only run after this call returns. An interrupt is
            // logged and the wait resumes.
            while(!isReady[0]) {
                try {
                    map.wait();
                } catch (InterruptedException e) {
                    Log.d("getProcessedFrames", "was interrupted");
                }
            }
        }

        return map;
    }

    private native RenderedImage[] getProcessedFrames(Frame frame,
                       byte interestingImages,
                       byte desiredSinkType,
                       float emissivity,
                       boolean isSpanLocked, float msxDistance, int msxWidth, int msxHeight, float imageRotation);

    protected void finalize() throws Throwable {
        super.finalize();
        destroyPipeline(false);
    }



    public void destroyPipeline(boolean useBlocking) {
        processors.remove(this);
        final boolean[] destroyed = new boolean[]{false};
        // Native teardown is queued so it runs on the thread that owns the pipeline, after work
        // already waiting. It lets go of the thread there, so its loop ends once both queues are
        // empty and cannot end before the teardown is queued.
        queueRunnable(new Runnable() {
            @Override
            public void run() {
                keepThreadRunning = false;
                nativeFinalize();
                synchronized (destroyed) {
                    destroyed[0] = true;
                    destroyed.notify();
                }
            }
        });
        synchronized (destroyed) {
            while (useBlocking && !destroyed[0]) {
                try {
                    destroyed.wait();
                } catch (InterruptedException e) {
                    Log.d("destroyPipeline", "was interrupted");
                }
            }
        }
    }

    private native void nativeFinalize();

    private void confirmGLMode() {
        // Renderer callbacks throw for a processor built without renderer mode, since its own
        // thread already drives the pipeline.
        if(!isConfiguredToBeAGLSurfaceRenderer) throw new NotAGLRendererException();
	}

    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        confirmGLMode();
        Log.w("onSurfaceCreated", "called java");
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        confirmGLMode();
        Log.w("onSurfaceChanged", "called java");
    }

    public void onDrawFrame(GL10 gl) {
        confirmGLMode();
        Log.w("onDrawFrame", "called");

        Runnable element;
        // In renderer mode this draw call acts as the processing thread. It runs every pending
        // runnable and at most one frame per call.
        while ((element = runnableQueue.poll()) != null) {
            Log.d("onDrawFrame", "runnableQueue");
            element.run();
        }
        FrameQueueEntry entry;
        if ((entry = frameQueue.poll()) != null) {
            processFrame(entry);
        }
        Log.w("odf", "finishing onDrawFrame with "+frameQueue.size()+" elements left in queue");

    }
}
