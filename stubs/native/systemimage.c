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

/* Data from the USB camera, handed on by UsbCommunicator's poll thread. */

enum { CONFIGURATION, FILEIO, FRAME }; /* UsbCommunicator.ProtocolType ordinals */

static int protocolOf(JNIEnv *env, jobject type) {
    static jmethodID ordinal;
    if (!ordinal) ordinal = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Enum"), "ordinal", "()I");
    return (*env)->CallIntMethod(env, type, ordinal);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_deviceConnectionDidChange(JNIEnv *env, jobject self, jboolean c) {
    connectionChanged(env, c);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_handleDataFromDevice(JNIEnv *env, jobject self, jbyteArray data, jobject type) {
    int protocol = protocolOf(env, type);
    if (protocol == CONFIGURATION) {
        jsize n = (*env)->GetArrayLength(env, data);
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        parseConfig(env, (const char *) bytes, n);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    } else if (protocol == FILEIO) {
        jmethodID update = (*env)->GetStaticMethodID(env, clsDevice, "updateCameraFiles", "([B)V");
        (*env)->CallStaticVoidMethod(env, clsDevice, update, data);
    }
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FlirUsbDevice_handleDataBufferFromDevice(JNIEnv *env, jobject self, jobject buffer, jint size, jobject type) {
    int width, height;
    if (protocolOf(env, type) != FRAME) return;
    frameSize(env, self, &width, &height);
    if (size != width * height * 6) {
        fprintf(stderr, "systemimage: dropped a frame of %d bytes, %dx%d wants %d\n", size, width, height, width * height * 6);
        return;
    }
    jobject d = take(env, &streamDelegate);
    if (!d) return;
    const uint8_t *bytes = (*env)->GetDirectBufferAddress(env, buffer);
    jobject frame = newFrame(env, frame_new(width, height, bytes, bytes + width * height * 2));
    (*env)->CallVoidMethod(env, d, midOnFrame, frame);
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

/* The frame pipeline of FrameProcessor. */

enum { FLUX = 1, THERMAL_RGBA = 2, MSX = 4, VISIBLE = 16, KELVIN = 32, YUV = 64 };
static const int imageTypeOrder[] = {FLUX, THERMAL_RGBA, MSX, VISIBLE, KELVIN, YUV};

typedef struct {
    int haveSpan, low, high; /* the span kept from the last frame */
} pipeline_t;

static jclass clsRenderedImage;
static jmethodID midRenderedImage, midSetMSXOutputSize;
static jfieldID fidPipeline, fidPalettePath, fidPaletteOrdinal, fidVividIR;

static void initPipelineClasses(JNIEnv *env) {
    init(env);
    if (clsRenderedImage) return;
    clsRenderedImage = globalClass(env, PKG "RenderedImage");
    midRenderedImage = (*env)->GetMethodID(env, clsRenderedImage, "<init>", "(II[BBFIL" PKG "Frame;)V");
    midSetMSXOutputSize = (*env)->GetMethodID(env, clsFrameProcessor, "setMSXOutputSize", "(II)V");
    fidPipeline = (*env)->GetFieldID(env, clsFrameProcessor, "pipelinePointer", "J");
    fidPalettePath = (*env)->GetFieldID(env, clsFrameProcessor, "activePalettePath", "Ljava/lang/String;");
    fidPaletteOrdinal = (*env)->GetFieldID(env, clsFrameProcessor, "activePaletteOrdinal", "I");
    fidVividIR = (*env)->GetFieldID(env, clsFrameProcessor, "vividIR", "Z");
}

/* A palette file: its native name on the first line, then 256 RGB triplets, coldest first. */
typedef struct {
    char name[64];
    uint8_t rgb[768];
} palette_t;

static int readPalette(const char *path, palette_t *p) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return 0;
    int ok = fgets(p->name, sizeof p->name, f) && fread(p->rgb, 1, 768, f) == 768;
    fclose(f);
    p->name[strcspn(p->name, "\n")] = 0;
    return ok;
}

static int readJavaPalette(JNIEnv *env, jstring path, palette_t *p) {
    if (!path) return 0;
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = readPalette(c, p);
    (*env)->ReleaseStringUTFChars(env, path, c);
    return ok;
}

/* How a frame is rendered. */
typedef struct {
    const palette_t *palette;
    int vivid, low, high, msxWidth, msxHeight;
    float emissivity, msxDistance;
} render_t;

static void span(const frame_t *f, int *low, int *high) {
    int n = f->width * f->height;
    *low = 65535;
    *high = 0;
    for (int i = 0; i < n; i++) {
        if (f->thermal[i] < *low) *low = f->thermal[i];
        if (f->thermal[i] > *high) *high = f->thermal[i];
    }
}

/* Palette index of each sample: linear over the span, or histogram-equalised over it (VividIR). */
static uint8_t *paletteIndexes(const frame_t *f, const render_t *r) {
    int n = f->width * f->height, range = r->high > r->low ? r->high - r->low : 1;
    uint8_t *index = malloc(n);
    int bins[256] = {0};
    for (int i = 0; i < n; i++) {
        int v = f->thermal[i] < r->low ? r->low : f->thermal[i] > r->high ? r->high : f->thermal[i];
        index[i] = (uint8_t) ((v - r->low) * 255 / range);
        bins[index[i]]++;
    }
    if (r->vivid) {
        uint8_t map[256];
        int lowest = 0;
        while (lowest < 255 && !bins[lowest]) lowest++;
        for (int b = 0, cumulative = 0; b < 256; b++) {
            cumulative += bins[b];
            map[b] = (uint8_t) ((long) (cumulative - bins[lowest]) * 255 / (n > bins[lowest] ? n - bins[lowest] : 1));
        }
        for (int i = 0; i < n; i++) index[i] = map[index[i]];
    }
    return index;
}

static uint8_t *renderThermal(const frame_t *f, const render_t *r) {
    int n = f->width * f->height;
    uint8_t *index = paletteIndexes(f, r), *out = malloc(n * 4);
    for (int i = 0; i < n; i++) {
        memcpy(out + i * 4, r->palette->rgb + index[i] * 3, 3);
        out[i * 4 + 3] = 0xFF;
    }
    free(index);
    return out;
}

static int brightness(const uint8_t *rgba) {
    return (rgba[0] * 299 + rgba[1] * 587 + rgba[2] * 114) / 1000;
}

/* Thermal colour at the MSX size, mixed with the visual brightness shifted by 4 / distance pixels. */
static uint8_t *renderMSX(const frame_t *f, const render_t *r, int width, int height) {
    uint8_t *thermal = renderThermal(f, r), *out = malloc(width * height * 4);
    int shift = (int) lroundf(4.0f / (r->msxDistance > 0.01f ? r->msxDistance : 0.01f));
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int sx = x * f->width / width, sy = y * f->height / height, vx = sx + shift;
            vx = vx < 0 ? 0 : vx >= f->width ? f->width - 1 : vx;
            const uint8_t *t = thermal + (sy * f->width + sx) * 4;
            int light = brightness(f->visual + (sy * f->width + vx) * 4);
            uint8_t *o = out + (y * width + x) * 4;
            for (int c = 0; c < 3; c++) o[c] = (uint8_t) ((t[c] * 7 + light * 3) / 10);
            o[3] = 0xFF;
        }
    }
    free(thermal);
    return out;
}

/* Y (16 to 235), U, V bytes a pixel: the inverse of RenderedImage.convertYuvToRgb. */
static uint8_t *renderYUV(const frame_t *f) {
    int n = f->width * f->height;
    uint8_t *out = malloc(n * 3);
    for (int i = 0; i < n; i++) {
        int R = f->visual[i * 4], G = f->visual[i * 4 + 1], B = f->visual[i * 4 + 2];
        out[i * 3] = clamp255(16 + (257 * R + 504 * G + 98 * B) / 1000);
        out[i * 3 + 1] = clamp255(128 + (-148 * R - 291 * G + 439 * B) / 1000);
        out[i * 3 + 2] = clamp255(128 + (439 * R - 368 * G - 71 * B) / 1000);
    }
    return out;
}

/* 16-bit little-endian samples: flux (sample >> 2) or Kelvin corrected for emissivity. */
static uint8_t *render16(const frame_t *f, int kelvin, float emissivity) {
    int n = f->width * f->height;
    uint8_t *out = malloc(n * 2);
    double factor = kelvin ? 1.0 / pow(emissivity > 0.01f ? emissivity : 0.01f, 0.25) : 0.25;
    for (int i = 0; i < n; i++) {
        double v = kelvin ? f->thermal[i] * factor : f->thermal[i] >> 2;
        int s = v > 65535 ? 65535 : (int) lround(v);
        out[i * 2] = (uint8_t) s;
        out[i * 2 + 1] = (uint8_t) (s >> 8);
    }
    return out;
}

/* Turns an image of bpp bytes a pixel by quarter turns clockwise; width and height follow. */
static uint8_t *rotate(uint8_t *in, int *width, int *height, int bpp, int quarters) {
    if (quarters == 0) return in;
    int w = *width, h = *height, ow = quarters == 2 ? w : h, oh = quarters == 2 ? h : w;
    uint8_t *out = malloc(w * h * bpp);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int ox = quarters == 1 ? h - 1 - y : quarters == 2 ? w - 1 - x : y;
            int oy = quarters == 1 ? x : quarters == 2 ? h - 1 - y : w - 1 - x;
            memcpy(out + (oy * ow + ox) * bpp, in + (y * w + x) * bpp, bpp);
        }
    }
    free(in);
    *width = ow;
    *height = oh;
    return out;
}

