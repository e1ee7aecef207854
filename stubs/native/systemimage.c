/*
 * Stand-in for libsystemimage, the SDK's native library (camera bridge, frame pipeline, image-file
 * reader and simulator), which these machines lack. It does the plain work that the Java callers
 * imply; ../shared/standins.md is its design.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <unistd.h>

#include "frame.h"

#define PKG "com/zentetor/flironesdk/"

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Classes and members, resolved on the first call from a Java thread. */
static jclass clsRBPFrame, clsTuningState, clsChargingState, clsFrameProcessor, clsDevice;
static jfieldID fidNativeReference, fidDelegate;
static jmethodID midFrameInit, midChargingGet, midResetFilters, midSendConfig, midStartFrames, midStopFrames,
        midOnConnected, midOnDisconnected, midOnTuning, midOnAutoTuning, midOnFrame, midOnBattery, midOnCharging,
        midFrameWidth, midFrameHeight;

/* The active device and what it keeps: one at a time. */
static jobject device, communicator, streamDelegate, powerDelegate;
static char serial[64];
static int battery = -1, charging = -1, connected;

/* The simulator. */
static frame_t **simFrames;
static int simFrameCount;
static int simBattery = 100, simCharging = 2;
static pthread_t simThread;
static volatile int simRunning;

static jclass globalClass(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

static void init(JNIEnv *env) {
    if (clsDevice) return;
    (*env)->GetJavaVM(env, &jvm);
    clsRBPFrame = globalClass(env, PKG "RBPFrame");
    fidNativeReference = (*env)->GetFieldID(env, clsRBPFrame, "nativeReference", "J");
    midFrameInit = (*env)->GetMethodID(env, clsRBPFrame, "<init>", "()V");
    clsTuningState = globalClass(env, PKG "Device$TuningState");
    clsChargingState = globalClass(env, PKG "Device$BatteryChargingState");
    midChargingGet = (*env)->GetStaticMethodID(env, clsChargingState, "get", "(I)L" PKG "Device$BatteryChargingState;");
    clsFrameProcessor = globalClass(env, PKG "FrameProcessor");
    midResetFilters = (*env)->GetStaticMethodID(env, clsFrameProcessor, "resetFilters", "()V");
    jclass comm = (*env)->FindClass(env, PKG "usb/UsbCommunicator");
    midSendConfig = (*env)->GetMethodID(env, comm, "sendConfigData", "([B)V");
    midStartFrames = (*env)->GetMethodID(env, comm, "startFrames", "()V");
    midStopFrames = (*env)->GetMethodID(env, comm, "stopFrames", "()V");
    jclass d = (*env)->FindClass(env, PKG "Device$Delegate");
    midOnConnected = (*env)->GetMethodID(env, d, "onDeviceConnected", "(L" PKG "Device;)V");
    midOnDisconnected = (*env)->GetMethodID(env, d, "onDeviceDisconnected", "(L" PKG "Device;)V");
    midOnTuning = (*env)->GetMethodID(env, d, "onTuningStateChanged", "(L" PKG "Device$TuningState;)V");
    midOnAutoTuning = (*env)->GetMethodID(env, d, "onAutomaticTuningChanged", "(Z)V");
    jclass s = (*env)->FindClass(env, PKG "Device$StreamDelegate");
    midOnFrame = (*env)->GetMethodID(env, s, "onFrameReceived", "(L" PKG "Frame;)V");
    jclass p = (*env)->FindClass(env, PKG "Device$PowerUpdateDelegate");
    midOnBattery = (*env)->GetMethodID(env, p, "onBatteryPercentageReceived", "(B)V");
    midOnCharging = (*env)->GetMethodID(env, p, "onBatteryChargingStateReceived", "(L" PKG "Device$BatteryChargingState;)V");
    clsDevice = globalClass(env, PKG "Device");
    fidDelegate = (*env)->GetFieldID(env, clsDevice, "delegate", "L" PKG "Device$Delegate;");
    midFrameWidth = (*env)->GetMethodID(env, clsDevice, "getThermalFrameWidth", "()I");
    midFrameHeight = (*env)->GetMethodID(env, clsDevice, "getThermalFrameHeight", "()I");
}

/* A local reference to a kept global one, taken under the lock, so it outlives a change. */
static jobject take(JNIEnv *env, jobject *global) {
    pthread_mutex_lock(&lock);
    jobject local = *global ? (*env)->NewLocalRef(env, *global) : NULL;
    pthread_mutex_unlock(&lock);
    return local;
}

static void keep(JNIEnv *env, jobject *global, jobject value) {
    pthread_mutex_lock(&lock);
    if (*global) (*env)->DeleteGlobalRef(env, *global);
    *global = value ? (*env)->NewGlobalRef(env, value) : NULL;
    pthread_mutex_unlock(&lock);
}

static void frameSize(JNIEnv *env, jobject dev, int *width, int *height) {
    *width = (*env)->CallIntMethod(env, dev, midFrameWidth);
    *height = (*env)->CallIntMethod(env, dev, midFrameHeight);
}

/* An RBPFrame that owns f. */
static jobject newFrame(JNIEnv *env, frame_t *f) {
    jobject frame = (*env)->NewObject(env, clsRBPFrame, midFrameInit);
    (*env)->SetLongField(env, frame, fidNativeReference, (jlong) (intptr_t) f);
    return frame;
}

static void sendConfig(JNIEnv *env, const char *line) {
    jobject comm = take(env, &communicator);
    if (!comm) return;
    jsize n = (jsize) strlen(line);
    jbyteArray data = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *) line);
    (*env)->CallVoidMethod(env, comm, midSendConfig, data);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, comm);
}

