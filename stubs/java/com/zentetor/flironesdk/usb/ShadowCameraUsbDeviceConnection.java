/*
 * Part of the USB camera stand-in: a connection to a plugged UsbCameraStandIn. Robolectric's own
 * shadow serves one endpoint; the camera has five.
 */
package com.zentetor.flironesdk.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowCameraUsbDeviceConnection {

    private static final int SET_INTERFACE = 0x0B;
    private static final int FRAME_INTERFACE = 2, FILEIO_INTERFACE = 1;
    private static final int CONFIG_IN = 1, FILEIO_IN = 3, FRAME_IN = 5, CONFIG_OUT = 2;

    @RealObject
    private UsbDeviceConnection realConnection;
    /** What the camera has to send, by IN endpoint number; the requests queued for them. */
    private final Map<Integer, ArrayDeque<byte[]>> outgoing = new HashMap<>();
    private final Map<Integer, UsbRequest> queued = new HashMap<>();
    private boolean cancelled;
    private Thread frameThread;
    private final StringBuilder configLine = new StringBuilder();
    private volatile boolean closed;

    private UsbCameraStandIn camera() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return UsbCameraStandIn.cameras.get(device.getDeviceName());
    }

    /** As on a phone, a closed connection, or one to a camera since unplugged, fails transfers. */
    private boolean gone() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        return closed || !manager.getDeviceList().containsKey(device.getDeviceName());
    }

    private synchronized void send(int endpoint, byte[] data) {
        outgoing.computeIfAbsent(endpoint, e -> new ArrayDeque<>()).add(data);
        notifyAll();
    }

    synchronized void queue(UsbRequest request) {
        ShadowCameraUsbRequest r = Shadow.extract(request);
        queued.put(r.endpoint.getEndpointNumber(), request);
        notifyAll();
    }

    synchronized boolean cancel(UsbRequest request) {
        ShadowCameraUsbRequest r = Shadow.extract(request);
        cancelled = true;
        notifyAll();
        return queued.remove(r.endpoint.getEndpointNumber()) != null;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Always succeeds here, whatever the interface or force flag; on Android the claim can
        // fail and return false.
        return true;
    }

    /** Blocks until the camera has data for a queued request and fills it; null once cancelled. */
    @Implementation
    protected synchronized UsbRequest requestWait() throws InterruptedException {
        while (true) {
            if (cancelled) {
                cancelled = false;
                return null;
            }
            for (Map.Entry<Integer, UsbRequest> e : queued.entrySet()) {
                ArrayDeque<byte[]> data = outgoing.get(e.getKey());
                if (data != null && !data.isEmpty()) {
                    UsbRequest request = queued.remove(e.getKey());
                    ShadowCameraUsbRequest r = Shadow.extract(request);
                    r.buffer.put(data.poll());
                    return request;
                }
            }
            wait();
        }
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Only SET_INTERFACE is answered here and the timeout is ignored; every other control
        // request fails with -1, where Android would send it to the device.
        if (request != SET_INTERFACE || gone()) return -1;
        if (index == FRAME_INTERFACE) {
            stopFrames();
            if (value == 1) startFrames();
        } else if (index == FILEIO_INTERFACE && value == 1) {
            send(FILEIO_IN, camera().cameraFiles);
        }
        return 0;
    }

    /** Endpoint 2 takes configuration lines; each is answered on endpoint 1. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (gone()) return -1;
        // Transfers on any endpoint but 2 report the full length without moving data, so an IN
        // transfer leaves the buffer unfilled, unlike Android, which reads from the device; the
        // timeout is never used.
        if (endpoint.getEndpointNumber() != CONFIG_OUT) return length;
        synchronized (configLine) {
            for (char c : new String(buffer, offset, length, StandardCharsets.US_ASCII).toCharArray()) {
                if (c != '\n') {
                    configLine.append(c);
                    continue;
                }
                String answer = camera().answer(configLine.toString());
                configLine.setLength(0);
                if (answer != null) send(CONFIG_IN, answer.getBytes(StandardCharsets.US_ASCII));
            }
        }
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /** One frame on endpoint 5 about ten times a second, round and round. */
    private synchronized void startFrames() {
        UsbCameraStandIn camera = camera();
        frameThread = new Thread(() -> {
            try {
                for (int next = 0; !camera.frames.isEmpty(); next++) {
                    synchronized (this) {
                        ArrayDeque<byte[]> waiting = outgoing.get(FRAME_IN);
                        if (waiting == null || waiting.size() < 2) {
                            send(FRAME_IN, camera.frames.get(next % camera.frames.size()));
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException stopped) {
            }
        }, "UsbCameraStandIn frames");
        frameThread.start();
    }

    private void stopFrames() {
        Thread t;
        synchronized (this) {
            t = frameThread;
            frameThread = null;
            outgoing.remove(FRAME_IN);
        }
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        stopFrames();
    }
}
