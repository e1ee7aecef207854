/*
 * Drives a USB-attached camera: validateDevice checks the vendor and product IDs and that every
 * required endpoint exists, the constructor claims all interfaces and binds endpoints to three
 * read requests and two write endpoints, and it then stops the frame and file I/O interfaces.
 * connect enables file I/O and starts a poll thread that waits on the read requests, hands
 * completed data to the delegate and requeues each request. Writes go out as bulk transfers, and
 * start and stop go out as SET_INTERFACE control transfers, both holding the connection lock.
 * pause cancels polling while holding the configReadRequest lock, which the poll thread also
 * takes, and close then joins that thread and closes the connection.
 */
package com.zentetor.flironesdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Handles low-level communication with a USB-enabled FLIR One device.
 */
public class UsbCommunicator implements Closeable {

    /**
     * True only via the simulated constructor, where no connection or endpoints exist. In that
     * mode toggleCommunication returns early, connect polls nothing, close has no connection to
     * close, and sendDataToDevice forwards only configuration data to native code.
     */
    private boolean isSimulated;

    /**
     * Any exception from validateDevice is logged and turned into false, including the
     * NullPointerException a null device would raise at getVendorId.
     */
    public static boolean deviceIsValid(UsbDevice usbDevice) {
        try {
            UsbCommunicator.validateDevice(usbDevice);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Invalid device: " + e.getMessage());
            return false;
        }
    }

    /**
     * Each value is a single distinct bit.
     */
    public enum ProtocolType {
        CONFIGURATION((byte) 0x01),
        FILEIO((byte) 0x02),
        FRAME((byte) 0x04);

        private final byte value;

        ProtocolType(byte value) {
            this.value = value;
        }

        byte getValue() {
            return value;
        }
    }

    /**
     * The byte[] form receives a fresh copy for configuration and file I/O data. The ByteBuffer
     * form receives the shared frameBuffer itself, flipped to hold length bytes, and it is cleared
     * and requeued as soon as the call returns, so it must not be kept. Both run on the poll
     * thread while the configReadRequest lock is held.
     */
    public interface Delegate {
        void onDataReceived(byte[] data, ProtocolType protocol);

        void onDataReceived(ByteBuffer data, int length, ProtocolType protocol);

        void onCommunicationAvailabilityChange(boolean available);

    }

    private final static String LOG_TAG = "UsbCommunicator";

    // Volatile because it is read from the poll thread as well as the caller's thread.
    private volatile UsbDeviceConnection connection;

    private UsbDevice mDevice;
    private UsbCommunicator.Delegate mDelegate;

    private UsbEndpoint configWriteEndpoint; // Endpoint 2
    private UsbEndpoint fileioWriteEndpoint = null; // Endpoint 4

    /**
     * The standard USB SET_INTERFACE request code. Its value field carries the alternate setting
     * and its index field carries the interface number.
     */
    private static final int SET_INTERFACE = 0x0B;
    /**
     * The USB standard's interface recipient, which Android's UsbConstants does not hold.
     */
    private static final int USB_RECIP_INTERFACE = 0x01;
    /**
     * Milliseconds, as Android's controlTransfer timeout.
     */
    private static final int CTRL_TRANSFER_TIMEOUT = 200;

    /**
     * validateDevice requires endpoints 1, 3 and 5 as IN endpoints and 2 and 4 as OUT endpoints.
     * An endpoint with the right number but the wrong direction does not count.
     */
    static final int FRAME_READ_ENDPOINT_ID = 0x05;
    static final int CONFIG_READ_ENDPOINT_ID = 0x01;
    static final int CONFIG_WRITE_ENDPOINT_ID = 0x02;
    static final int FILEIO_READ_ENDPOINT_ID = 0x03;
    static final int FILEIO_WRITE_ENDPOINT_ID = 0x04;

