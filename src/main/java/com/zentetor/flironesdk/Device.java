/*
 * Finds one FLIR ONE camera and keeps it as the single active Device that the rest of the SDK
 * reaches through static state. startDiscovery must be called first: it stores the Context and
 * Delegate, starts an optional background licence check, and then opens the built-in module if the
 * phone has one. Otherwise it registers a USB receiver whose attach, permission and detach events
 * all lead back to connectToArbitraryDevice. The static fields cachedDevice, cachedDelegate,
 * cachedContext and registeredReceiver are shared by every path, and at most one Device may exist
 * at a time. stopDiscovery undoes the receiver registration and closes the device.
 */
package com.zentetor.flironesdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

/**
 * The Device class provides an interface to the FLIR ONE SDK. It facilitates
 * device detection, connection, and frame stream retrieval.
 */
public abstract class Device implements Closeable {

    /**
     * Listed below are Delegate methods for Device events such as
     * connection/disconnection, and auto-calibration state changes.
     */
    public interface Delegate {

        /**
         * Called when auto-calibration state changes
         *
         * @param tuningState An enumeration of the current TuningState of the
         * camera
         */
        void onTuningStateChanged(TuningState tuningState);

        /**
         * Called when Auto Calibration is either turned on or off on the device
         *
         * @param enabled boolean flag indicating whether or not auto-tuning is
         * enabled
         */
        void onAutomaticTuningChanged(boolean enabled);

        /**
         * Called when a Device is successfully connected
         *
         * @param connectedDevice The newly connected Device
         */
        void onDeviceConnected(Device connectedDevice);

        /**
         * Called when the active Device is disconnected
         *
         * @param disconnectedDevice The newly disconnected Device
         */
        void onDeviceDisconnected(Device disconnectedDevice);
    }

    /**
     * Battery callbacks for a Device, delivered only after a client registers through
     * setPowerUpdateDelegate on that instance.
     */
    public interface PowerUpdateDelegate {

        /**
         * Called when the battery charge percentage is retrieved.
         *
         * @param percentage The battery charge percentage
         */
        void onBatteryPercentageReceived(byte percentage);

        /**
         * Called when the battery charging state is retrieved.
         *
         * @param chargingState The current charging state of the battery
         */
        void onBatteryChargingStateReceived(BatteryChargingState chargingState);
    }

    /**
     * Active devices return streams of Frames passed to the client in a
     * callback. Clients must implement the StreamDelegate interface to
     * receive frames.
     */
    public interface StreamDelegate {

        /**
         * Receives frames from the moment a delegate is passed to startFrameStream until
         * stopFrameStream is called.
         */
        void onFrameReceived(Frame frame);
    }

    /**
     * An enumeration of possible TuningStates for use with Delegate
     * onTuningStateChanged() calls.
     */
    public enum TuningState {

        TuningRequired,
        InProgress,
        Tuned,
        TuningSuggested,
        ApproximatelyTuned,
        Unknown
    }

    /**
     * Enumeration of Charging States
     */
    public enum BatteryChargingState {

        /**
         * Each constant carries the raw code the battery reports, and get maps a code back to its
         * constant through the lookup table below.
         */
        NO_CHARGING(0x01),
        MANAGED_CHARGING(0x02),
        FAULT(0x04),
        FAULT_HEAT(0x05),
        FAULT_BAD_CHARGER(0x06),
        CHARGING_SMART_PHONE_FAULT_HEAT(0x07),
        MANAGED_CHARGING_ONLY(0x08),
        CHARGING_SMART_PHONE_ONLY(0x09),
        //BAD an entry for when the battery reports a bad value.
        BAD(0xFF); // All others
        

        /**
         * Keyed by the raw code rather than the ordinal, because the codes skip values such as
         * 0x03. The initial capacity of 10 holds all nine constants without resizing.
         */
        private static final SparseArray<BatteryChargingState> lookup = new SparseArray<BatteryChargingState>(10);

