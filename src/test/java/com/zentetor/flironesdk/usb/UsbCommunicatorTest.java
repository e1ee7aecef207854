package com.zentetor.flironesdk.usb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbCommunicatorTest {

    @Test
    public void deviceIsValidAcceptsOnlyTheCameraWithAllItsEndpoints() {
        assertTrue(UsbCommunicator.deviceIsValid(UsbCameraStandIn.device()));
        assertFalse(UsbCommunicator.deviceIsValid(UsbCameraStandIn.device(0x1234, UsbCameraStandIn.PRODUCT_ID,
                new int[]{1, 3, 5}, new int[]{2, 4, 0})));
        assertFalse(UsbCommunicator.deviceIsValid(UsbCameraStandIn.device(UsbCameraStandIn.VENDOR_ID, UsbCameraStandIn.PRODUCT_ID,
                new int[]{1, 3, 0}, new int[]{2, 4, 0})));
    }
}