    /**
     * These are initialized only by the device constructor. After each completed read, the
     * buffer's position gives the number of bytes received.
     */
    final UsbRequest frameReadRequest = new UsbRequest();
    final UsbRequest fileioReadRequest = new UsbRequest();
    final UsbRequest configReadRequest = new UsbRequest();

    final int CONFIG_BUFFER_SIZE = 4096;
    /**
     * 640 * 512 * 2 = 655,360 bytes, the most a single frame read can return.
     */
    final int FRAME_BUFFER_SIZE = 640 * 512 * 2;
    final int FILE_BUFFER_SIZE = 262144;

    /**
     * Allocated once and reused for every request on its endpoint, so data must be consumed or
     * copied before the request is queued again.
     */
    final ByteBuffer configBuffer = ByteBuffer.allocateDirect(CONFIG_BUFFER_SIZE);
    final ByteBuffer frameBuffer = ByteBuffer.allocateDirect(FRAME_BUFFER_SIZE);
    final ByteBuffer fileBuffer = ByteBuffer.allocateDirect(FILE_BUFFER_SIZE);

    /**
     * Written by connect and pause and read by the poll loop. The loop runs only while this is
     * true.
     */
    volatile boolean connected = false;

    /**
     * Set by toggleCommunication before its control transfer. The poll loop delivers frames only
     * while expectFrameData is true.
     */
    volatile boolean expectFrameData = false;
    volatile boolean expectFileData = false;

    private Thread pollThread;

    static final int SUPPORTED_VENDOR_ID = 2507;
    static final int SUPPORTED_PRODUCT_ID = 6550;

    /**
     * Both maps are seeded with false for each required number, and every endpoint the device
     * reports marks its number true in the map for its direction. Extra numbers are added as true,
     * so they never cause a failure. Only the first false entry in HashSet order is reported. For
     * example, a device with no IN endpoint 5 throws "endpoint 5 not found".
     */
    public static void validateDevice(UsbDevice device) throws Exception {
        if (device.getVendorId() != SUPPORTED_VENDOR_ID) {
            throw new Exception("Unsupported USB Vendor ID of " + Integer.toHexString(device.getVendorId()));
        }

        if (device.getProductId() != SUPPORTED_PRODUCT_ID) {
            throw new Exception("Unsupported USB Product ID of " + Integer.toHexString(device.getProductId()));
        }

        int interfaceCount = device.getInterfaceCount();

        HashMap<Integer, Boolean> usbDirInEndpointsFound = new HashMap<>();
        HashMap<Integer, Boolean> usbDirOutEndpointsFound = new HashMap<>();

        // Add required reading endpoints
        usbDirInEndpointsFound.put(FILEIO_READ_ENDPOINT_ID, false);
        usbDirInEndpointsFound.put(CONFIG_READ_ENDPOINT_ID, false);
        usbDirInEndpointsFound.put(FRAME_READ_ENDPOINT_ID, false);

        // Add required writing endpoints
        usbDirOutEndpointsFound.put(CONFIG_WRITE_ENDPOINT_ID, false);
        usbDirOutEndpointsFound.put(FILEIO_WRITE_ENDPOINT_ID, false);

        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface iface = device.getInterface(i);
            int numEndpoints = iface.getEndpointCount();
            for (int j = 0; j < numEndpoints; j++) {
                UsbEndpoint endPoint = iface.getEndpoint(j);

                if (endPoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    usbDirInEndpointsFound.put(endPoint.getEndpointNumber(), true);
                } else {
                    usbDirOutEndpointsFound.put(endPoint.getEndpointNumber(), true);
                }
            }
        }

