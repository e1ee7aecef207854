/*
 * Stand-in for the USB thermal camera (vendor 0x09cb, product 0x1996), which these machines lack.
 * It builds the camera's UsbDevice for Robolectric's UsbManager.
 */
package com.zentetor.flironesdk.usb;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

public class UsbCameraStandIn {

    public static final int VENDOR_ID = 2507;
    public static final int PRODUCT_ID = 6550;

    private static int deviceNumber = 0;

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