        //Populate the lookup table on loading time
        static {
            // Enum constants are built before this block runs, so every getValue() is already set
            // when the table is filled.
            for (BatteryChargingState s : EnumSet.allOf(BatteryChargingState.class)) {
                lookup.put(s.getValue(), s);
            }
        }

        /**
         * This returns the correct enum corresponding to the given integer
         * value.
         *
         * @param value the int value of the battery charging state
         * @return battery charging state enum corresponding to given int value
         */
        public static BatteryChargingState get(int value) {
            // Unlisted codes fall back to BAD with a warning, so callers never get null. For
            // example, get(0x03) finds nothing and returns BAD, while get(0xFF) finds BAD
            // directly.
            BatteryChargingState got = lookup.get(value);
            if (got == null) {
                Log.w(LOG_TAG, "Error: unknown battery charging state reported.");
                got = BatteryChargingState.BAD;
            }
            return got;
        }

        private final int value;

        private BatteryChargingState(int value) {
            this.value = value;
        }

        /**
         * Returns the value corresponding to the given Enum battery charging
         * state.
         * @return an int that corresponds to the Battery Charging State.
         */
        int getValue() {
            return this.value;
        }
    }

    /** This should not be instantiated by client code. */
    protected Device() throws Exception {
        // Enforces a single live Device. A subclass instance registers itself in cachedDevice as
        // soon as this constructor finishes, before the subclass constructor body runs. A second
        // construction, or any construction after the app has been flagged, throws instead.
        if (cachedDevice != null) {
            throw new Exception("Attempted to connect a Device when another was already connected!");
        } else if (appIsBlacklisted) {
            throw new Exception("App is blacklisted");
        } else {
            cachedDevice = this;
        }
    }

    /**
     * Called by the discovery code right after a subclass is constructed, so construction alone
     * does not start the hardware.
     */
    abstract void open();

    @Override
    public abstract void close();

    /**
     * Query to check if the FLIR ONE Device being used is external to the smart phone or tablet.
     *
     * @return True if the Device is external, otherwise False if it is an embedded Device.
     */
    public static boolean isExternal() {
        // This base class always answers false, whatever kind of Device is in use.
        return false;
    }

    /**
     * Start the frame stream for a given StreamDelegate that will be called to retrieve frames from
     * the FLIR ONE.
     */
    public abstract void startFrameStream(StreamDelegate streamDelegate);

    /**
     * Stop the frame stream.
     */
    public abstract void stopFrameStream();

    /**
     * Set the PowerUpdateDelegate to receive callbacks with power updates from a Device instance.
     */
    public abstract void setPowerUpdateDelegate(final PowerUpdateDelegate powerUpdateDelegate);

    /**
     * This method forces a calibration of the camera performed by the device firmware.
     */
    public abstract void performTuning();

    /**
     * This method changes the way the image sensor is calibrated. When set to true, the device
     * firmware performs calibration automatically as necessary. When set to false, no calibration
     * is performed automatically. Calibration can be forced via the performTuning method.
     */
    public abstract void setAutomaticTuning(boolean automaticTuning);

    /**
     * This method returns true if the FLIR ONE Device being used has built-in battery support
     * and returns false if it does not have built-in battery support.
     */
    public abstract boolean hasBattery();

    /**
     * Utility function for querying whether the device has support for a "torch" mode feature
     */
    public boolean hasTorch() {
        return false;
    }

    /**
     * Utility function for enabling and disabling a "torch" mode, which enables a light bright
     * enough to be used for taking usable photos in some lighting conditions. Support may be
     * queried via calls to hasTorch()
     */
    public void setTorchMode(final boolean enable) {
    }

    /**
     * Allows clients to query the upper spec bound on the accuracy of measurements
     * provided by the underlying Device.
     *
     * @return value in degrees Kelvin.
     */
    public float getUpperAccuracyBound() {
        // 393.15 K is 120 °C.
        return 393.15f;
    }