/* One image of the given type, or NULL for a type that gets none. */
static uint8_t *renderImage(const frame_t *f, const render_t *r, int type, int *width, int *height, int *bpp) {
    *width = f->width;
    *height = f->height;
    *bpp = 4;
    switch (type) {
        case FLUX: *bpp = 2; return render16(f, 0, r->emissivity);
        case KELVIN: *bpp = 2; return render16(f, 1, r->emissivity);
        case THERMAL_RGBA: return renderThermal(f, r);
        case MSX:
            if (r->msxWidth > 0 && r->msxHeight > 0) {
                *width = r->msxWidth;
                *height = r->msxHeight;
            }
            return renderMSX(f, r, *width, *height);
        case VISIBLE: {
            uint8_t *out = malloc(f->width * f->height * 4);
            memcpy(out, f->visual, f->width * f->height * 4);
            return out;
        }
        case YUV: *bpp = 3; return renderYUV(f);
    }
    return NULL;
}

static jobject newRenderedImage(JNIEnv *env, uint8_t *pixels, int width, int height, int bpp, int type,
                                float emissivity, int paletteOrdinal, jobject frame) {
    jbyteArray data = (*env)->NewByteArray(env, width * height * bpp);
    (*env)->SetByteArrayRegion(env, data, 0, width * height * bpp, (jbyte *) pixels);
    free(pixels);
    jobject image = (*env)->NewObject(env, clsRenderedImage, midRenderedImage, width, height, data, (jbyte) type,
                                      emissivity, paletteOrdinal, frame);
    (*env)->DeleteLocalRef(env, data);
    return image;
}

