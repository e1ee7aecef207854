/*
 * Part of the USB camera stand-in: a UsbRequest that only registers itself with its connection;
 * ShadowCameraUsbDeviceConnection.requestWait fills it.
 */
package com.zentetor.flironesdk.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(UsbRequest.class)
public class ShadowCameraUsbRequest {

    @RealObject
    private UsbRequest request;
    private ShadowCameraUsbDeviceConnection connection;
    UsbEndpoint endpoint;
    ByteBuffer buffer;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = Shadow.extract(connection);
        this.endpoint = endpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        // The length argument is ignored here, unlike Android, where it caps the transfer.
        this.buffer = buffer;
        connection.queue(request);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        return queue(buffer, buffer.remaining());
    }

    @Implementation
    protected boolean cancel() {
        return connection != null && connection.cancel(request);
    }

    /**
     * Does nothing, unlike Android, which frees the request's native resources.
     */
    @Implementation
    protected void close() {
    }
}