    /**
     * Allows clients to query the lower spec bound on the accuracy of measurements
     * provided by the underlying Device.
     *
     * @return value in degrees Kelvin.
     */
    public float getLowerAccuracyBound() {
        // 273.15 K is 0 °C, so the default accuracy span covers 0 to 120 °C.
        return 273.15f;
    }

    /**
     * Fixed thermal frame size of 120 wide by 160 high, which subclasses may override.
     */
    int getThermalFrameWidth() {
        return 120;
    }

    int getThermalFrameHeight() {
        return 160;
    }

    /**
     * Returns the name of the specific model of the device that is being used.
     */
    public abstract String getModelName();

    /**
     * Returns the device's serial number.
     */
    public abstract String getSerialNumber();

    // Device instance will be assigned during Device instantiation
    protected static Device cachedDevice;
    /**
     * Delegate handed to every Device that discovery constructs. It is set by startDiscovery.
     */
    protected static Delegate cachedDelegate;
    /**
     * Set by startDiscovery and later used by stopDiscovery and setBlacklisted, which therefore
     * depend on discovery having been started at least once.
     */
    protected static Context cachedContext;
    protected UsbDevice usbDevice;
    protected Delegate delegate;

    private static boolean unresolvedPermission = false;
    /**
     * Doubles as the "discovery is active" flag: connectToArbitraryDevice does nothing while it is
     * false.
     */
    private static boolean registeredReceiver = false;
    static final String LOG_TAG = Device.class.getSimpleName();
    /**
     * Action of the broadcast that the permission PendingIntent sends back to mUsbReceiver once
     * the user answers the system dialog.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_USB_DISCONNECT = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    private static final String ACTION_USB_CONNECT = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    /**
     * Once true, it stays true for the life of the process and makes every later Device
     * constructor throw.
     */
    private static boolean appIsBlacklisted;

    // Load the native bridge library
    static {
        // Runs when Device is first initialized, so any use of the class fails if the native
        // library cannot be loaded.
        System.loadLibrary("systemimage");
    }

    protected native void initNativeBridge(Delegate delegate);

    /**
     * Returns a Set of Device Classes supported on the current Android platform.
     * Some Devices are supported on devices with specific hardware configurations.
     * Check running devices against the collection returned by this method.
     */
    public static final Set<Class<? extends Device>> getSupportedDeviceClasses(final Context context) {
        // SimulatedDevice is always listed. The built-in module and USB support are exclusive: a
        // phone with an embedded device never gets FlirUsbDevice, even if it has USB host support.
        final Set<Class<? extends Device>> supportedDevices = new HashSet<Class<? extends Device>>();

        supportedDevices.add(SimulatedDevice.class);
        if (EmbeddedDevice.deviceExists()) {
            supportedDevices.add(EmbeddedDevice.class);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            supportedDevices.add(FlirUsbDevice.class);
        }
        return supportedDevices;
    }

    // USB Broadcast Receiver
    // This handler manages permission results and device attach/detach USB events.
    // On attach or granted permission, we try to connect to any valid device, requesting permission if necessary
    // On detach of the connected device, we close it and look for another one