static int quarterTurns(float rotation) {
    return (((int) lroundf(rotation / 90.0f)) % 4 + 4) % 4;
}

/* Renders every type in mask into images[]; returns how many. */
static int renderAll(JNIEnv *env, const frame_t *f, const render_t *r, int mask, float rotation, int paletteOrdinal,
                     jobject frame, jobject *images) {
    int count = 0, quarters = quarterTurns(rotation);
    for (int t = 0; t < 6; t++) {
        int type = imageTypeOrder[t], width, height, bpp;
        if (!(mask & type)) continue;
        uint8_t *pixels = renderImage(f, r, type, &width, &height, &bpp);
        pixels = rotate(pixels, &width, &height, bpp, quarters);
        images[count++] = newRenderedImage(env, pixels, width, height, bpp, type, r->emissivity, paletteOrdinal, frame);
    }
    return count;
}

static pipeline_t *pipelineOf(JNIEnv *env, jobject self) {
    return (pipeline_t *) (intptr_t) (*env)->GetLongField(env, self, fidPipeline);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_nativeInitPipeline(JNIEnv *env, jobject self) {
    initPipelineClasses(env);
    free(pipelineOf(env, self));
    (*env)->SetLongField(env, self, fidPipeline, (jlong) (intptr_t) calloc(1, sizeof(pipeline_t)));
    jfieldID w = (*env)->GetStaticFieldID(env, clsFrameProcessor, "DEFAULT_THERMAL_FRAME_WIDTH", "I");
    jfieldID h = (*env)->GetStaticFieldID(env, clsFrameProcessor, "DEFAULT_THERMAL_FRAME_HEIGHT", "I");
    (*env)->CallVoidMethod(env, self, midSetMSXOutputSize, (*env)->GetStaticIntField(env, clsFrameProcessor, w),
                           (*env)->GetStaticIntField(env, clsFrameProcessor, h));
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_nativeResetFilters(JNIEnv *env, jobject self) {
    pipeline_t *p = pipelineOf(env, self);
    if (p) p->haveSpan = 0;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_nativeFinalize(JNIEnv *env, jobject self) {
    free(pipelineOf(env, self));
    (*env)->SetLongField(env, self, fidPipeline, 0);
}

static frame_t *frameOf(JNIEnv *env, jobject frame) {
    if (!frame || !(*env)->IsInstanceOf(env, frame, clsRBPFrame)) return NULL;
    return (frame_t *) (intptr_t) (*env)->GetLongField(env, frame, fidNativeReference);
}

JNIEXPORT jobjectArray JNICALL Java_com_zentetor_flironesdk_FrameProcessor_getProcessedFrames(
        JNIEnv *env, jobject self, jobject frame, jbyte mask, jbyte sink, jfloat emissivity, jboolean locked,
        jfloat msxDistance, jint msxWidth, jint msxHeight, jfloat rotation) {
    initPipelineClasses(env);
    frame_t *f = frameOf(env, frame);
    pipeline_t *p = pipelineOf(env, self);
    palette_t palette;
    jstring path = (*env)->GetObjectField(env, self, fidPalettePath);
    if (!f || !p || !readJavaPalette(env, path, &palette)) {
        fprintf(stderr, "systemimage: nothing to render (frame %p, pipeline %p)\n", (void *) f, (void *) p);
        return (*env)->NewObjectArray(env, 0, clsRenderedImage, NULL);
    }
    render_t r = {&palette, (*env)->GetBooleanField(env, self, fidVividIR), 0, 0, msxWidth, msxHeight,
                  emissivity, msxDistance};
    if (locked && p->haveSpan) {
        r.low = p->low;
        r.high = p->high;
    } else {
        span(f, &r.low, &r.high);
        p->low = r.low;
        p->high = r.high;
        p->haveSpan = 1;
    }
    jobject images[6];
    int count = renderAll(env, f, &r, (uint8_t) (mask | sink), rotation,
                          (*env)->GetIntField(env, self, fidPaletteOrdinal), frame, images);
    jobjectArray result = (*env)->NewObjectArray(env, count, clsRenderedImage, NULL);
    for (int i = 0; i < count; i++) (*env)->SetObjectArrayElement(env, result, i, images[i]);
    return result;
}

/*
 * Saved thermal images. The file: the magic, then width, height, fusion mode (int32), emissivity
 * (float32), the palette's native name (64 bytes), the thermal block and the visual block.
 */

static const char magic[8] = "THRMIMG1";
enum { FUSION_THERMAL = 0, FUSION_DC = 1, FUSION_MSX = 4 };

typedef struct {
    frame_t *frame;
    int32_t fusionMode;
    float emissivity;
    palette_t palette; /* name from the file; colours from setPalette */
    int haveColours;
} image_t;

static int writeImage(const char *path, const frame_t *f, int32_t fusionMode, float emissivity, const char *paletteName) {
    FILE *out = fopen(path, "wb");
    if (!out) return 0;
    int32_t size[2] = {f->width, f->height};
    char name[64] = {0};
    strncpy(name, paletteName, sizeof name - 1);
    size_t n = (size_t) f->width * f->height;
    int ok = fwrite(magic, 8, 1, out) && fwrite(size, sizeof size, 1, out) && fwrite(&fusionMode, 4, 1, out)
             && fwrite(&emissivity, 4, 1, out) && fwrite(name, 64, 1, out) && fwrite(f->thermal, 2, n, out) == n
             && fwrite(f->visual, 4, n, out) == n;
    return fclose(out) == 0 && ok;
}

static image_t *readImage(const char *path) {
    FILE *in = fopen(path, "rb");
    if (!in) return NULL;
    char m[8];
    int32_t size[2];
    image_t *image = calloc(1, sizeof(image_t));
    if (fread(m, 8, 1, in) && !memcmp(m, magic, 8) && fread(size, sizeof size, 1, in) && size[0] > 0 && size[1] > 0
        && size[0] <= 4096 && size[1] <= 4096 && fread(&image->fusionMode, 4, 1, in) && fread(&image->emissivity, 4, 1, in)
        && fread(image->palette.name, 64, 1, in)) {
        size_t n = (size_t) size[0] * size[1];
        image->frame = frame_new(size[0], size[1], NULL, NULL);
        image->palette.name[63] = 0;
        if (fread(image->frame->thermal, 2, n, in) == n && fread(image->frame->visual, 4, n, in) == n) {
            fclose(in);
            return image;
        }
        free(image->frame);
    }
    fclose(in);
    free(image);
    return NULL;
}

/* A save that could not write its file throws, so that the Java caller learns of it. */
static void saveFailed(JNIEnv *env, const char *path) {
    char message[600];
    snprintf(message, sizeof message, "could not save %s", path);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), message);
}

static int isImageFile(const char *path) {
    FILE *in = fopen(path, "rb");
    char m[8];
    int ok = in && fread(m, 8, 1, in) && !memcmp(m, magic, 8);
    if (in) fclose(in);
    return ok;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_FrameProcessor_save(JNIEnv *env, jobject self, jobject frame, jstring path,
        jint sinkType, jfloat emissivity, jboolean locked, jdouble msxDistance, jfloat rotation) {
    initPipelineClasses(env);
    frame_t *f = frameOf(env, frame);
    palette_t palette = {"", {0}};
    readJavaPalette(env, (*env)->GetObjectField(env, self, fidPalettePath), &palette);
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    int fusion = sinkType == THERMAL_RGBA ? FUSION_THERMAL : sinkType == VISIBLE ? FUSION_DC : FUSION_MSX;
    if (!f || !writeImage(c, f, fusion, emissivity, palette.name)) saveFailed(env, c);
    (*env)->ReleaseStringUTFChars(env, path, c);
}

/* LoadedFrame.FlirImage */

static jfieldID fidImagePointer;

static image_t *imageOf(JNIEnv *env, jobject self) {
    if (!fidImagePointer) {
        jclass c = (*env)->GetObjectClass(env, self);
        fidImagePointer = (*env)->GetFieldID(env, c, "nativePointer", "J");
    }
    return (image_t *) (intptr_t) (*env)->GetLongField(env, self, fidImagePointer);
}

JNIEXPORT jboolean JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_isImageIR(JNIEnv *env, jclass cls, jstring path) {
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = isImageFile(c);
    (*env)->ReleaseStringUTFChars(env, path, c);
    return (jboolean) ok;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_loadImage(JNIEnv *env, jobject self, jstring path) {
    initPipelineClasses(env);
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    image_t *image = readImage(c), *old = imageOf(env, self);
    if (!image) fprintf(stderr, "systemimage: could not load %s\n", c);
    (*env)->ReleaseStringUTFChars(env, path, c);
    if (old) {
        free(old->frame);
        free(old);
    }
    (*env)->SetLongField(env, self, fidImagePointer, (jlong) (intptr_t) image);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_cleanupNative(JNIEnv *env, jobject self, jlong pointer) {
    image_t *image = (image_t *) (intptr_t) pointer;
    if (image) {
        free(image->frame);
        free(image);
    }
}

JNIEXPORT jint JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_getFusionMode(JNIEnv *env, jobject self) {
    image_t *image = imageOf(env, self);
    return image ? image->fusionMode : FUSION_MSX;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_setFusionMode(JNIEnv *env, jobject self, jint mode) {
    image_t *image = imageOf(env, self);
    if (image) image->fusionMode = mode;
}

JNIEXPORT jstring JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_getPaletteName(JNIEnv *env, jobject self) {
    image_t *image = imageOf(env, self);
    return image ? (*env)->NewStringUTF(env, image->palette.name) : NULL;
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_setPalette(JNIEnv *env, jobject self, jstring path) {
    image_t *image = imageOf(env, self);
    palette_t palette;
    if (image && readJavaPalette(env, path, &palette)) {
        image->palette = palette;
        image->haveColours = 1;
    }
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_save(JNIEnv *env, jobject self, jstring path) {
    image_t *image = imageOf(env, self);
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    if (!image || !writeImage(c, image->frame, image->fusionMode, image->emissivity, image->palette.name))
        saveFailed(env, c);
    (*env)->ReleaseStringUTFChars(env, path, c);
}

/* Renders one type from the loaded file as a processor with its default settings would. */
static jobject renderLoaded(JNIEnv *env, jobject self, jobject frame, int type, int paletteOrdinal) {
    image_t *image = imageOf(env, self);
    if (!image) return NULL;
    if (!image->haveColours) {
        for (int i = 0; i < 768; i++) image->palette.rgb[i] = (uint8_t) (i / 3);
    }
    render_t r = {&image->palette, 1, 0, 0, 0, 0, image->emissivity, 1.0f};
    span(image->frame, &r.low, &r.high);
    jobject images[1];
    return renderAll(env, image->frame, &r, type, 0, paletteOrdinal, frame, images) ? images[0] : NULL;
}

JNIEXPORT jobject JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_renderNative(JNIEnv *env, jobject self, jobject frame, jint type, jint paletteOrdinal) {
    return renderLoaded(env, self, frame, type, paletteOrdinal);
}

JNIEXPORT jobject JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_getThermalLinearFlux14BitImage(JNIEnv *env, jobject self, jobject frame, jint paletteOrdinal) {
    return renderLoaded(env, self, frame, FLUX, paletteOrdinal);
}

JNIEXPORT jobject JNICALL Java_com_zentetor_flironesdk_LoadedFrame_00024FlirImage_getThermalRadiometricKelvinImage(JNIEnv *env, jobject self, jobject frame, jint paletteOrdinal) {
    return renderLoaded(env, self, frame, KELVIN, paletteOrdinal);
}
