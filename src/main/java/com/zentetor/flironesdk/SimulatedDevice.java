package com.zentetor.flironesdk;

import android.content.Context;
import android.util.Log;

import com.zentetor.flironesdk.usb.UsbCommunicator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Simulated FLIR One device that replays sample frames from a zip stream and simulates battery charging and discharging.
 */
public class SimulatedDevice extends FlirUsbDevice {

    private boolean chargeCableIsConnected = true;

    private static long BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS = 1 * 1000;     // 1 second
    private static long FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS = 10 * 1000;     // 10 seconds
    private static long FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS = 5 * 1000;         // 5 seconds

    private float storedBatteryChargePercentage;

    private ScheduledThreadPoolExecutor periodicEventExecutor;

    // JNI calls
    private native void startSimulator();
    private native void stopSimulator();
    private native void addSimulatedFrame(byte[] thermalByteData, byte[] visualByteData);
    private native void clearSimulatedFrames();
    private native void setBatteryChargePercentage(float batteryPercentage);
    private native void setNativeChargeCableState(boolean chargeCableIsConnected);

    /**
     * Called once per interval on the timer thread. With these constants each tick adds 100 * 1000
     * / 5000 = 20 points while the cable is connected, or removes 100 * 1000 / 10000 = 10 points
     * otherwise, then clamps to 0..100.
     */
    private synchronized void batteryChargeTimerFired() {
        final float oldBatteryChargePercentage = storedBatteryChargePercentage;
        float newBatteryChargePercentage = oldBatteryChargePercentage;

        if (chargeCableIsConnected) {
            newBatteryChargePercentage += (100.0f * BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS) / FULL_BATTERY_CHARGE_TIME_IN_MILLISECONDS;
        }
        else {
            newBatteryChargePercentage -= (100.0f * BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS) / FULL_BATTERY_DISCHARGE_TIME_IN_MILLISECONDS;
        }

        if (newBatteryChargePercentage > 100.0f) {
            newBatteryChargePercentage = 100.0f;
        }
        else if (newBatteryChargePercentage < 0.0f) {
            newBatteryChargePercentage = 0.0f;
        }

        storedBatteryChargePercentage = newBatteryChargePercentage;

        // Below 1% the device closes itself. Unplugged from 100%, this happens on the tenth tick,
        // when the value reaches 0.
        if (newBatteryChargePercentage < 1.0f) {
            this.close();
        }
        else if ((int)newBatteryChargePercentage != (int)oldBatteryChargePercentage) {
            setBatteryChargePercentage(newBatteryChargePercentage);
        }
    }

    /**
     * Zip entries whose name contains "vis" are visual and all others are thermal. A frame is
     * added each time both kinds have been seen since the last frame. A second entry of the same
     * kind replaces the first, and a trailing unpaired entry is dropped.
     */
    public SimulatedDevice(Delegate delegate, Context applicationContext, InputStream sampleFramesFileZipStream, float initialBatteryPercentage) throws Exception {
        Log.i("Device", "Simulated device constructor");
        this.delegate = delegate;

        usbCommunicator = new UsbCommunicator(usbDelegate);
        initNativeBridge(delegate);
        setUsbCommunicator(usbCommunicator);


        // Closing zin in the finally block also closes the caller's stream.
        final ZipInputStream zin = new ZipInputStream(new BufferedInputStream(sampleFramesFileZipStream));

        try {
            ZipEntry ze;

            byte[] visData = null;
            byte[] thermalData = null;
            boolean filledVisData = false;
            boolean filledThermalData = false;

            // clear any set pairings
            clearSimulatedFrames();

            // iterate through the zip stream and add every (paired) entry
            while ((ze = zin.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int count;

                while ((count = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }

                String filename = ze.getName();

                if (filename.contains("vis")) {
                    visData = baos.toByteArray();
                    filledVisData = true;
                }
                else {
                    thermalData = baos.toByteArray();
                    filledThermalData = true;
                }

                // check to see if we have all of the data for a frame
                if (filledVisData && filledThermalData) {
                    addSimulatedFrame(thermalData, visData);

                    filledVisData = false;
                    filledThermalData = false;
                }
            }

        } finally {
            zin.close();
        }

        // Not clamped here; the first tick brings it into 0..100.
        storedBatteryChargePercentage = initialBatteryPercentage;

        setChargeCableState(chargeCableIsConnected);
        setBatteryChargePercentage(storedBatteryChargePercentage);

        // Frames and battery state are loaded before the simulator starts.
        startSimulator();

        // set up periodic timers
        periodicEventExecutor = new ScheduledThreadPoolExecutor(1);

        // Battery Charge Timer
        // The first tick comes one interval after start. The single-thread executor keeps ticks
        // from overlapping, and the synchronized methods keep a tick from interleaving with close
        // or a cable change.
        periodicEventExecutor.scheduleAtFixedRate(
                new Runnable() {
                    public void run() {
                        batteryChargeTimerFired();
                    }
                },
                BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS,
                BATTERY_TIMER_UPDATE_INTERVAL_IN_MILLISECONDS,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * May run on the timer thread from inside a tick. The lock is reentrant, and shutdownNow stops
     * later ticks while the current one finishes.
     */
    @Override
    public synchronized void close()
    {
        if (Device.cachedDevice == this) {
            // stop the battery charge timer so it doesn't try to call the delegate
            periodicEventExecutor.shutdownNow();

            // stop the simulation in native code
            stopSimulator();

            //do the original cleanup
            super.close();
        }
    }

    /**
     * Synchronized so the cable state cannot change partway through a battery tick.
     */
    public synchronized void setChargeCableState(boolean isConnected) {
        chargeCableIsConnected = isConnected;

        setNativeChargeCableState(isConnected);
    }
}
