/*
 * Builds the raw blocks and zip archives that the tests feed to SimulatedDevice and the USB
 * camera: thermal blocks of 16-bit little-endian hundredths of a kelvin, opaque RGBA visual
 * blocks, and zips packed from alternating name and byte-array arguments.
 */
package com.zentetor.flironesdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.IntBinaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Sample-frames zips for SimulatedDevice, and the blocks they hold. */
public final class SampleFrames {

    /**
     * Frame size shared by the tests; pixel (x, y) sits at index y * WIDTH + x, so (20, 20) is
     * 2420.
     */
    public static final int WIDTH = 120;
    public static final int HEIGHT = 160;

    /** A thermal block: hundredths of a kelvin at (x, y). */
    public static byte[] thermal(int width, int height, IntBinaryOperator centiKelvinAt) {
        // Two bytes per pixel with rows outermost, so pixel (x, y) fills bytes 2 * (y * width + x)
        // and the one after it.
        ByteBuffer b = ByteBuffer.allocate(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                b.putShort((short) centiKelvinAt.applyAsInt(x, y));
        return b.array();
    }

    /** A thermal block of one temperature in degrees C, with a spot at (x, y) `hotter` degrees warmer. */
    public static byte[] thermal(double celsius, int spotX, int spotY, double hotter) {
        // The spot is a 9 by 9 square, offsets -4 to 4 from its centre. For 25 degrees with a spot
        // 15 hotter, the outside is (25 + 273.15) * 100, rounding to 29815, and the inside, at 40
        // degrees, is 31315.
        return thermal(WIDTH, HEIGHT, (x, y) -> (int) Math.round(
                (celsius + 273.15 + (Math.abs(x - spotX) < 5 && Math.abs(y - spotY) < 5 ? hotter : 0)) * 100));
    }

    /** A visual block of one RGBA colour. */
    public static byte[] visual(int width, int height, int r, int g, int b) {
        byte[] v = new byte[width * height * 4];
        for (int i = 0; i < v.length; i += 4) {
            v[i] = (byte) r;
            v[i + 1] = (byte) g;
            v[i + 2] = (byte) b;
            v[i + 3] = (byte) 0xFF;
        }
        return v;
    }

    /** A camera-files zip holding the two files that FrameProcessor keeps. */
    public static byte[] cameraFiles(String calibration, String map) throws IOException {
        return zipBytes("/CameraFiles/system/calib.rsc", calibration.getBytes(),
                "CameraFiles/system/maps/ds_we_ap_fi_le_LCFMap.fff", map.getBytes());
    }

    /** A zip of the given entries: name, bytes, name, bytes... */
    public static InputStream zip(Object... entries) throws IOException {
        return new ByteArrayInputStream(zipBytes(entries));
    }

    /**
     * Entries must alternate String and byte[]; an odd count throws at entries[i + 1].
     */
    static byte[] zipBytes(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip stream writes its directory, so the bytes are read only after the try
        // block ends.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