/* Calls the delegate that the active device holds now. */
static jobject currentDelegate(JNIEnv *env) {
    jobject dev = take(env, &device);
    if (!dev) return NULL;
    jobject delegate = (*env)->GetObjectField(env, dev, fidDelegate);
    (*env)->DeleteLocalRef(env, dev);
    return delegate;
}

static void reportCharging(JNIEnv *env, jobject power, int state) {
    jobject s = (*env)->CallStaticObjectMethod(env, clsChargingState, midChargingGet, state);
    (*env)->CallVoidMethod(env, power, midOnCharging, s);
    (*env)->DeleteLocalRef(env, s);
}

/* One configuration line from the camera. */
static void parseLine(JNIEnv *env, const char *line) {
    char word[32], arg[64];
    if (sscanf(line, "%31s %63s", word, arg) != 2) return;
    if (!strcmp(word, "serial")) {
        pthread_mutex_lock(&lock);
        snprintf(serial, sizeof serial, "%s", arg);
        pthread_mutex_unlock(&lock);
    } else if (!strcmp(word, "battery") || !strcmp(word, "charging")) {
        int value = atoi(arg), isBattery = word[0] == 'b';
        if (isBattery) battery = value; else charging = value;
        jobject power = take(env, &powerDelegate);
        if (!power) return;
        if (isBattery) (*env)->CallVoidMethod(env, power, midOnBattery, (jbyte) value);
        else reportCharging(env, power, value);
        (*env)->DeleteLocalRef(env, power);
    } else if (!strcmp(word, "tuning") || !strcmp(word, "autotune")) {
        jobject delegate = currentDelegate(env);
        if (word[0] == 'a') {
            if (delegate) (*env)->CallVoidMethod(env, delegate, midOnAutoTuning, (jboolean) (atoi(arg) != 0));
        } else {
            jfieldID f = (*env)->GetStaticFieldID(env, clsTuningState, arg, "L" PKG "Device$TuningState;");
            if (!f) {
                (*env)->ExceptionClear(env);
                fprintf(stderr, "systemimage: unknown tuning state %s\n", arg);
                return;
            }
            jobject state = (*env)->GetStaticObjectField(env, clsTuningState, f);
            if (delegate) (*env)->CallVoidMethod(env, delegate, midOnTuning, state);
            (*env)->DeleteLocalRef(env, state);
            if (!strcmp(arg, "Tuned")) (*env)->CallStaticVoidMethod(env, clsFrameProcessor, midResetFilters);
        }
        if (delegate) (*env)->DeleteLocalRef(env, delegate);
    }
}

static void parseConfig(JNIEnv *env, const char *data, int length) {
    char line[128];
    int start = 0;
    for (int i = 0; i <= length; i++) {
        if (i == length || data[i] == '\n') {
            int n = i - start < (int) sizeof line - 1 ? i - start : (int) sizeof line - 1;
            memcpy(line, data + start, n);
            line[n] = 0;
            parseLine(env, line);
            start = i + 1;
        }
    }
}

static void connectionChanged(JNIEnv *env, int now) {
    if (now == connected) return;
    connected = now;
    if (now) sendConfig(env, "status\n");
    jobject delegate = currentDelegate(env);
    jobject dev = take(env, &device);
    if (delegate) (*env)->CallVoidMethod(env, delegate, now ? midOnConnected : midOnDisconnected, dev);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    if (delegate) (*env)->DeleteLocalRef(env, delegate);
    if (dev) (*env)->DeleteLocalRef(env, dev);
}

