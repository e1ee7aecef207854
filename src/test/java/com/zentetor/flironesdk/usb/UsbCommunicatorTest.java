/*
 * Tests UsbCommunicator's static check of which USB devices it accepts. It also checks that close
 * releases a paused USB connection, and that a communicator built without a device reports
 * availability true and then false without any thread throwing.
 */
package com.zentetor.flironesdk.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.zentetor.flironesdk.SampleFrames;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbCommunicatorTest {

    /** What a communicator tells its delegate of its availability. */
    private final List<Boolean> availability = new ArrayList<>();
    /**
     * Ignores received data; only changes in availability are recorded.
     */
    private final UsbCommunicator.Delegate delegate = new UsbCommunicator.Delegate() {
        public void onDataReceived(byte[] data, UsbCommunicator.ProtocolType protocol) { }

        public void onDataReceived(ByteBuffer data, int length, UsbCommunicator.ProtocolType protocol) { }

        public void onCommunicationAvailabilityChange(boolean available) { availability.add(available); }
    };

    @Test
    public void deviceIsValidAcceptsOnlyTheCameraWithAllItsEndpoints() {
        assertTrue(UsbCommunicator.deviceIsValid(UsbCameraStandIn.device()));
        // Rejected: a foreign vendor id, and the camera's ids with endpoint 0 where the camera has
        // 5.
        assertFalse(UsbCommunicator.deviceIsValid(UsbCameraStandIn.device(0x1234, UsbCameraStandIn.PRODUCT_ID,
                new int[]{1, 3, 5}, new int[]{2, 4, 0})));
        assertFalse(UsbCommunicator.deviceIsValid(UsbCameraStandIn.device(UsbCameraStandIn.VENDOR_ID, UsbCameraStandIn.PRODUCT_ID,
                new int[]{1, 3, 0}, new int[]{2, 4, 0})));
    }

    @Test
    public void closeReleasesAPausedConnectionAndASimulatedOneHasNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty frame zip, so no frame is ever sent.
        UsbCameraStandIn camera = UsbCameraStandIn.plug(context, true, "C1", 50, SampleFrames.zip(),
                SampleFrames.cameraFiles("calibration", "map"));
        UsbDeviceConnection connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(camera.device);
        UsbCommunicator communicator = new UsbCommunicator(camera.device, connection, delegate);
        // After connect, pause and close, a write on endpoint index 1 of interface 0 must fail
        // with -1, which shows that the connection itself was closed.
        communicator.connect();
        communicator.pause();
        communicator.close();
        UsbEndpoint configWrite = camera.device.getInterface(0).getEndpoint(1);
        assertEquals(-1, connection.bulkTransfer(configWrite, "status\n".getBytes(), 7, 100));

        availability.clear();
        UsbCommunicator simulated = new UsbCommunicator(delegate);
        // Exceptions thrown on other threads during connect and close land in `uncaught`, and the
        // old handler is restored in finally so later tests are not affected.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> uncaught = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            simulated.connect();
            simulated.close();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertTrue(uncaught.toString(), uncaught.isEmpty());
        // Exactly one report each: available on connect, then unavailable on close.
        assertEquals(List.of(true, false), availability);
    }
}