    private static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // All three actions funnel into connectToArbitraryDevice, which itself refuses to act
        // while a device is cached or discovery is stopped.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (ACTION_USB_CONNECT.equals(action)) {
                Log.i(LOG_TAG, "Received USB Device connect event " + usbDeviceString(usbDevice));
                try {
                    // Only this branch catches SecurityException from the permission request. The
                    // permission-granted branch lets it propagate.
                    connectToArbitraryDevice(context);
                } catch (SecurityException e) {
                    Log.e(LOG_TAG, "Error requesting permission for USB device!");
                    e.printStackTrace();
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // Defaults to false, so a broadcast without the extra is treated as a denial.
                boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                if (permissionGranted) {
                    Log.i(LOG_TAG, "Permission granted for USB device " + usbDeviceString(usbDevice));
                    connectToArbitraryDevice(context);
                } else {
                    Log.w(LOG_TAG, "Permission denied for USB device " + usbDeviceString(usbDevice));
                }
            } else if (ACTION_USB_DISCONNECT.equals(action)) {
                // Ignores detach events for devices other than the cached one, so unplugging an
                // unrelated USB device keeps the camera open.
                if (cachedDevice != null && usbDevice.equals(cachedDevice.usbDevice)) {
                    Log.i(LOG_TAG, "Received USB Device disconnect event for currently connected FLIR ONE device, shutting it down");
                    cachedDevice.close();
                    // The reconnect attempt only proceeds if close() has left cachedDevice null,
                    // because connectToArbitraryDevice returns early while a device is cached.
                    connectToArbitraryDevice(context);
                } else {
                    Log.i(LOG_TAG, "Received irrelevant USB device disconnect event. Event device = " + usbDeviceString(usbDevice) + ", Cached device = " + usbDeviceString(cachedDevice == null ? null : cachedDevice.usbDevice));
                }
            }
        }
    };

    // Utility method for converting a UsbDevice instance into a string representation
    private static String usbDeviceString(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return "(null)";
        }

        // Uses lowercase hex without zero padding. For example, a product id of 4660 prints as
        // "0x1234".
        return "(ProductID = 0x" + Integer.toHexString(usbDevice.getProductId()) + ", VendorID = 0x" + Integer.toHexString(usbDevice.getVendorId()) + ")";
    }

    // Connect to a USB device with a specific instance of UsbDevice to connect to
    // Called from connectToArbitraryDevice
    private static void connectToSpecificUSBDevice(Context context, UsbDevice usbDevice) throws Exception {
        Log.i(LOG_TAG, "Attempting to connect to USB device " + usbDeviceString(usbDevice));
        // Checked before any USB work, so an already open device is never replaced.
        if (cachedDevice != null) {
            throw new Exception("Another device is already connected");
        }

        // If we managed to attach a device with an invalid UsbDevice... weird. This shouldn't happen.
        if (usbDevice == null) {
            throw new Exception("Attempted to connect to a null device");
        }

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Maybe we don't have a top-level system manager instance?
        if (manager == null) {
            throw new Exception("Unable to acquire UsbManager instance");
        }

        // openDevice yields null when the device cannot be opened, which is turned into an
        // exception that the caller logs.
        UsbDeviceConnection usbConnection = manager.openDevice(usbDevice);
        if (usbConnection == null) {
            throw new Exception("Unable to open a UsbDeviceConnection");
        }

        // The Device constructor has already stored this object in cachedDevice, so this
        // assignment refers to the same instance.
        cachedDevice = new FlirUsbDevice(usbDevice, usbConnection, cachedDelegate);

        cachedDevice.open();
    }

    // Connect to any attached (presumably FLIR ONE) USB device, requesting permission if necessary
    // Called from ACTION_USB_CONNECT handler,
    // ACTION_USB_PERMISSION handler, ACTION_USB_DISCONNECT handler, and startDiscovery
    protected static void connectToArbitraryDevice(Context context) {
        Log.i(LOG_TAG, "Attempting to connect to any valid USB device");

        // With a device active, attach and permission events are ignored.
        if (cachedDevice != null) {
            Log.i(LOG_TAG, "Connection already active, doing nothing!");
            return;
        }

        // Don't try to connect to devices if the discovery process hasn't been started
        if (!registeredReceiver) {
            Log.i(LOG_TAG, "Discovery not active, doing nothing!");
            return;
        }

        boolean connectionSucceeded = false;
        UsbDevice validDeviceWithoutPermission = null;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Every valid device that already has permission is tried. After the first success, later
        // ones hit the "already connected" check in connectToSpecificUSBDevice, which is logged
        // and swallowed, and connectionSucceeded stays true.
        for (Map.Entry<String, UsbDevice> usbDeviceEntry : manager.getDeviceList().entrySet()) {

            UsbDevice device = usbDeviceEntry.getValue();

            // UsbCommunicator decides which attached devices count as cameras. All others are
            // skipped without asking for permission.
            if (!UsbCommunicator.deviceIsValid(device)) {
                continue;
            }

            if (manager.hasPermission(device)) {

                try {
                    connectToSpecificUSBDevice(context, device);
                    connectionSucceeded = true;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unable to connect to USB device: " + e.getMessage());
                }
            } else {
                // Only the first valid device lacking permission is remembered, so at most one
                // permission dialog appears per scan.
                if (validDeviceWithoutPermission == null) {
                    validDeviceWithoutPermission = device;
                }
            }
        }

        // If we didn't connect but SOME device doesn't have permission, request permission for it
        if (!connectionSucceeded && validDeviceWithoutPermission != null) {
            Log.i(LOG_TAG, "Requesting permission for valid USB device " + usbDeviceString(validDeviceWithoutPermission));

            Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION);
            // Restricting the intent to this app's package keeps the result broadcast inside the
            // app that registered mUsbReceiver.
            usbPermissionIntent.setPackage(context.getPackageName());
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                    usbPermissionIntent, 0);
            manager.requestPermission(validDeviceWithoutPermission, permissionIntent);
        }
    }

    protected static void updateCameraFiles(byte[] fileBytes) {
        Log.d("DCF", "Device updateCameraFiles called");
        // Wraps the bytes as a ZIP stream for FrameProcessor to read. The streams are not closed
        // here.
        ByteArrayInputStream bis = new ByteArrayInputStream(fileBytes);
        ZipInputStream zis = new ZipInputStream(bis);
        FrameProcessor.updateCameraFiles(zis);
    }

    // Start the process of searching for and connecting to (a) Device(s)
    public synchronized static void startDiscovery(final Context context, final Delegate delegate) throws IllegalStateException {
        // The context is stored before the licence check because setBlacklisted reads
        // cachedContext.
        cachedContext = context;
        if (BuildConfig.blacklistEnabled) {
            // A marker file in the app's private files directory records an earlier positive
            // check, so later launches skip the network request.
            File blacklistFile = new File(cachedContext.getFilesDir().getAbsolutePath() + File.separator + BuildConfig.blacklistFileName);
            if (blacklistFile.exists()) {
                setBlacklisted();
                // Returns before any receiver is registered, so a flagged app never starts
                // discovery.
                return;
            } else {
                String packName = cachedContext.getApplicationInfo().packageName;
                // The check runs asynchronously while discovery continues below. A positive result
                // arrives later in onPostExecute, which closes whatever device has been opened by
                // then.
                new CheckBlacklistTask().execute(packName);
            }
        }

        // On a phone with the built-in module, discovery runs while its device is open.
        if (registeredReceiver || cachedDevice instanceof EmbeddedDevice) {
            throw new IllegalStateException("Device discovery already started");
        }

        Log.i(LOG_TAG, "Starting USB device discovery");
        cachedDelegate = delegate;

        String model = Build.MODEL;
        Log.d("model", model);

        boolean success = true;
        try {
            // Constructing EmbeddedDevice is the probe for built-in hardware. Any exception sends
            // discovery down the USB path.
            cachedDevice = new EmbeddedDevice(cachedDelegate);
        } catch (Exception e) {
            success = false;
            // The Device constructor may already have stored the half-built instance before the
            // subclass constructor threw, so it is cleared here.
            cachedDevice = null;
        }

        if (success) {
            cachedDevice.open();
        } else {

            if (registeredReceiver) {
                throw new IllegalStateException("Device discovery already started");
            }
            Log.i(LOG_TAG, "Starting USB device discovery");
            // The same receiver is registered once per action, and the single unregisterReceiver
            // call in stopDiscovery removes all three registrations.
            cachedContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_DISCONNECT));
            cachedContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            cachedContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_CONNECT));
            registeredReceiver = true;
            // Picks up cameras that were attached before discovery started, since no attach
            // broadcast will arrive for them.
            connectToArbitraryDevice(context);
        }
    }

    // Stop the process of searching for and connecting to Devices
    public synchronized static void stopDiscovery() {

        Log.i(LOG_TAG, "Stopping USB device discovery");

        if (registeredReceiver) {
            // The flag is cleared first, so connectToArbitraryDevice stops reacting even if
            // unregistering throws.
            registeredReceiver = false;
            try {
                cachedContext.unregisterReceiver(mUsbReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Broadcast Receiver was not previously registered. This likely won't cause any problems");
                e.printStackTrace();
            }
        }

        // Shut down any connected Device
        if (cachedDevice != null) {
            cachedDevice.close();
            // The cache is cleared here so that a new startDiscovery or connection can construct
            // another Device.
            cachedDevice = null;
        }
    }

    /**
     * Downloads the list at BuildConfig.blacklistURL on a background thread and reports whether
     * this app's package name appears in it.
     */
    private static class CheckBlacklistTask extends AsyncTask<String, Void, Boolean> {

        private String packageName;

        @Override
        protected Boolean doInBackground(String... urls) {
            packageName = urls[0];

            InputStream is = null;
            // Character count read per chunk and the initial capacity of the accumulated text.
            int len = 500;

            try {
                try {
                    URL url = new URL(BuildConfig.blacklistURL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The connection waits at most 15 s to connect and 10 s between reads, and a
                    // timeout surfaces as an IOException.
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);

                    conn.connect();

                    int response = conn.getResponseCode();
                    // Follows a single 301 or 302 by hand, forwarding any cookie. The new
                    // connection is opened implicitly by getInputStream.
                    if (response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_MOVED_TEMP) {
                        String newUrl = conn.getHeaderField("Location");
                        String cookies = conn.getHeaderField("Set-Cookie");

                        conn = (HttpURLConnection) new URL(newUrl).openConnection();
                        conn.setRequestProperty("Cookie", cookies);
                    }

                    is = conn.getInputStream();

                    // Convert the InputStream into a string
                    Reader reader = new InputStreamReader(is, "UTF-8");
                    char[] buffer = new char[len];
                    StringBuilder content = new StringBuilder(len);
                    int read;
                    while ((read = reader.read(buffer)) > 0) {
                        content.append(buffer, 0, read);
                        buffer = new char[len];
                    }
                    // This is a plain substring test over the whole body, so any occurrence of the
                    // package name counts as a match.
                    return content.toString().contains(packageName);
                } finally {
                    // The inner finally closes the stream whether the read returns normally or
                    // throws. Its own IOException falls through to the outer catch.
                    if (is != null) {
                        is.close();
                    }
                }
            } catch (IOException e) {
                // We weren't able to download the blacklist file, that's okay we'll check it next time
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isBlacklisted) {
            // Runs on the main thread, which setBlacklisted needs because it shows Toasts.
            if (isBlacklisted) {
                setBlacklisted();
            }
        }
    }

    private static void setBlacklisted() {
        // Set first, so any Device construction from this point on throws.
        appIsBlacklisted = true;
        PackageManager pm = cachedContext.getPackageManager();
        CharSequence appName = cachedContext.getApplicationInfo().loadLabel(pm);
        String message = appName + " has been flagged for a potential violation of SDK licensing terms.";
        Toast t = Toast.makeText(cachedContext, message, Toast.LENGTH_LONG);
        Toast t2 = Toast.makeText(cachedContext, "Please contact the app developer.", Toast.LENGTH_LONG);
        t2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        t.show();
        t2.show();
        // Shuts down a device that opened before the background check finished.
        if (cachedDevice != null) {
            cachedDevice.close();
            cachedDevice = null;
        }
        Log.e("FLIRSDK", message);
        File blacklistFile = new File(cachedContext.getFilesDir().getAbsolutePath() + File.separator + BuildConfig.blacklistFileName);
        try {
            // Creates the marker file that startDiscovery checks on later launches. If creation
            // fails, the check simply repeats next time.
            blacklistFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