/* Device and FlirUsbDevice */

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_Device_initNativeBridge(JNIEnv *env, jobject self, jobject delegate) {
    init(env);
    keep(env, &device, self);
    keep(env, &communicator, NULL);
    keep(env, &streamDelegate, NULL);
    keep(env, &powerDelegate, NULL);
    serial[0] = 0;
    battery = charging = -1;
    connected = 0;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_setUsbCommunicator(JNIEnv *env, jobject self, jobject comm) {
    keep(env, &communicator, comm);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_startFrameStream(JNIEnv *env, jobject self, jobject d) {
    keep(env, &streamDelegate, d);
    jobject comm = take(env, &communicator);
    if (comm) (*env)->CallVoidMethod(env, comm, midStartFrames);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_stopFrameStream(JNIEnv *env, jobject self) {
    keep(env, &streamDelegate, NULL);
    jobject comm = take(env, &communicator);
    if (comm) (*env)->CallVoidMethod(env, comm, midStopFrames);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_setPowerUpdateDelegate(JNIEnv *env, jobject self, jobject p) {
    keep(env, &powerDelegate, p);
    if (!p) return;
    if (battery >= 0) (*env)->CallVoidMethod(env, p, midOnBattery, (jbyte) battery);
    if (charging >= 0) reportCharging(env, p, charging);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_performTuning(JNIEnv *env, jobject self) {
    sendConfig(env, "tune\n");
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_setAutomaticTuning(JNIEnv *env, jobject self, jboolean a) {
    sendConfig(env, a ? "autotune 1\n" : "autotune 0\n");
}

JNIEXPORT jstring JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_getSerialNumber(JNIEnv *env, jobject self) {
    char copy[sizeof serial];
    pthread_mutex_lock(&lock);
    memcpy(copy, serial, sizeof copy);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, copy);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_RBPFrame_nativeFinalize(JNIEnv *env, jobject self) {
    free((void *) (intptr_t) (*env)->GetLongField(env, self, fidNativeReference));
    (*env)->SetLongField(env, self, fidNativeReference, 0);
}

/* The simulator: it answers the host's lines as the camera would. */

static void simReport(JNIEnv *env, const char *fmt, int value) {
    char line[64];
    snprintf(line, sizeof line, fmt, value);
    parseConfig(env, line, (int) strlen(line));
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_usb_UsbCommunicator_sendConfigDataToSimulatedDevice(JNIEnv *env, jobject self, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    char *text = calloc(1, n + 1);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) text);
    for (char *line = strtok(text, "\n"); line; line = strtok(NULL, "\n")) {
        if (!strcmp(line, "status")) {
            parseConfig(env, "serial SIM00042\n", 16);
            simReport(env, "battery %d\n", simBattery);
            simReport(env, "charging %d\n", simCharging);
        } else if (!strcmp(line, "tune")) {
            parseConfig(env, "tuning InProgress\ntuning Tuned\n", 30);
        } else if (!strncmp(line, "autotune ", 9)) {
            simReport(env, "autotune %d\n", atoi(line + 9));
        }
    }
    free(text);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_clearSimulatedFrames(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < simFrameCount; i++) free(simFrames[i]);
    simFrameCount = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_addSimulatedFrame(JNIEnv *env, jobject self, jbyteArray thermal, jbyteArray visual) {
    int width, height;
    frameSize(env, self, &width, &height);
    jsize t = (*env)->GetArrayLength(env, thermal), v = (*env)->GetArrayLength(env, visual);
    if (t != width * height * 2 || v != width * height * 4) {
        fprintf(stderr, "systemimage: dropped a simulated frame of %d + %d bytes, %dx%d wants %d + %d\n",
                t, v, width, height, width * height * 2, width * height * 4);
        return;
    }
    frame_t *f = frame_new(width, height, NULL, NULL);
    (*env)->GetByteArrayRegion(env, thermal, 0, t, (jbyte *) f->thermal);
    (*env)->GetByteArrayRegion(env, visual, 0, v, (jbyte *) f->visual);
    pthread_mutex_lock(&lock);
    simFrames = realloc(simFrames, sizeof(frame_t *) * (simFrameCount + 1));
    simFrames[simFrameCount++] = f;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_setBatteryChargePercentage(JNIEnv *env, jobject self, jfloat p) {
    simBattery = (int) p;
    simReport(env, "battery %d\n", simBattery);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_setNativeChargeCableState(JNIEnv *env, jobject self, jboolean plugged) {
    simCharging = plugged ? 2 : 1;
    simReport(env, "charging %d\n", simCharging);
}

static void *simulate(void *unused) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    connectionChanged(env, 1);
    for (int next = 0; simRunning; usleep(100000)) {
        jobject d = take(env, &streamDelegate);
        frame_t *f = NULL;
        pthread_mutex_lock(&lock);
        if (d && simFrameCount > 0) {
            frame_t *s = simFrames[next++ % simFrameCount];
            f = frame_new(s->width, s->height, s->thermal, s->visual);
        }
        pthread_mutex_unlock(&lock);
        if (f) {
            jobject frame = newFrame(env, f);
            (*env)->CallVoidMethod(env, d, midOnFrame, frame);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
            (*env)->DeleteLocalRef(env, frame);
        }
        if (d) (*env)->DeleteLocalRef(env, d);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_startSimulator(JNIEnv *env, jobject self) {
    simRunning = 1;
    pthread_create(&simThread, NULL, simulate, NULL);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_SimulatedDevice_stopSimulator(JNIEnv *env, jobject self) {
    if (!simRunning) return;
    simRunning = 0;
    if (!pthread_equal(simThread, pthread_self())) pthread_join(simThread, NULL);
    connectionChanged(env, 0);
}
