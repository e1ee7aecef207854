/*
 * Stand-in for libmbwrapper, the library of a phone's built-in thermal module (EmbeddedDevice's
 * natives), which these machines lack. It makes thermal frames from the visible camera's
 * brightness; ../shared/standins.md is its design. Its presence on the library path is what makes
 * EmbeddedDevice.deviceExists() true.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <unistd.h>

#include "frame.h"

#define PKG "com/zentetor/flironesdk/"
#define WIDTH 60
#define HEIGHT 80

static JavaVM *jvm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jclass clsRBPFrame;
static jfieldID fidNativeReference;
static jmethodID midFrameInit, midOnFrame;

/* The newest visual frame at 60 x 80: RGBA, and the thermal block made from its brightness. */
static uint8_t visual[WIDTH * HEIGHT * 4];
static uint16_t thermal[WIDTH * HEIGHT];
static int haveVisual;

static jobject streamDelegate;
static pthread_t streamThread;
static volatile int streaming;

static void crcTable(uint32_t *table) {
    for (uint32_t n = 0; n < 256; n++) {
        uint32_t c = n;
        for (int k = 0; k < 8; k++) c = c & 1 ? 0xEDB88320u ^ (c >> 1) : c >> 1;
        table[n] = c;
    }
}

static uint32_t crc32(const char *data, size_t length) {
    uint32_t table[256], c = 0xFFFFFFFFu;
    crcTable(table);
    for (size_t i = 0; i < length; i++) c = table[(c ^ (uint8_t) data[i]) & 0xFF] ^ (c >> 8);
    return c ^ 0xFFFFFFFFu;
}

static void put16(FILE *f, unsigned v) { fputc(v & 0xFF, f); fputc((v >> 8) & 0xFF, f); }
static void put32(FILE *f, uint32_t v) { put16(f, v & 0xFFFF); put16(f, v >> 16); }

/* A zip of stored entries: names[i] holding contents[i]. */
static int writeZip(const char *path, const char **names, const char **contents, int count) {
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    long offsets[8], start;
    for (int i = 0; i < count; i++) {
        offsets[i] = ftell(f);
        put32(f, 0x04034b50); put16(f, 20); put16(f, 0); put16(f, 0); put32(f, 0);
        put32(f, crc32(contents[i], strlen(contents[i])));
        put32(f, strlen(contents[i])); put32(f, strlen(contents[i]));
        put16(f, strlen(names[i])); put16(f, 0);
        fputs(names[i], f);
        fputs(contents[i], f);
    }
    start = ftell(f);
    for (int i = 0; i < count; i++) {
        put32(f, 0x02014b50); put16(f, 20); put16(f, 20); put16(f, 0); put16(f, 0); put32(f, 0);
        put32(f, crc32(contents[i], strlen(contents[i])));
        put32(f, strlen(contents[i])); put32(f, strlen(contents[i]));
        put16(f, strlen(names[i])); put16(f, 0); put16(f, 0); put16(f, 0); put16(f, 0); put32(f, 0);
        put32(f, offsets[i]);
        fputs(names[i], f);
    }
    long end = ftell(f);
    put32(f, 0x06054b50); put16(f, 0); put16(f, 0); put16(f, count); put16(f, count);
    put32(f, end - start); put32(f, start); put16(f, 0);
    return fclose(f) == 0;
}

