/*
 * Connects an on-board thermal unit that is reached through native libraries with the phone's back
 * camera, so that native code receives thermal and visible frames together. The constructor loads
 * the native libraries, runs native setup, unpacks the calibration archive and builds the camera
 * wrapper. startFrameStream starts the camera and then the native stream on a background thread,
 * and stopFrameStream undoes both under the same lock. The inner camera module turns camera2
 * frames into Y, U and V plane buffers with wall-clock timestamps. It passes them through a
 * delegate to nativeReceivedVisualFrame.
 */
package com.zentetor.flironesdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.zip.ZipInputStream;

/** Device class for on-board processing. See {@link Device} for details. */
public class EmbeddedDevice extends Device
{
    final static String LOG_TAG = EmbeddedDevice.class.getSimpleName();
    /**
     * This is the frame rate the fps-range search in initCam tries to match.
     */
    static final int PREVIEW_TARGET_FPS = 30;

    /**
     * Creates a new EmbeddedDevice instance.
     *
     * @param deviceDelegate The {@link com.zentetor.flironesdk.Device.Delegate Delegate} to notify when device is ready for streaming.
     * @throws Exception Throws an exception if device does not exist or initialization fails.
     */
    public EmbeddedDevice(@NonNull Delegate deviceDelegate) throws Exception {
        // The no-argument constructor runs first and does all native and camera setup, so the
        // delegate is set only once setup has succeeded.
        this();
        delegate = deviceDelegate;
    }

    /**
     * Checks if the device exists on the platform.
     *
     * @return Returns true if the device exists.
     */
    static boolean deviceExists() {
        // The two support libraries are optional; if they fail to load, the error is ignored and
        // the result depends only on the wrapper library below.
        try {
            System.loadLibrary("c++_custom");
            System.loadLibrary("backtrace_custom");
        } catch (UnsatisfiedLinkError e) {}

        // Loading this library is both the existence test and what binds this class's native
        // methods, so the constructor calls this before any native call.
        try {
            System.loadLibrary("mbwrapper");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.i(LOG_TAG, "Embedded Device does not exist.");
        }

        return false;
    }

    /**
     * The plane buffers belong to an Image that the listener may close right after this call
     * returns, so native code cannot keep them past the call.
     */
    native void nativeReceivedVisualFrame(int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStride, long timestamp);

    /** Forwards visible camera frames to the native layer */
    private VisibleCameraDelegate visibleCameraDelegate = new VisibleCameraDelegate() {
        public void receivedVisualFrameWithTimestamp(int width, int height, @NonNull ByteBuffer y, @NonNull ByteBuffer u, @NonNull ByteBuffer v, int rowStride, long timestamp) {
            nativeReceivedVisualFrame(width, height, y, u, v, rowStride, timestamp);
        }
    };

    /** Receiver of visible camera frames */
    interface VisibleCameraDelegate {
        void receivedVisualFrameWithTimestamp(int width, int height, @NonNull ByteBuffer y, @NonNull ByteBuffer u, @NonNull ByteBuffer v, int rowStride, long timestamp);
    }

