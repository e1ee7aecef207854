package com.zentetor.flironesdk;

import static com.zentetor.flironesdk.SampleFrames.HEIGHT;
import static com.zentetor.flironesdk.SampleFrames.WIDTH;
import static com.zentetor.flironesdk.SampleFrames.cameraFiles;
import static com.zentetor.flironesdk.SampleFrames.thermal;
import static com.zentetor.flironesdk.SampleFrames.visual;
import static com.zentetor.flironesdk.SampleFrames.zip;
import static com.zentetor.flironesdk.Recorder.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;
import com.zentetor.flironesdk.usb.UsbCameraStandIn;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    /**
     * The marker file in the app's files directory, named by BuildConfig, which records that the
     * app was flagged.
     */
    private final File marker = new File(context.getFilesDir(), BuildConfig.blacklistFileName);
    /**
     * Saved so teardown can restore it after a test has pointed it at the local server.
     */
    private final String proxyPort = System.getProperty("http.proxyPort");

    @Before
    public void plugACamera() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbCameraStandIn.plug(context, true, "C1", 50,
                zip("a.thermal", thermal(25, 0, 0, 0), "a.vis", visual(WIDTH, HEIGHT, 0, 0, 0)), cameraFiles("c", "m"));
    }

    @After
    public void forget() {
        Device.stopDiscovery();
        ReflectionHelpers.setStaticField(Device.class, "appIsBlacklisted", false);
        marker.delete();
        System.setProperty("http.proxyPort", proxyPort);
    }

    private void assertDevicesRefused() throws Exception {
        assertTrue(ShadowToast.showedToast("Please contact the app developer."));
        try {
            // Any device construction must now throw with exactly this message.
            new SimulatedDevice(recorder, context, zip(), 50f);
            fail("a device for a flagged app");
        } catch (Exception e) {
            assertEquals("App is blacklisted", e.getMessage());
        }
    }

    @Test
    public void theMarkerBlocksDiscoveryAtOnce() throws Exception {
        assertTrue(marker.createNewFile());
        Device.startDiscovery(context, recorder);
        ShadowLooper.idleMainLooper();
        // The marker alone yields two toasts once the main looper has run, and no device event at
        // all.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(recorder.events.isEmpty());
        assertDevicesRefused();
    }

    @Test
    public void aListNamingTheAppClosesTheDeviceAndWritesTheMarker() throws Exception {
        // The list server, reached through the JVM's proxy setting on this machine.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body names the test app's package on the line after a header line.
            byte[] list = ("flagged apps:\n" + context.getPackageName() + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            Device.startDiscovery(context, recorder);
            recorder.await("connected FlirUsbDevice");
            // The device connects first; the two toasts come once the list has been read, then the
            // device disconnects and the marker is written.
            until(() -> ShadowToast.shownToastCount() == 2);
            recorder.await("disconnected FlirUsbDevice");
            assertTrue(marker.exists());
            assertDevicesRefused();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anUnreachableListLetsDiscoveryGoOn() throws Exception {
        Device.startDiscovery(context, recorder);
        recorder.await("connected FlirUsbDevice");
        // Gives the failed fetch time to finish, then runs the main looper so that any toast would
        // have been shown.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(marker.exists());
        // Nothing beyond the connected event, which await has already consumed.
        assertTrue(recorder.events.isEmpty());
    }
}
