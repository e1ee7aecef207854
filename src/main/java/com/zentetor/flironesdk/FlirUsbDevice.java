/*
 * Links a thermal camera on USB to the native layer. A UsbCommunicator carries the raw traffic,
 * and its delegate sends availability changes and received bytes or buffers straight to native
 * handlers. The package-private constructor builds the communicator, bridges the native side to
 * the device delegate, and then passes the communicator to native code. open connects the
 * communicator, and close tears everything down for the cached device before looking for another.
 * Streaming, tuning and power reporting are all native.
 */
package com.zentetor.flironesdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.nio.ByteBuffer;

/**
 * Device class for external processing over USB.
 * See {@link Device} for details.
 */
@SuppressWarnings("JniMissingFunction")
public class FlirUsbDevice extends Device
{
    private static String LOG_TAG = FlirUsbDevice.class.getName();

    protected UsbCommunicator usbCommunicator;

    /*
        This constructor sets the active device. It should not be used outside the class.
    */
    FlirUsbDevice(UsbDevice usbDevice, UsbDeviceConnection usbConnection, Delegate delegate) throws Exception {
        this();
        Log.i("Device", "Physical device constructor");
        this.usbDevice = usbDevice;
        // usbDelegate is a field initializer, so it has already been built by the time this
        // constructor body runs.
        usbCommunicator = new UsbCommunicator(usbDevice, usbConnection, usbDelegate);
        this.delegate = delegate;
        initNativeBridge(this.delegate);
        // Native code gets the communicator only after the bridge has the delegate, so native
        // callbacks have somewhere to go.
        setUsbCommunicator(usbCommunicator);
    }

    /**
     * This constructor does no setup on its own; it is the base that the physical-device
     * constructor builds on.
     */
    protected FlirUsbDevice() throws Exception {
    }

    protected UsbCommunicator.Delegate usbDelegate = new UsbCommunicator.Delegate() {
        @Override
        public void onCommunicationAvailabilityChange(boolean transportDidBecomeAvailable) {
            Log.d(LOG_TAG, "onCommunicationAvailabilityChange!");
            deviceConnectionDidChange(transportDidBecomeAvailable);
        }

        @Override
        public void onDataReceived(byte[] data, UsbCommunicator.ProtocolType protocolType) {
            // Byte arrays and ByteBuffers go to separate native entry points; the buffer form also
            // carries how many bytes are valid.
            handleDataFromDevice(data, protocolType);
        }

        @Override
        public void onDataReceived(ByteBuffer data, int size, UsbCommunicator.ProtocolType protocolType) {
            handleDataBufferFromDevice(data, size, protocolType);
        }
    };

    @Override
    void open() {
        Log.i("Device", "Opening device");
        // On an instance made with the empty constructor, usbCommunicator is null and open does
        // nothing.
        if (null != usbCommunicator) {
            Log.i("Device", "Opening USB device");
            usbCommunicator.connect();
        }
    }

    public static boolean isExternal() {return true; }

    native void setUsbCommunicator(UsbCommunicator usbCommunicator);

    native void handleDataBufferFromDevice(ByteBuffer buffer, int size, UsbCommunicator.ProtocolType type);

    native void handleDataFromDevice(byte[] data, UsbCommunicator.ProtocolType type);

    native void deviceConnectionDidChange(boolean connected);

    @Override
    public void close() {
        Log.i("Device", "Closing device");

        // Only the instance stored as cachedDevice is torn down; calling close a second time just
        // logs a warning.
        if (this == cachedDevice) {
            stopFrameStream();
            if (null != usbCommunicator) {
                usbCommunicator.close();
            }
            cachedDevice = null;
            // After the cache is cleared, a search for any attached device begins, using the
            // shared context.
            connectToArbitraryDevice(Device.cachedContext);
        } else {
            Log.w("Device", "Attempted to close already-closed device instance!");
        }
    }

    @Override
    public boolean hasBattery() {return true; }

    @Override
    public native void startFrameStream(StreamDelegate delegate);

    @Override
    public native void stopFrameStream();

    @Override
    public native void setPowerUpdateDelegate(PowerUpdateDelegate delegate);

    @Override
    public native void performTuning();

    @Override
    public native void setAutomaticTuning(boolean automatic);

    @Override
    public String getModelName() {
        String serial = getSerialNumber();
        // The name depends only on the first three characters of the native serial; every other
        // prefix gives the default name.
        if (serial.startsWith("F07") || serial.startsWith("F13")) {
            return "FLIR One Pro";
        }
        return "FLIR One ";
    }

    @Override
    native public String getSerialNumber();

}