    /**
     * The flag is static and volatile: the lock-holding worker thread reads it, and
     * stopFrameStream clears it to cancel work not yet done.
     */
    private static volatile boolean frameStreamPending = false;
    @Override
    synchronized public void startFrameStream(@NonNull final StreamDelegate delegate) {
        Log.d("SFS", "startFrameStream called, frameStreamPending = " + frameStreamPending);
        // A second call made while a start is still pending does nothing, so only one worker
        // thread is ever pending at a time.
        if (!frameStreamPending) {
            frameStreamPending = true;

            // This thread needs the monitor this method already holds, so its body can run only
            // after startFrameStream returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again before each step, under the lock that
                    // stopFrameStream holds, so a stopFrameStream call in the meantime skips
                    // whatever steps remain.
                    synchronized (EmbeddedDevice.this) {
                        if (frameStreamPending) {
                            visibleCameraModule.startStreaming();
                        }
                        if (frameStreamPending) {
                            startFrameStreamNative(delegate);
                        }
                        frameStreamPending = false;
                    }
                }
            }).start();
        }
    }

    private synchronized native void startFrameStreamNative(StreamDelegate delegate);

    @Override
    synchronized public void stopFrameStream() {
        // Clearing the flag first makes a pending start thread skip its remaining steps once it
        // gets the lock.
        frameStreamPending = false;
        visibleCameraModule.stopStreaming();
        visibleCameraModule.close();
        stopFrameStreamNative();
    }

    private synchronized native void stopFrameStreamNative();

    @SuppressLint("MissingPermission")
    protected EmbeddedDevice() throws Exception {
        // The check loads the native libraries; without them, every native call below would fail.
        if( !deviceExists() ) {
            throw new RuntimeException(getClass().getName() + " not supported on this platform");
        }

        initNative();

        // The null delegate is replaced later by the public constructor's own field assignment.
        initNativeBridge(null);

        // Copy the calibration files to the external files dir.
        String zipDestination = cachedContext.getExternalFilesDir(null).getAbsolutePath()
                + File.separator + "cf.zip";
        // Native code writes the archive to this path; the path is under the app's external files
        // directory and is named cf.zip.
        copyCalibrationZip(zipDestination);

        // Unzip / load the camera file
        File from = new File(zipDestination);
        FileInputStream fis = new FileInputStream(from);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fis));

        // The stream is handed over open; this constructor does not close it.
        FrameProcessor.updateCameraFiles(zipInputStream);

        String serial;
        // On API 26 and higher the serial can only be read with READ_PHONE_STATE granted; without
        // it an empty string is used instead of calling getSerial.
        if (Build.VERSION.SDK_INT >= 26) {
            if (ContextCompat.checkSelfPermission(cachedContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                serial = Build.getSerial();
            } else {
                serial = "";
            }
        } else {
            serial = Build.SERIAL;
        }

        Log.e("TAG", "serial: " + serial);
        Log.e("TAG", "serial: " + Build.MODEL);

        // This thread waits five seconds and then only logs the model and the native serial;
        // nothing waits for it.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e("TAG", "sn and model: " + getModelName() + ", " + getSerialNumber());
            }
        });

        t.start();

        // The default visible size is 640x480; it becomes 1440x1080 only when getModelName returns
        // the second of its two names.
        int visualWidth = 640;
        int visualHeight = 480;

        String model = this.getModelName();
        if ("Cat S61".equals(model)) {
            visualWidth = 1440;
            visualHeight = 1080;
        }


        // The module is only built here; no camera is opened until startStreaming runs.
        visibleCameraModule = new VisibleCameraModule(visibleCameraDelegate, cachedContext, visualWidth, visualHeight, PREVIEW_TARGET_FPS);

        // Delete the camera file
        from.delete();

    }

    private native void initNative();

    // Notifies the delegate on a background thread
    @Override
    void open() {
        // Running the callback on a new thread keeps it off the caller's thread, and the delegate
        // may be called after open has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                delegate.onDeviceConnected(EmbeddedDevice.this);
            }
        }).start();
    }


    public static boolean isExternal() {
        return false;
    }

    @Override
    public void close() {

        // stopFrameStream below closes the module again; the second close finds streaming already
        // stopped and the camera and reader already null.
        visibleCameraModule.close();

        stopFrameStream();
    }

    @Override
    public boolean hasBattery() {
        return false;
    }

    @Override
    public native void setAutomaticTuning(boolean automatic);

    @Override
    public native void performTuning();

    @Override
    public void setPowerUpdateDelegate(PowerUpdateDelegate powerUpdateDelegate) {
        Log.i(LOG_TAG, "NOTICE: internal device, no battery");
    }

    @Override
    public boolean hasTorch() {
        return true;
    }

    @Override
    public void setTorchMode(boolean enabled) {
        setTorchModeNative(enabled);
    }

    private native void setTorchModeNative(boolean enabled);

    @Override
    public float getUpperAccuracyBound() {
        return 393.15f; // 120 celsius (120.0 + 273.15)
    }

    @Override
    public float getLowerAccuracyBound() {
        return 273.15f; // 0 celsius (0.0 + 273.15)
    }

    /**
     * Native code writes the calibration archive to the given path; the constructor reads it back
     * and then deletes it.
     */
    private native void copyCalibrationZip(String zipPathForDestination);


    @Override
    int getThermalFrameWidth() {
        return 60;
    }

    @Override
    int getThermalFrameHeight() {
        return 80;
    }

    /** The wrapper to access the camera2 API. Should not be used directly */
    @TargetApi(23)
    private class VisibleCameraModule implements AutoCloseable {
        static final String LOG_TAG = "vis_cam";
        /**
         * This is the delay in milliseconds before reopening after a disconnect, or after an
         * in-use error.
         */
        static final int CAMERA_RETRY_DELAY = 600;
        /**
         * The retry counter is checked against this limit; a disconnect can trigger up to nine
         * retries before it stops reopening.
         */
        static final int CAMERA_MAX_RETRIES = 9;

        private VisibleCameraDelegate mDelegate;
        private Context mContext;
        /**
         * This is true from startStreaming until stopStreaming or an error that gives up; the
         * camera callbacks read it to decide whether to start capture or retry.
         */
        private volatile boolean mStreaming;
        private Handler mHandler;
        private int mCameraRetryCount = 0;

        private int mTargetFPS;
        /**
         * These hold the AE fps range that initCam picked, later used in the capture request.
         */
        private int mMinFPS, mMaxFPS;

        CameraDevice mOpenCamera;
        private CaptureRequest.Builder mRequestBuilder;
        CameraCaptureSession mCameraCaptureSession;

        private int mVisWidth, mVisHeight;
        ImageReader mCameraImageReader;

        /**
         * This is the wall-clock time minus the sensor time in milliseconds; adding it to an
         * image's timestamp turns that timestamp into wall-clock time.
         */
        private long mSystemTimeOffsetMillis;

        public VisibleCameraModule(VisibleCameraDelegate delegate, Context c, int frameWidth, int frameHeight, int targetFPS) {
            mDelegate = delegate;
            mContext = c;
            Log.v(LOG_TAG, "camera module created for " + frameWidth + "x" + frameHeight + " at " + targetFPS + " fps");

            mVisWidth = frameWidth;
            mVisHeight = frameHeight;
            mTargetFPS = targetFPS;
        }

        public void startStreaming() {
            // All module state is guarded by the class object, so the lock is shared with every
            // callback in this class.
            synchronized (VisibleCameraModule.class) {
                if (!mStreaming) {
                    mStreaming = true;
                    // When there is no open camera, initCam opens one asynchronously and onOpened
                    // starts capture; when a camera is already open, a new session is made right
                    // away.
                    if (mOpenCamera == null) {
                        initCam(mContext);
                    } else {
                        setupCapture();
                    }
                } else {
                    Log.w(LOG_TAG, "camera module already started");
                }
            }
        }
        public void stopStreaming() {
            synchronized (VisibleCameraModule.class) {
                if (mStreaming) {
                    mStreaming = false;
                    // Only the session is closed; the camera device stays open so the next
                    // startStreaming can go straight to setupCapture.
                    if ( mCameraCaptureSession != null ) {
                        try {
                            mCameraCaptureSession.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    Log.w(LOG_TAG, "camera module already stopped");
                }
            }
        }

        @Override
        public void close() {
            // Stopping first closes the capture session before its camera device is closed.
            stopStreaming();
            synchronized(VisibleCameraModule.class) {
                if ( mOpenCamera != null ) {
                    Log.v(LOG_TAG, "closing camera object");
                    mOpenCamera.close();
                    mOpenCamera = null;
                }
                // The next start makes a new reader in initCam, so this one and its images go.
                if (mCameraImageReader != null) {
                    for (Image img : imageQueue) img.close();
                    imageQueue.clear();
                    mCameraImageReader.close();
                    mCameraImageReader = null;
                }
            }
        }

        private void initCam(final Context context) {
            try {
                // The main looper runs every camera and reader callback, so they never run at the
                // same time as each other.
                mHandler = new Handler(context.getMainLooper());
                // The reader holds at most three images, which is the same limit as the image
                // queue in the listener.
                mCameraImageReader = ImageReader.newInstance(mVisWidth, mVisHeight, ImageFormat.YUV_420_888, 3);

                mCameraImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mHandler);
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                // Only the first back-facing camera is used; the break below ends the search even
                // when no camera is opened because permission is missing.
                for (String id : manager.getCameraIdList()) {
                    Log.i(LOG_TAG, "found vis cam: " + id);
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // Only the back-facing camera is used
                    if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        // The zero min and max mean that no range has been chosen yet, so the
                        // first range is always taken.
                        int currentMinFPS = 0;
                        int currentMaxFPS = 0;
                        int currentError = 0;
                        Range<Integer>[] availableFpsRange = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                        for(Range<Integer> r:availableFpsRange){
                            Log.i(LOG_TAG, "found fps range: " + r.getLower() + "," + r.getUpper());
                            int min = r.getLower();
                            int max = r.getUpper();
                            // The error is the distance of both ends from the target; for a target
                            // of 30, the range 15–30 scores 15, 30–30 scores 0, and 7–15 scores
                            // 38.
                            int error = Math.abs(min-mTargetFPS)+Math.abs(max-mTargetFPS);
                            // The comparison is strict, so of two ranges with the same error the
                            // first one listed is kept.
                            if ((currentMinFPS==0&&currentMaxFPS==0)||error<currentError){
                                currentMinFPS = min;
                                currentMaxFPS = max;
                                currentError=error;
                                Log.i(LOG_TAG, r.getLower() + "," + r.getUpper() + " is best so far");
                            }
                            // A perfect match cannot be beaten, so the search stops there.
                            if (error==0){
                                Log.i(LOG_TAG, r.getLower() + "," + r.getUpper() + " is perfect");
                                break;
                            }
                        }
                        mMinFPS = currentMinFPS;
                        mMaxFPS = currentMaxFPS;
                        // Without the camera permission, a request is posted to the main thread
                        // instead of opening the camera. The request can only be made from an
                        // Activity, and its result is not looked at here.
                        int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (context instanceof Activity) {
                                        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 0);
                                    } else {
                                        Log.e(LOG_TAG, "Camera permission requires Activity context!");
                                    }
                                }
                            });
                        } else {
                            manager.openCamera(id, mStateCallback, mHandler);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void setupCapture() {
            List<Surface> outList = new LinkedList<>();
            // The reader's surface is the only output, so every frame goes to
            // mOnImageAvailableListener.
            outList.add(mCameraImageReader.getSurface());
            try {
                mOpenCamera.createCaptureSession(outList, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                        // The session is stored before the request is built, because
                        // createCaptureRequest uses it to start repeating capture.
                        mCameraCaptureSession = cameraCaptureSession;
                        Log.v(LOG_TAG, "creating capture request");
                        createCaptureRequest();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                        // When setup fails, the camera is closed and cleared, so the next start
                        // goes through initCam again.
                        Log.e(LOG_TAG, "failed to create capture session");
                        synchronized (VisibleCameraModule.class) {
                            if (mOpenCamera != null) {
                                mOpenCamera.close();
                                mOpenCamera = null;
                            }
                        }
                    }
                }, mHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                Log.v(LOG_TAG, "found camera, opened it for streaming");
                synchronized (VisibleCameraModule.class) {

                    mOpenCamera = camera;
                    // If streaming was stopped while the camera was opening, the camera is kept
                    // but no session is made.
                    if (mStreaming) {
                        setupCapture();
                    }
                }
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                Log.e(LOG_TAG, "cam device disconnected");
                camera.close();
                synchronized (VisibleCameraModule.class) {
                    mOpenCamera = null;
                    // A disconnect retries only while streaming, and waits CAMERA_RETRY_DELAY
                    // before calling initCam, which builds a new reader and handler.
                    if (mStreaming && mCameraRetryCount++ < CAMERA_MAX_RETRIES) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(CAMERA_RETRY_DELAY);
                                    initCam(mContext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }).start();


                    }
                }
            }

            @Override
            public void onError(CameraDevice camera, final int error) {
                Log.e(LOG_TAG, "error opening cam device, " + error);
                camera.close();

                synchronized (VisibleCameraModule.class) {
                    // The counter goes up here and again in the retry test below. Starting from 0,
                    // one error leaves it at 2. A disabled camera, or going over the limit, stops
                    // streaming and resets the counter.
                    if (CameraDevice.StateCallback.ERROR_CAMERA_DISABLED == error ||
                            ++mCameraRetryCount > CAMERA_MAX_RETRIES) {
                        mStreaming = false;
                        mCameraRetryCount = 0;
                    }

                    mOpenCamera = null;

                    if (mStreaming && mCameraRetryCount++ < CAMERA_MAX_RETRIES) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only an in-use error waits before retrying; other errors
                                    // retry at once.
                                    if (ERROR_CAMERA_IN_USE == error) {
                                        Thread.sleep(CAMERA_RETRY_DELAY);
                                    }
                                    // This is checked again on the worker thread, so a stop made
                                    // after the error cancels the retry.
                                    if (mStreaming) {
                                        initCam(mContext);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }).start();
                    }
                }
            }
        };

        private void createCaptureRequest() {
            try {
                synchronized (VisibleCameraModule.class) {
                    // This uses mOpenCamera under the lock; it runs from onConfigured, after the
                    // camera has been opened and stored.
                    mRequestBuilder = mOpenCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    mRequestBuilder.addTarget(mCameraImageReader.getSurface());
                    mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    // This uses the range chosen in initCam, which is the range closest to
                    // mTargetFPS.
                    mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(mMinFPS, mMaxFPS));
                    mRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);

                    Log.v(LOG_TAG, "starting repeated frame capture");
                    // A null handler delivers capture callbacks on the current thread's looper,
                    // which is the main looper here because onConfigured runs on mHandler.
                    mCameraCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private final CameraCaptureSession.CaptureCallback mCaptureCallback =
                new CameraCaptureSession.CaptureCallback() {

                    @Override
                    public void onCaptureStarted(CameraCaptureSession session, CaptureRequest
                            request, long timestamp, long frameNumber) {
                        super.onCaptureStarted(session, request, timestamp, frameNumber);
                        // The sensor timestamp is in nanoseconds; for example, 5,000,000,000 ns
                        // gives 5000 ms, so the offset becomes the current wall time minus 5000.
                        mSystemTimeOffsetMillis = System.currentTimeMillis() - (timestamp / 1000000);
                    }
                };

        /**
         * This holds up to two images between callbacks. An image is delivered while it stays
         * queued and is closed only after it has been polled out.
         */
        private final Queue<Image> imageQueue = new ArrayDeque<>(3);

        private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                if (mStreaming && mDelegate != null) {
                    // acquireLatestImage drops older pending frames; it returns null when none is
                    // ready.
                    Image img = mCameraImageReader.acquireLatestImage();
                    if (img == null) {
                        return;
                    }
                    // Enqueue the latest image
                    imageQueue.add(img);

                    // Start processing the oldest available image (still in the queue)
                    if (imageQueue.size() == 3) {
                        // Trace with frames A, B, C and D. First call: [A], A is delivered and
                        // kept. Second: [A,B], A is delivered again. Third: [A,B,C], A is polled,
                        // delivered and closed. Fourth: [B,C,D], B is polled. The frame delivered
                        // is always the oldest one still queued.
                        img = imageQueue.poll();
                    } else {
                        img = imageQueue.peek();
                    }

                    Image.Plane[] planes = img.getPlanes();

                    // Pass the Y, U and V plane buffers on
                    Log.e("TAG", "size: " + img.getWidth() + ", " + img.getHeight());
                    // The row stride of the Y plane is the only stride passed on. The timestamp is
                    // converted to wall-clock milliseconds with the offset saved in
                    // onCaptureStarted.
                    mDelegate.receivedVisualFrameWithTimestamp(img.getWidth(), img.getHeight(), planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), planes[0].getRowStride(), (img.getTimestamp() / 1000000) + mSystemTimeOffsetMillis);

                    // Close when out of queue
                    if (imageQueue.peek() != img) {
                        // A polled image is closed here. A peeked image is left open because the
                        // queue still holds it.
                        img.close();
                    }

                } else {
                    Log.i(LOG_TAG, "frame captured but not streaming to delegate");
                }
            }
        };
    }
    /**
     * This is set only in the constructor; start, stop and close all use it.
     */
    private VisibleCameraModule visibleCameraModule;

    @Override
    public String getModelName() {
        // Only an exact Build.MODEL match gives the first name; every other model, including
        // unknown ones, gives the second.
        if ("S60".equals(Build.MODEL)) {
            return "Cat S60";
        }
        return "Cat S61";
    }

    @Override
    public native String getSerialNumber();


}
