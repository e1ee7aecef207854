/*
 * Stand-in for the USB thermal camera (vendor 0x09cb, product 0x1996), which these machines lack.
 * It builds the camera's UsbDevice, plugs it into Robolectric's UsbManager, and plays the camera
 * behind the shadows ShadowCameraUsbDeviceConnection and ShadowCameraUsbRequest: configuration
 * lines answered on endpoint 1, the camera-files zip on endpoint 3, frames on endpoint 5.
 */
package com.zentetor.flironesdk.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UsbCameraStandIn {

    public static final int VENDOR_ID = 2507;
    public static final int PRODUCT_ID = 6550;

    /** Plugged cameras by device name. */
    static final Map<String, UsbCameraStandIn> cameras = new HashMap<>();

    private static int deviceNumber = 0;

    public final UsbDevice device;
    final String serial;
    final int battery;
    /** Each frame as sent: the thermal block, then the visual block. */
    final List<byte[]> frames = new ArrayList<>();
    final byte[] cameraFiles;

    private UsbCameraStandIn(UsbDevice device, String serial, int battery, InputStream sampleFrames, byte[] cameraFiles) throws IOException {
        this.device = device;
        this.serial = serial;
        this.battery = battery;
        this.cameraFiles = cameraFiles;
        // Paired as SimulatedDevice pairs them: a thermal entry, then one whose name contains "vis".
        byte[] thermal = null;
        try (ZipInputStream zip = new ZipInputStream(sampleFrames)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                byte[] block = readAll(zip);
                if (!e.getName().contains("vis")) {
                    thermal = block;
                } else if (thermal != null) {
                    byte[] frame = new byte[thermal.length + block.length];
                    System.arraycopy(thermal, 0, frame, 0, thermal.length);
                    System.arraycopy(block, 0, frame, thermal.length, block.length);
                    frames.add(frame);
                    thermal = null;
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Plugs a camera in: it is added to the UsbManager, with the permission given or not. The
     * attach broadcast is the caller's to send.
     */
    public static UsbCameraStandIn plug(Context context, boolean permission, String serial, int battery,
                                        InputStream sampleFrames, byte[] cameraFiles) throws IOException {
        UsbCameraStandIn camera = new UsbCameraStandIn(device(), serial, battery, sampleFrames, cameraFiles);
        cameras.put(camera.device.getDeviceName(), camera);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera.device, permission);
        return camera;
    }

    /** The camera's answer to one configuration line from the host, or null. */
    String answer(String line) {
        if (line.equals("status")) return "serial " + serial + "\nbattery " + battery + "\ncharging 1\n";
        if (line.equals("tune")) return "tuning InProgress\ntuning Tuned\n";
        if (line.startsWith("autotune ")) return line + "\n";
        return null;
    }

    /**
     * A device with the given ids whose interface i holds IN endpoint in[i] (0: none) and OUT
     * endpoint out[i] (0: none).
     */
    public static UsbDevice device(int vendorId, int productId, int[] in, int[] out) {
        UsbInterface[] interfaces = new UsbInterface[in.length];
        for (int i = 0; i < in.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "interface " + i, 0xFF, 0, 0);
            Parcelable[] endpoints = new Parcelable[(in[i] != 0 ? 1 : 0) + (out[i] != 0 ? 1 : 0)];
            int e = 0;
            if (in[i] != 0) {
                endpoints[e++] = new UsbEndpoint(UsbConstants.USB_DIR_IN | in[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
            }
            if (out[i] != 0) {
                endpoints[e] = new UsbEndpoint(UsbConstants.USB_DIR_OUT | out[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
            }
            interfaces[i].setEndpoints(endpoints);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0, 0);
        configuration.setInterfaces(interfaces);
        String name = "/dev/bus/usb/001/" + (++deviceNumber);
        return new UsbDevice.Builder(name, vendorId, productId, 0xFF, 0, 0, "camera maker", "thermal camera",
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    /**
     * The camera: configuration on interface 0 (endpoints 1 in, 2 out), file I/O on interface 1
     * (3 in, 4 out), frames on interface 2 (5 in).
     */
    public static UsbDevice device() {
        return device(VENDOR_ID, PRODUCT_ID, new int[]{1, 3, 5}, new int[]{2, 4, 0});
    }
}