        // Throw if any required endpoint is missing
        HashSet<Map.Entry<Integer, Boolean>> allEndpoints = new HashSet<>();
        allEndpoints.addAll(usbDirInEndpointsFound.entrySet());
        allEndpoints.addAll(usbDirOutEndpointsFound.entrySet());
        for (Map.Entry<Integer, Boolean> usbEndpoint : allEndpoints) {
            if (!usbEndpoint.getValue()) {
                throw new Exception("Unable to communicate with USB device, endpoint " + usbEndpoint.getKey().toString() + " not found");
            }
        }
    }
    
    /**
     * Validation runs before anything is stored or claimed, so an unsupported device throws
     * without touching the connection. Endpoints are routed by number and direction, and unknown
     * ones are only logged.
     */
    public UsbCommunicator(UsbDevice device, UsbDeviceConnection usbConnection, UsbCommunicator.Delegate aDelegate) throws Exception {
        validateDevice(device);

        mDelegate = aDelegate;

        connection = usbConnection;
        mDevice = device;

        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface iface = device.getInterface(i);
            // With force set to false, a kernel driver bound to the interface is not detached, so
            // a claim it holds makes this fail.
            boolean claimed = connection.claimInterface(iface, false);
            if (!claimed) {
                Log.e(LOG_TAG, "Unable to claim interface " + iface.getId() + ", close connection and try again.");
                aDelegate.onCommunicationAvailabilityChange(false);
                throw new Exception("Unable to claim USB interface");
            }

            int endpointCount = iface.getEndpointCount();

            // Add endpoints on the device for each available endpoint.
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = iface.getEndpoint(j);

                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    // This is a read endpoint
                    switch (endpoint.getEndpointNumber()) {
                        case FRAME_READ_ENDPOINT_ID:
                            frameReadRequest.initialize(connection, endpoint);
                            break;
                        case CONFIG_READ_ENDPOINT_ID:
                            configReadRequest.initialize(connection, endpoint);
                            break;
                        case FILEIO_READ_ENDPOINT_ID:
                            fileioReadRequest.initialize(connection, endpoint);
                            break;
                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_IN Endpoint on device!");
                            break;
                    }
                } else {
                    // This is a write endpoint

                    switch (endpoint.getEndpointNumber()) {
                        case CONFIG_WRITE_ENDPOINT_ID:
                            // This is Endpoint CONFIG_WRITE_ENDPOINT_ID (Writing configuration data)
                            configWriteEndpoint = endpoint;
                            break;
                        case FILEIO_WRITE_ENDPOINT_ID:
                            // This is Endpoint FILEIO_WRITE_ENDPOINT_ID (Writing file data)
                            fileioWriteEndpoint = endpoint;
                            break;

                        default:
                            Log.w(LOG_TAG, "Unknown USB_DIR_OUT Endpoint on device!");
                            break;

                    }
                }
            }
        }

        // When the file I/O write endpoint is present, the device is put at alternate setting 0 on
        // interfaces 2 and 1, which also clears both expect flags. Without it, the delegate hears
        // false but the constructor still returns normally.
        if (fileioWriteEndpoint != null) {
            // Pause the device to start in a known state
            this.stopCommunication(ProtocolType.FRAME);
            this.stopCommunication(ProtocolType.FILEIO);
        }
        else {
            aDelegate.onCommunicationAvailabilityChange(false);
        }


    }

    /**
     * The buffers are cleared before the thread starts, so leftover positions from an earlier
     * session do not count as received bytes. Each of the three requests is queued once and then
     * requeued after every completion, so every endpoint keeps one read outstanding.
     */
    private void pollEndpoints() {
        configBuffer.clear();
        frameBuffer.clear();
        fileBuffer.clear();

        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("configReadRequest", "Starting configReadRequest poll loop...");
                configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);

                while(connected) {
                    // requestWait blocks until any queued request completes. A result that matches
                    // none of the three requests, null included, falls through, and the loop waits
                    // again.
                    UsbRequest requestResult = connection.requestWait();

                    // Synchronize with pause() so requests are not handled or requeued while they are being cancelled.
                    synchronized (configReadRequest) {
                        // pause sets connected to false while holding this same lock, so this
                        // check stops the thread from delivering or requeueing a request that
                        // pause has just cancelled.
                        if (!connected) {
                            return;
                        }

                        if (requestResult == frameReadRequest) {
                            // For a frame, length comes from position. flip makes bytes 0 to
                            // length readable. Frames that arrive while expectFrameData is false
                            // are dropped, but the request is still queued again.
                            int length = frameBuffer.position();
                            frameBuffer.flip();
                            if (length > 0 && expectFrameData) {
                                mDelegate.onDataReceived(frameBuffer, length, ProtocolType.FRAME);
                            }

                            frameBuffer.clear();

                            frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
                        } else if (requestResult == configReadRequest) {
                            // The bytes are copied out so the delegate keeps them after the buffer
                            // is reused. For example, a 52-byte reply leaves position at 52 and
                            // gives a 52-byte array. An empty completion is not delivered.
                            byte[] data = new byte[configBuffer.position()];
                            configBuffer.flip();
                            configBuffer.get(data);

                            if (data.length > 0) {
                                mDelegate.onDataReceived(data, ProtocolType.CONFIGURATION);
                            }

                            configBuffer.clear();
                            configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
                        } else if (requestResult == fileioReadRequest) {
                            byte[] data = new byte[fileBuffer.position()];
                            fileBuffer.flip();
                            fileBuffer.get(data);

                            if (data.length > 0) {
                                mDelegate.onDataReceived(data, ProtocolType.FILEIO);
                            }

                            fileBuffer.clear();
                            fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
                        }
                    }
                }
            }
        });

        pollThread.start();
    }


    /**
     * Used for Simulated case
     */
    public UsbCommunicator(UsbCommunicator.Delegate aDelegate) {
        // No connection, device or endpoints are set here, so connection stays null.
        Log.i("UsbCommunicator", "Simulated device constructor");
        mDelegate = aDelegate;
        isSimulated = true;
    }

    /**
     * Holds the connection lock so writes and control transfers don't interleave. Each attempt has
     * a 500 ms timeout. A result of 0 or less, as from an unplugged or stalled device, is logged
     * and the rest of the data is dropped.
     */
    private void sendData(UsbEndpoint endpoint, byte[] data, int dataSize) {
        Log.d(LOG_TAG, "Sending " + dataSize + " bytes on EP" + endpoint.getEndpointNumber());

        synchronized (connection) {
            int bytesSent = 0;

            // Each pass resumes at offset bytesSent. For example, sending 1500 bytes with a first
            // result of 1024 makes the second call send 476 bytes from offset 1024.
            while (bytesSent < dataSize) {
                int result = connection.bulkTransfer(
                        endpoint,
                        data,
                        bytesSent,
                        dataSize - bytesSent,
                        500
                );

                if (result > 0) {
                    Log.d(LOG_TAG, "Bulk transfer sent " + result + " bytes on Endpoint " + endpoint.getEndpointNumber());
                    bytesSent += result;
                } else {
                    Log.w(LOG_TAG, "Bulk Transfer Failed on Endpoint " + endpoint.getEndpointNumber());
                    return;
                }
            }
        }
    }

    // JNI calls
    native void sendConfigDataToSimulatedDevice(byte[] data);

    /**
     * Only CONFIGURATION and FILEIO map to write endpoints. FRAME is logged and dropped on a real
     * device.
     */
    public void sendDataToDevice(byte[] data, ProtocolType protocol) {

        if (isSimulated) {
            //Send data to jni bridge
            switch (protocol) {
                case CONFIGURATION:
                    sendConfigDataToSimulatedDevice(data);
                    break;
            }
        }
        else {

            UsbEndpoint destination;

            switch (protocol) {
                case CONFIGURATION:
                    destination = configWriteEndpoint;
                    break;
                case FILEIO:
                    destination = fileioWriteEndpoint;
                    break;
                default:
                    Log.w(LOG_TAG, "Attempted to send data on unsupported protocol!");
                    return;
            }

            sendData(destination, data, data.length);
        }
    }

    /**
     * These are shorthand for sendDataToDevice with a fixed protocol.
     */
    public void sendConfigData(byte[] data) {
        sendDataToDevice(data, ProtocolType.CONFIGURATION);
    }

    public void sendFileioData(byte[] data) {
        sendDataToDevice(data, ProtocolType.FILEIO);
    }

    /**
     * Also after a pause, or without a connect. pause() must come first so the poll thread leaves
     * its loop, and the thread is joined before the connection is closed. The delegate is told
     * false here as well as in pause().
     */
    @Override
    public void close() {
        pause();

        if (pollThread != null) {
            try {
                pollThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            finally {
                pollThread = null;
            }
        }

        if (isSimulated) {
            return;
        }

        // Close the connection, release all claimed interfaces
        connection.close();
        mDelegate.onCommunicationAvailabilityChange(false);

        Log.d(LOG_TAG, "Connection closed.");
    }

    /**
     * This does nothing unless connected, so repeated calls are harmless. Frames and file I/O are
     * set back to alternate setting 0, and their expect flags are cleared, before the requests are
     * cancelled. All of this happens under the poll thread's lock, so no delivery can run partway
     * through it. The delegate is told false after the lock is released.
     */
    public void pause() {
        if (connected) {
            synchronized (configReadRequest) {
                stopFrames();
                stopCommunication(ProtocolType.FILEIO);
                connected = false;

                configReadRequest.cancel();
                configBuffer.clear();
                fileioReadRequest.cancel();
                fileBuffer.clear();
                frameReadRequest.cancel();
                frameBuffer.clear();
            }

            if (mDelegate != null) {
                mDelegate.onCommunicationAvailabilityChange(false);
            }
        }
    }

    private void startFrames() {
        startCommunication(ProtocolType.FRAME);
    }

    private void stopFrames() {
        stopCommunication(ProtocolType.FRAME);
    }

    private void startCommunication(ProtocolType protocol) {
        toggleCommunication(protocol, true);
    }

    private void stopCommunication(ProtocolType protocol) {
        toggleCommunication(protocol, false);
    }

    /**
     * FRAME maps to interface 2 and FILEIO to interface 1. Start sends alternate setting 1 and
     * stop sends 0, so startCommunication(FILEIO) sends value 1 with index 1. The expect flag is
     * set even when the transfer fails, because the result is only logged. The connection lock
     * keeps this transfer from interleaving with a bulk write in sendData.
     */
    private void toggleCommunication(ProtocolType protocol, boolean start) {

        if (isSimulated) {
            return;
        }

        int altSetting;
        int interfaceNumber;

        switch (protocol) {
            case CONFIGURATION:
                // This is always-on
                Log.w(LOG_TAG, "Configuration Protocol cannot be started or stopped.");
                return;
            case FRAME:
                interfaceNumber = 2;
                expectFrameData = start;
                break;
            case FILEIO:
                interfaceNumber = 1;
                expectFileData = start;
                break;
            default:
                // Unknown protocol?
                return;
        }

        altSetting = (start ? 1 : 0);

        synchronized (connection) {
            int transferResult = connection.controlTransfer(
                    UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT | USB_RECIP_INTERFACE,
                    SET_INTERFACE,
                    altSetting,
                    interfaceNumber,
                    null,
                    0,
                    CTRL_TRANSFER_TIMEOUT
            );

            Log.d(LOG_TAG, "Result from control transfer: " + transferResult);
        }
    }

    /**
     * connected is set before the poll thread starts so its loop runs. Only file I/O is enabled
     * here; frames stay at alternate setting 0. A simulated instance has no endpoints to poll.
     */
    public void connect() {
        // A second call while connected returns here. After pause clears connected, connect works
        // again and starts a new poll thread.
        if (connected) {
            return;
        }

        connected = true;
        // The delegate hears true before the file I/O transfer is sent and before polling starts.
        mDelegate.onCommunicationAvailabilityChange(true);

        startCommunication(ProtocolType.FILEIO);

        if (!isSimulated) {
            pollEndpoints();
        }
    }
}