/* The active device's delegate, from its `delegate` field. */
static jobject delegateOf(JNIEnv *env, jobject self) {
    jclass device = (*env)->FindClass(env, PKG "Device");
    return (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, device, "delegate", "L" PKG "Device$Delegate;"));
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_EmbeddedDevice_initNative(JNIEnv *env, jobject self) {
    (*env)->GetJavaVM(env, &jvm);
    if (clsRBPFrame) return;
    jclass frame = (*env)->FindClass(env, PKG "RBPFrame");
    clsRBPFrame = (*env)->NewGlobalRef(env, frame);
    fidNativeReference = (*env)->GetFieldID(env, frame, "nativeReference", "J");
    midFrameInit = (*env)->GetMethodID(env, frame, "<init>", "()V");
    jclass s = (*env)->FindClass(env, PKG "Device$StreamDelegate");
    midOnFrame = (*env)->GetMethodID(env, s, "onFrameReceived", "(L" PKG "Frame;)V");
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_EmbeddedDevice_copyCalibrationZip(JNIEnv *env, jobject self, jstring path) {
    static const char *names[] = {"CameraFiles/system/calib.rsc", "CameraFiles/system/maps/ds_we_ap_fi_le_LCFMap.fff"};
    static const char *contents[] = {"built-in module calibration\n", "built-in module LCF map\n"};
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    if (!writeZip(c, names, contents, 2)) fprintf(stderr, "mbwrapper: could not write %s\n", c);
    (*env)->ReleaseStringUTFChars(env, path, c);
}

/* Keeps the newest visual frame, scaled down to 60 x 80 and turned into RGBA and temperatures. */
JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_EmbeddedDevice_nativeReceivedVisualFrame(JNIEnv *env, jobject self,
        jint width, jint height, jobject y, jobject u, jobject v, jint rowStride, jlong timestamp) {
    const uint8_t *Y = (*env)->GetDirectBufferAddress(env, y), *U = (*env)->GetDirectBufferAddress(env, u),
            *V = (*env)->GetDirectBufferAddress(env, v);
    jlong chromaSize = (*env)->GetDirectBufferCapacity(env, u);
    if (!Y || !U || !V || width <= 0 || height <= 0) return;
    /* Interleaved chroma (pixel stride 2) fills rows as long as the luma's; planar, half of them. */
    int interleaved = chromaSize >= (jlong) (height / 2 - 1) * rowStride;
    pthread_mutex_lock(&lock);
    for (int ty = 0; ty < HEIGHT; ty++) {
        for (int tx = 0; tx < WIDTH; tx++) {
            int sx = tx * width / WIDTH, sy = ty * height / HEIGHT;
            long c = interleaved ? (long) (sy / 2) * rowStride + (sx / 2) * 2 : (long) (sy / 2) * (rowStride / 2) + sx / 2;
            int luma = Y[(long) sy * rowStride + sx], cb = c < chromaSize ? U[c] - 128 : 0, cr = c < chromaSize ? V[c] - 128 : 0;
            uint8_t *p = visual + (ty * WIDTH + tx) * 4;
            p[0] = clamp255((1164 * (luma - 16) + 1596 * cr) / 1000);
            p[1] = clamp255((1164 * (luma - 16) - 813 * cr - 391 * cb) / 1000);
            p[2] = clamp255((1164 * (luma - 16) + 2018 * cb) / 1000);
            p[3] = 0xFF;
            /* 20 C dark to 40 C bright */
            thermal[ty * WIDTH + tx] = (uint16_t) (29315 + 2000 * luma / 255);
        }
    }
    haveVisual = 1;
    pthread_mutex_unlock(&lock);
}

static void *stream(void *unused) {
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    while (streaming) {
        frame_t *f = frame_new(WIDTH, HEIGHT, NULL, NULL);
        pthread_mutex_lock(&lock);
        if (haveVisual) {
            memcpy(f->thermal, thermal, sizeof thermal);
            memcpy(f->visual, visual, sizeof visual);
        } else {
            for (int i = 0; i < WIDTH * HEIGHT; i++) f->thermal[i] = 29515; /* 22 C */
            memset(f->visual, 128, sizeof visual);
        }
        jobject d = streamDelegate ? (*env)->NewLocalRef(env, streamDelegate) : NULL;
        pthread_mutex_unlock(&lock);
        jobject frame = (*env)->NewObject(env, clsRBPFrame, midFrameInit);
        (*env)->SetLongField(env, frame, fidNativeReference, (jlong) (intptr_t) f);
        if (d) (*env)->CallVoidMethod(env, d, midOnFrame, frame);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, frame);
        if (d) (*env)->DeleteLocalRef(env, d);
        usleep(100000);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void stopStream(JNIEnv *env) {
    if (streaming) {
        streaming = 0;
        if (!pthread_equal(streamThread, pthread_self())) pthread_join(streamThread, NULL);
    }
    pthread_mutex_lock(&lock);
    if (streamDelegate) (*env)->DeleteGlobalRef(env, streamDelegate);
    streamDelegate = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_EmbeddedDevice_startFrameStreamNative(JNIEnv *env, jobject self, jobject d) {
    stopStream(env);
    streamDelegate = (*env)->NewGlobalRef(env, d);
    streaming = 1;
    pthread_create(&streamThread, NULL, stream, NULL);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_EmbeddedDevice_stopFrameStreamNative(JNIEnv *env, jobject self) {
    stopStream(env);
}

static void reportTuning(JNIEnv *env, jobject delegate, const char *state) {
    jclass c = (*env)->FindClass(env, PKG "Device$TuningState");
    jobject s = (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, state, "L" PKG "Device$TuningState;"));
    jclass d = (*env)->FindClass(env, PKG "Device$Delegate");
    (*env)->CallVoidMethod(env, delegate, (*env)->GetMethodID(env, d, "onTuningStateChanged", "(L" PKG "Device$TuningState;)V"), s);
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_EmbeddedDevice_performTuning(JNIEnv *env, jobject self) {
    jobject delegate = delegateOf(env, self);
    if (!delegate) return;
    reportTuning(env, delegate, "InProgress");
    reportTuning(env, delegate, "Tuned");
}

JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_EmbeddedDevice_setAutomaticTuning(JNIEnv *env, jobject self, jboolean automatic) {
    jobject delegate = delegateOf(env, self);
    if (!delegate) return;
    jclass d = (*env)->FindClass(env, PKG "Device$Delegate");
    (*env)->CallVoidMethod(env, delegate, (*env)->GetMethodID(env, d, "onAutomaticTuningChanged", "(Z)V"), automatic);
}

/* The torch of the first back-facing camera, through CameraManager.setTorchMode. */
JNIEXPORT void JNICALL Java_com_zentetor_flironesdk_EmbeddedDevice_setTorchModeNative(JNIEnv *env, jobject self, jboolean on) {
    jclass device = (*env)->FindClass(env, PKG "Device");
    jobject context = (*env)->GetStaticObjectField(env, device,
            (*env)->GetStaticFieldID(env, device, "cachedContext", "Landroid/content/Context;"));
    jclass contextClass = (*env)->FindClass(env, "android/content/Context");
    jobject manager = (*env)->CallObjectMethod(env, context, (*env)->GetMethodID(env, contextClass, "getSystemService",
            "(Ljava/lang/String;)Ljava/lang/Object;"), (*env)->NewStringUTF(env, "camera"));
    jclass managerClass = (*env)->FindClass(env, "android/hardware/camera2/CameraManager");
    jclass characteristicsClass = (*env)->FindClass(env, "android/hardware/camera2/CameraCharacteristics");
    jobject facingKey = (*env)->GetStaticObjectField(env, characteristicsClass, (*env)->GetStaticFieldID(env,
            characteristicsClass, "LENS_FACING", "Landroid/hardware/camera2/CameraCharacteristics$Key;"));
    jobjectArray ids = (*env)->CallObjectMethod(env, manager,
            (*env)->GetMethodID(env, managerClass, "getCameraIdList", "()[Ljava/lang/String;"));
    if ((*env)->ExceptionCheck(env)) return;
    for (jsize i = 0; i < (*env)->GetArrayLength(env, ids); i++) {
        jobject id = (*env)->GetObjectArrayElement(env, ids, i);
        jobject characteristics = (*env)->CallObjectMethod(env, manager, (*env)->GetMethodID(env, managerClass,
                "getCameraCharacteristics", "(Ljava/lang/String;)Landroid/hardware/camera2/CameraCharacteristics;"), id);
        jobject facing = (*env)->CallObjectMethod(env, characteristics, (*env)->GetMethodID(env, characteristicsClass,
                "get", "(Landroid/hardware/camera2/CameraCharacteristics$Key;)Ljava/lang/Object;"), facingKey);
        jclass integer = (*env)->FindClass(env, "java/lang/Integer");
        if (facing && (*env)->CallIntMethod(env, facing, (*env)->GetMethodID(env, integer, "intValue", "()I")) == 1) {
            (*env)->CallVoidMethod(env, manager, (*env)->GetMethodID(env, managerClass, "setTorchMode",
                    "(Ljava/lang/String;Z)V"), id, on);
            return;
        }
    }
}

JNIEXPORT jstring JNICALL Java_com_zentetor_flironesdk_EmbeddedDevice_getSerialNumber(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "EMB00017");
}
