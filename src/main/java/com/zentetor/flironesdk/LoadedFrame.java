/*
 * Wraps a thermal image file, loaded through a native library, as a Frame. LoadedFrame first
 * checks that the file exists; FlirImage then confirms it is a thermal image and loads it.
 * Afterwards LoadedFrame reads the preview fusion mode and palette, and on save it applies the
 * FrameProcessor's palette and a fusion mode derived from its image types before the native write.
 * LoadedFrame's calls and FlirImage's load, render and close all submit to one static
 * single-thread executor and block on the result, so those native calls run one at a time on a
 * single thread. FlirImage also tracks rotation and panning edits through an unsaved-changes flag.
 */
package com.zentetor.flironesdk;

import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadedFrame extends Frame {

    /**
     * Created once in the constructor and used by every method of this frame.
     */
    final FlirImage flirImage;

    /**
     * Reads the fusion mode as a task on the shared executor and maps it through toRenderedImage;
     * returns null if the wait is interrupted or the native call throws.
     */
    public RenderedImage.ImageType getPreviewImageType() {
        try {
            int fusionMode = FlirImage.executorService.submit(new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return flirImage.getFusionMode();
                }
            }).get();
            return toRenderedImage(fusionMode);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fusion mode 0 gives thermal and 1 gives visible aligned; 4 and every other value, including
     * FUSION_MODE_CNV (6), fall through to blended MSX.
     */
    private RenderedImage.ImageType toRenderedImage(int fusionMode) {
        switch (fusionMode) {
            case FlirImage.FUSION_MODE_THERMAL:
                return RenderedImage.ImageType.ThermalRGBA8888Image;
            case FlirImage.FUSION_MODE_DC:
                return RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
            case FlirImage.FUSION_MODE_MSX:
            default:
                return RenderedImage.ImageType.BlendedMSXRGBA8888Image;
        }
    }

    /**
     * Reverse of toRenderedImage; image types with no matching fusion mode, such as
     * ThermalRadiometricKelvinImage, fall back to MSX (4).
     */
    private int toSpartacusImageType(RenderedImage.ImageType imageType) {
        switch (imageType) {
            case VisibleAlignedRGBA8888Image:
                return FlirImage.FUSION_MODE_DC;
            case ThermalRGBA8888Image:
                return FlirImage.FUSION_MODE_THERMAL;
            case BlendedMSXRGBA8888Image:
            default:
                return FlirImage.FUSION_MODE_MSX;
        }
    }

    /**
     * Reads the palette on the FlirImage executor thread and blocks until it is done. Returns
     * null if the wait is interrupted or the native call throws.
     */
    public RenderedImage.Palette getPreviewPalette() {
        try {
            return FlirImage.executorService.submit(new Callable<RenderedImage.Palette>() {
                @Override
                public RenderedImage.Palette call() throws Exception {
                    return flirImage.getPalette();
                }
            }).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing file fails here with a RuntimeException before any native work; a file that exists
     * but is not thermal fails inside FlirImage with an IllegalStateException.
     */
    public LoadedFrame(File file) {
        if (!file.exists()) {
            throw new RuntimeException("File " + file.getAbsolutePath() + " does not exist.");
        }
        Log.d("LoadedFrame", "preparing to make FlirImage");
        flirImage = new FlirImage(file.getPath());
        Log.d("LoadedFrame", "made FlirImage");
    }

    @Override
    public void save(final File file, final FrameProcessor frameProcessor) {
        // Palette, fusion mode and save run as one executor task, so no other native call can run
        // between the setters and the write. The call blocks until the task ends; a failure in it
        // is thrown on to the caller, and an interrupt is only printed.
        try {
            FlirImage.executorService.submit(new Runnable() {
                @Override
                public void run() {
                    flirImage.setPalette(frameProcessor.activePalettePath);

                    // MSX wins whenever it is requested, even alongside other types, and is also
                    // the default for an empty set: {ThermalRGBA8888Image,
                    // BlendedMSXRGBA8888Image} gives 4, while {ThermalRGBA8888Image} alone gives 0
                    // from the first element the iterator yields.
                    if (frameProcessor.getImageTypes().contains(RenderedImage.ImageType.BlendedMSXRGBA8888Image) || frameProcessor.getImageTypes().size() == 0) {
                        flirImage.setFusionMode(FlirImage.FUSION_MODE_MSX);
                    } else {
                        flirImage.setFusionMode(toSpartacusImageType(frameProcessor.getImageTypes().iterator().next()));
                    }

                    flirImage.save(file.getPath());
                }
            }).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            throw new RuntimeException("Unable to save " + file.getPath(), e.getCause());
        }
    }

    /**
     * The static initializer loads the systemimage library when the class is initialized, so the
     * native methods below are bound before any instance calls them.
     */
    static final class FlirImage {
        /**
         * Shared by every FlirImage and by LoadedFrame. Because it has a single thread, code
         * already running as one of its tasks must not submit another task and wait on it, or that
         * wait never ends.
         */
        static ExecutorService executorService = Executors.newSingleThreadExecutor();
        static {
            System.loadLibrary("systemimage");
        }
        private String mLoadedPath;
        private int mDisplayWidth;
        private int mDisplayHeight;
        private int displayDpi;
        private boolean panningActive;
        private int originalPanY;
        private int originalPanX;
        public static final int FUSION_MODE_THERMAL = 0;
        public static final int FUSION_MODE_DC = 1;
        public static final int FUSION_MODE_MSX = 4;
        public static final int FUSION_MODE_CNV = 6;

        /**
         * The static native isImageIR check runs on the calling thread; only the actual load is
         * moved to the executor.
         */
        public FlirImage(String fileName) throws IllegalStateException {
            if (isImageIR(fileName)) {
                load(fileName);
            } else {
                throw new IllegalStateException("File is not thermal image: " + fileName);
            }
        }

        /**
         * The path is stored before the native load, so getLoadedFile and getLocation still see it
         * even if the load task fails; such failures are only printed.
         */
        private void load(final String fileName) {
            mLoadedPath = fileName;
            try {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        loadImage(fileName);
                    }
                }).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        public String getLoadedFile() {
            return mLoadedPath;
        }

        /**
         * Keeps the text after the last platform separator: "/sdcard/a/img.jpg" gives "img.jpg",
         * and a path with no separator is returned unchanged.
         */
        public String getLoadedFilename() {
            char c = System.getProperty("file.separator", "/").charAt(0);
            int sepPos = mLoadedPath.lastIndexOf(String.valueOf(c));
            return sepPos < 0 ? mLoadedPath : mLoadedPath.substring(sepPos + 1, mLoadedPath.length());
        }

        protected native void loadImage(String fileName);

        public native boolean isImageUnstable();

        /**
         * Returns false both when nothing is loaded and when the native check throws.
         */
        public boolean isImageIR() {
            try {
                return mLoadedPath != null && isImageIR(mLoadedPath);
            } catch (Exception e) {
                return false;
            }
        }

        private boolean mHasUnsavedChanges = false;


        /**
         * Zero means there is nothing to release: close resets it to zero, and finalize only calls
         * close while it is non-zero.
         */
        private long nativePointer = 0;

        public boolean hasUnsavedChanges() {
            return mHasUnsavedChanges;
        }

        public native static synchronized boolean isImageIR(String filename);

        private boolean mOverlayEnabled = true;

        public void setOverlayEnabled(boolean enabled) {
            mOverlayEnabled = enabled;
        }

        /**
         * The palette ordinal is read inside the task, so both the palette read and the render run
         * on the executor thread. Returns null on interruption or a native failure.
         */
        public RenderedImage render(final Frame frame, final RenderedImage.ImageType imageType) {
            try {
                return executorService.submit(new Callable<RenderedImage>() {
                    @Override
                    public RenderedImage call() throws Exception {
                        return renderNative(frame, imageType.getValue(), getPalette().ordinal());
                    }
                }).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            return null;
        }

        public native void save(String fileName);

        protected native RenderedImage renderNative(Frame frame, int imageType, int paletteOrdinal);

        /**
         * Uses getPalette, which falls back to Iron when the native palette name is unknown.
         */
        public RenderedImage getThermalLinearFlux14BitImage(Frame frame) {
            return getThermalLinearFlux14BitImage(frame, getPalette().ordinal());
        }

        public RenderedImage getThermalRadiometricKelvinImage(Frame frame) {
            return getThermalRadiometricKelvinImage(frame, getPalette().ordinal());
        }

        public native RenderedImage getThermalLinearFlux14BitImage(Frame frame, int paletteOrdinal);

        public native RenderedImage getThermalRadiometricKelvinImage(Frame frame, int paletteOrdinal);

        public native int getVisualWidth();

        public native int getVisualHeight();

        public native int getRawIRWidth();

        public native int getRawIRHeight();

        public native int getRenderedHeight();

        public native int getRenderedWidth();

        public native void setFusionMode(int fusionMode);

        public native int getFusionMode();

        /**
         * Native seconds are converted to milliseconds. With no stored date, a file modified at
         * 1500 ms gives 1 second and so a Date at 1000 ms; the sub-second part is dropped.
         */
        public Date getImageCreationDate() {
            long imageCreationTime = getImageCreationDateInfo();
            // Fall back to file time if image has no creation date specified
            if (imageCreationTime == 0) imageCreationTime = new File(mLoadedPath).lastModified() / 1000;
            return new Date(imageCreationTime * 1000);
        }

        // Seconds after 01-01-1970
        protected native int getImageCreationDateInfo();

        /**
         * Matches on each Palette's display name, not its file name, so a native name of "Rainbow
         * HC" gives Contrast; an unknown name is logged by Palette.get and becomes Iron.
         */
        public RenderedImage.Palette getPalette() {
            RenderedImage.Palette palette = RenderedImage.Palette.get(getPaletteName());
            return palette != null ? palette : RenderedImage.Palette.Iron;
        }

        public native String getPaletteName();

        public native void setPalette(String filename);

        protected native byte[] nativeGetSpanColor();


        /**
         * Rotate currently loaded image
         *
         * @param degrees Rotation angle (multiple of 90 degrees)
         */
        public void rotate(int degrees) {
            // Negative angles and values above 90 are accepted as long as they are multiples (-90
            // and 270 pass, 45 throws). The unsaved flag is set before the native rotation runs.
            if (degrees % 90 != 0) {
                throw new IllegalArgumentException("Can only rotate in 90 degree steps");
            }

            mHasUnsavedChanges = true;
            rotateImage(degrees);
        }

        protected native void rotateImage(int degrees);

        public Location getLocation() {
            // Starts from a new Location with a fixed provider string; if the EXIF data has no
            // lat/long or cannot be read, the coordinates stay at the Location defaults.
            Location res = new Location("FLIR");

            try {
                ExifInterface exif = new ExifInterface(getLoadedFile());

                float[] f = new float[2];
                if (exif.getLatLong(f)) {
                    res.setLatitude(f[0]);
                    res.setLongitude(f[1]);
                }
            } catch (IOException e) {
                System.err.println("Failed to load exif data, " + e.getMessage());
            }

            return res;
        }

        public native double getEmissivity();

        /**
         * A config of 8888 selects ARGB_8888; 565 and any other value select RGB_565.
         */
        private static final Bitmap jCreateBitmap(int width, int height, int config) {
            if (config == 8888)
                return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            else if (config == 565)
                return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            else
                return Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        }

        public native int getPanX();

        public native int getPanY();

        public native void setPanning(int px, int py);

        /**
         * The first call stores the current pan as the origin, and later calls apply d to that
         * stored origin, not to the last result. The axis is the one with the larger absolute
         * origin offset, and a tie goes to Y: an origin of (10, -3) with d = 5 gives (15, -3), and
         * a later d = 8 gives (18, -3).
         */
        public void movePanning(int d) {
            if (!panningActive) {
                panningActive = true;
                originalPanX = getPanX();
                originalPanY = getPanY();
            }

            boolean directionIsX = Math.abs(originalPanX) > Math.abs(originalPanY);
            int x = originalPanX;
            int y = originalPanY;
            if (directionIsX) {
                x += d;
            } else {
                y += d;
            }

            setPanning(x, y);
            mHasUnsavedChanges = true;
        }

        /**
         * Both conditions must hold: a raw IR width of at least 480, and a serial number starting
         * with one of the three listed prefixes.
         */
        public boolean isProfessional() {
            String sn = getCameraSerialNumber();
            return getRawIRWidth() >= 480 &&
                    (sn.startsWith("F07") ||
                            sn.startsWith("F09") ||
                            sn.startsWith("F13"));
        }

        public native String getCameraSerialNumber();

        /**
         * Releases the native side on the executor and waits for it; the pointer is zeroed
         * afterwards even if the task failed or the wait was interrupted.
         */
        public void close() {
            try {
                executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        cleanupNative(nativePointer);
                    }
                }).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            nativePointer = 0;
        }

        /**
         * Releases the native side only if close has not already zeroed the pointer.
         */
        @Override
        public void finalize() throws Throwable {
            super.finalize();
            if (nativePointer != 0) {
                close();
            }
        }

        private native void cleanupNative(long nativePointer);
    }
}
