/*
 * Holds one rendered image as a raw pixel buffer, together with its width, height, image type,
 * palette, emissivity and source frame. The Palette and ImageType enums map native names and byte
 * codes to constants. copyToBitmap and getBitmap choose a conversion from the image type: RGBA
 * data is copied as is, unaligned YUV is converted to RGB in parallel on a lazily created pool,
 * and other thermal data is read as 16-bit little-endian values and scaled to gray RGBA.
 */
package com.zentetor.flironesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class RenderedImage {
    /**
     * Created on the first YUV conversion and then reused by every RenderedImage; its size is
     * fixed by the processor count seen at that time.
     */
    static ExecutorService executorService = null;

    public Frame getFrame() {
        return rawFrame;
    }

    public enum Palette {
        Iron("iron", "iron"),
        Gray("bw", "bw"),
        Rainbow("rainbow", "rainbow"),
        Contrast("rainhc", "Rainbow HC"),
        Arctic("arctic", "Arctic"),
        Lava("lava", "lava"),
        Wheel("colorwheel6", "colorwheel6"),
        Coldest("coldest", "Gray"),
        Hottest("hottest", "hottest"),
        ;

        private String fileName;
        private String name;

        Palette(String fileName, String name) {
            this.fileName = fileName;
            this.name = name;
        }

        /**
         * Keyed by display name, so "Gray" resolves to Coldest, while Gray itself is found under
         * "bw".
         */
        private static final Map<String, Palette> lookup = new HashMap<>(Palette.values().length);

        static {
            for (Palette p : EnumSet.allOf(Palette.class))
                lookup.put(p.name, p);
        }

        static Palette get(String name) {
            Palette ret = lookup.get(name);
            if (ret == null) {
                Log.w("g", "looking up unknown: " + name);
            }
            return ret;
        }


        protected String getFileName() {
            return fileName;
        }
    }

    public enum ImageType {
        /**
         * Linear flux image, 14 bits linear
         */
        ThermalLinearFlux14BitImage((byte) 1),

        /**
         * Color thermal image, 8 bits per R, G, B and A.
         */
        ThermalRGBA8888Image((byte) 2),

        /**
         * Color IR image, 8 bits per R, G, B and A; blended with visual
         */
        BlendedMSXRGBA8888Image((byte) 4),

        /**
         * Color Visual image, 8 bits per R, G, B and A; Aligned with Thermal Image
         */
        VisibleAlignedRGBA8888Image((byte) 16),

        /**
         * Radiometric thermal image, measured in Kelvin
         */
        ThermalRadiometricKelvinImage((byte) 32),

        /**
         * Color image in YUV888 format but not aligned with the thermal image
         */
        VisibleUnalignedYUV888Image((byte) 64),
        /**
         * Color image in JPEG format.
         */
        @Deprecated
        VisualJPEGImage((byte) 8),

        @Deprecated
        VisualYCbCr888Image((byte) 0x90),
        ;
        private final byte value;

        /**
         * SparseArray keys are ints, so each byte code is widened with its sign: (byte) 0x90 is
         * stored under -112. get widens its argument the same way, so lookups still match.
         */
        private static final SparseArray<ImageType> lookup = new SparseArray<>(6);

        static {
            for (ImageType it : EnumSet.allOf(ImageType.class))
                lookup.put(it.getValue(), it);
        }

        static ImageType get(byte i) {
            ImageType ret = lookup.get(i);
            if (ret == null)
                Log.w("g", "looking up unknown: " + i);
            return ret;
        }

        ImageType(byte i) {
            value = i;
        }

        byte getValue() {
            return value;
        }

        /**
         * VisibleAlignedRGBA8888Image is RGBA data but not colorized, which is why copyToBitmap
         * and getBitmap test for it separately.
         */
        public boolean isColorized() {
            EnumSet<ImageType> colorized = EnumSet.of(
                    ImageType.ThermalRGBA8888Image,
                    ImageType.BlendedMSXRGBA8888Image
            );
            return colorized.contains(this);
        }
    }


    public ImageType imageType() {
        return imageType;
    }

    public Palette palette() {
        return palette;
    }

    public float emissivity() {
        return emissivity;
    }

    private ImageType imageType;
    private final Palette palette;
    private float emissivity = 0f;

    private final int width;
    private final int height;
    private Frame rawFrame;

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    byte[] pixelData;

    public byte[] pixelData() {
        return pixelData;
    }

    /**
     * Each pair of bytes becomes one little-endian short: bytes 0x34, 0x12 give 0x1234. An odd
     * trailing byte is ignored because the length is halved with rounding down.
     */
    public short[] thermalPixelData() {
        short[] pixels = new short[pixelData.length / 2];
        ByteBuffer.wrap(pixelData)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer()
                .get(pixels);
        return pixels;
    }

    public int[] thermalPixelValues() {
        short[] src = thermalPixelData();
        int[] dstPixels = new int[src.length];
        for (int i = src.length - 1; i >= 0; i--)
            dstPixels[i] = 0xFFFF & src[i];
        return dstPixels;
    }


    /**
     * A bitmap larger than the image is shrunk in place on KitKat or later; a smaller bitmap, or
     * any mismatch on older versions, throws. The pixel data is then copied, converted from YUV,
     * or converted from thermal values according to the image type.
     */
    public void copyToBitmap(Bitmap bitmap) throws IllegalArgumentException {
        String errorMsg = "Bitmap not of correct size";
        if (bitmap.getWidth() != width) {
            if (width < bitmap.getWidth() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                bitmap.setWidth(width);
            } else {
                throw new IllegalArgumentException(errorMsg);
            }
        }
        if (bitmap.getHeight() != height) {
            if (height < bitmap.getHeight() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                bitmap.setHeight(height);
            } else {
                throw new IllegalArgumentException(errorMsg);
            }
        }
        if (imageType == ImageType.VisibleAlignedRGBA8888Image || imageType.isColorized())
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixelData));
        else if (imageType == ImageType.VisibleUnalignedYUV888Image)
            bitmap.setPixels(convertYuvToRgb(), 0, width, 0, 0, width, height);
        else
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(convertThermalToRgba()));
    }


    /**
     * Produces width * height * 4 bytes in R, G, B, A order, with alpha always 255 and all three
     * colour channels set to the same gray value.
     */
    private byte[] convertThermalToRgba() {
        int[] srcPixels = thermalPixelValues();
        byte[] dstPixels = new byte[width * height * 4];
        byte pixValue;
        if (imageType() == ImageType.ThermalLinearFlux14BitImage) {
            // If it's a linear image, auto-adjust the brightness & contrast
            int min = 0xFFFF;
            int max = 0x0000;
            for (int pixel : srcPixels) {
                min = Math.min(min, pixel);
                max = Math.max(max, pixel);
            }
            // A uniform image has no range; avoid dividing by zero
            int range = Math.max(1, max - min);
            for (int src = 0; src < srcPixels.length; src++) {
                int dst = src * 4;
                // Stretches the frame's own range to 0..255: with min 1000 and max 3000, a pixel
                // of 2000 gives 1000 * 255 / 2000 = 127. A uniform image gives 0 for every pixel.
                byte rgbPixValue = (byte) ((srcPixels[src] - min) * 0xFF / range);

                dstPixels[dst + 3] = (byte) 0xFF;
                dstPixels[dst + 2] = rgbPixValue;
                dstPixels[dst + 1] = rgbPixValue;
                dstPixels[dst] = rgbPixValue;
            }
        } else {
            // Don't auto-adjust brightness
            for (int src = 0; src < srcPixels.length; src++) {
                int dst = src * 4;
                // Scales the full 16-bit range without stretching: 65535 gives 255, and 32768
                // gives 127.
                pixValue = (byte) (srcPixels[src] * 0xFF / 0xFFFF);

                dstPixels[dst + 3] = (byte) 0xFF;
                dstPixels[dst + 2] = pixValue;
                dstPixels[dst + 1] = pixValue;
                dstPixels[dst] = pixValue;
            }
        }
        return dstPixels;
    }


    /**
     * Reads pixelData as Y, U, V bytes per pixel and applies BT.601 coefficients scaled by 1000,
     * with luma from 16 (black) to 235 (white).
     * The pool is sized by the processor count at first use.
     */
    private int[] convertYuvToRgb() {
        int[] rgb = new int[width * height];

        final int numThreads = Runtime.getRuntime().availableProcessors();
        if (executorService == null)
            executorService = Executors.newFixedThreadPool(numThreads);

        // Start multithreading to speed up the conversion
        List<Future> futures = new ArrayList<>(numThreads);
        // Splits the pixels into one block per thread: 10 pixels on 4 threads give blocks [0,2),
        // [2,4), [4,6) and [6,10). With fewer pixels than threads the length is 0, and only the
        // last block does any work.
        final int length = rgb.length / numThreads;
        for (int thread = 0; thread < numThreads; thread++) {
            final int start = thread * length;
            // The last block also takes the remainder of the pixels
            final int end = thread == numThreads - 1 ? rgb.length : start + length;
            Future f = executorService.submit(new Runnable() {
                @Override
                public void run() {
                    for (int index = start; index < end; index++) {
                        int p = index * 3; // 3 incoming bytes per pixel

                        int y = 0xFF & pixelData[p];
                        int u = 0xFF & pixelData[p + 1];
                        int v = 0xFF & pixelData[p + 2];

                        u = u - 128;
                        v = v - 128;

                        int r_f = 1596 * v;
                        int g_f = -813 * v - 391 * u;
                        int b_f = 2018 * u;
                        int y_f = 1164 * (y - 16);

                        int r = (y_f + r_f) / 1000;
                        int g = (y_f + g_f) / 1000;
                        int b = (y_f + b_f) / 1000;

                        // Clamping is needed: Y=255 with V=255 gives (278196+202692)/1000 = 480
                        // for red.
                        r = r > 255 ? 255 : r < 0 ? 0 : r;
                        g = g > 255 ? 255 : g < 0 ? 0 : g;
                        b = b > 255 ? 255 : b < 0 ? 0 : b;
                        rgb[index] = Color.rgb(r, g, b);
                    }
                }
            });
            futures.add(f);
        }

        // Waits for every block before returning; a failed or interrupted block is only printed,
        // so its pixels stay 0 in the result.
        for (Future f : futures) {
            try {
                f.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        return rgb;
    }

    /**
     * JPEG data is decoded and rotated by 90 degrees, so its size comes from the decoded image,
     * not from width and height. The RGBA types and VisualYCbCr888Image are copied directly,
     * unaligned YUV is converted, and any other type goes through the thermal-to-gray conversion.
     */
    public Bitmap getBitmap() {
        Bitmap b = null;
        if (imageType == ImageType.VisualJPEGImage) {
            // Load visual image into get pixels
            Bitmap src = BitmapFactory.decodeByteArray(pixelData, 0, pixelData.length);

            // Rotate by 90 degrees
            Matrix mtx = new Matrix();
            mtx.postRotate(90);
            b = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mtx, true);
        } else if (imageType == ImageType.VisibleAlignedRGBA8888Image || imageType == ImageType.VisualYCbCr888Image || imageType.isColorized()) {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.copyPixelsFromBuffer(ByteBuffer.wrap(pixelData));
        } else if (imageType == ImageType.VisibleUnalignedYUV888Image) {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setPixels(convertYuvToRgb(), 0, width, 0, 0, width, height);
        } else {
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.copyPixelsFromBuffer(ByteBuffer.wrap(convertThermalToRgba()));
        }
        return b;
    }

    /**
     * Leaves the size at 0 and the palette null; the image type, pixel data and frame also stay
     * null.
     */
    private RenderedImage() {
        width = 0;
        height = 0;
        palette = null;
    }

    RenderedImage(int width, int height, byte[] pixelData, ImageType imageType, float emissivity, int paletteInt, Frame frame) {
        this.width = width;
        this.height = height;
        this.pixelData = pixelData;
        this.imageType = imageType;
        this.emissivity = emissivity;

        // An out-of-range ordinal leaves the palette null: with 9 palettes, 9 or -1 give null and
        // 8 gives Hottest.
        if (paletteInt < 0 || paletteInt >= Palette.values().length) {
            palette = null;
        } else {
            palette = Palette.values()[paletteInt];
        }

        rawFrame = frame;
    }

    private RenderedImage(int width, int height, byte[] pixelData, byte imageType, float emissivity, int palette, Frame frame) {
        // An unknown byte code is logged by ImageType.get, and the image type becomes null.
        this(width, height, pixelData, ImageType.get(imageType), emissivity, palette, frame);
    }

}
