/*
 * Stand-in for the phone's USB permission dialog, which Robolectric's UsbManager lacks: the user
 * grants, and the permission broadcast goes out. Part of the USB camera stand-in.
 */
package com.zentetor.flironesdk.usb;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowCameraUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        // Always grants, without asking, unlike Android, where a dialog lets the user refuse and
        // the answer comes later.
        grantPermission(device);
        Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void unplugCameras() {
        UsbCameraStandIn.cameras.clear();
    }
}
