/*
 * Stand-in for the native game (libmain.so: the game, its hooks and the pad bridge), which is
 * not rebuilt here; libSDL2.so and libdxvk_d3d9.so are built empty beside it. It holds only the
 * JNI methods of Pad and Native that the Java code calls. It "presents" frames at 60 a second
 * from init, none while paused, and writes each call it gets to the game log as one line.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <time.h>

#define FRAME_MS (1000.0 / 60.0)

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static FILE *logf;
static int paused;
static double anchor_ms;     /* when frames (re)started */
static long long base_frames; /* frames presented before anchor_ms */
static double last_frame_ms; /* when the last frame before anchor_ms was presented */

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

/* Frames presented by t; *last gets the time of the newest one. Caller holds mu. */
static long long frames_at(double t, double *last) {
    long long n = paused ? 0 : (long long) ((t - anchor_ms) / FRAME_MS);
    if (last) *last = n > 0 ? anchor_ms + n * FRAME_MS : last_frame_ms;
    return base_frames + n;
}

/* One line to the game log (stderr without one). Caller holds mu. */
static void __attribute__((format(printf, 1, 2))) logln(const char *fmt, ...) {
    FILE *f = logf ? logf : stderr;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fflush(f);
}

/* ---- Pad ---- */

JNIEXPORT jint JNICALL Java_com_tj_legomarvel_Pad_nVersion(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT void JNICALL Java_com_tj_legomarvel_Pad_nSet(JNIEnv *env, jclass cls, jint buttons,
        jint lx, jint ly, jint rx, jint ry, jint lt, jint rt) {
    pthread_mutex_lock(&mu);
    logln("pad: buttons=0x%04x lx=%d ly=%d rx=%d ry=%d lt=%d rt=%d",
          (unsigned) buttons, lx, ly, rx, ry, lt, rt);
    pthread_mutex_unlock(&mu);
}

/* ---- Native ---- */

JNIEXPORT jint JNICALL Java_com_tj_legomarvel_Native_nInit(JNIEnv *env, jclass cls,
        jstring logPath, jint flags) {
    pthread_mutex_lock(&mu);
    if (logPath) {
        const char *p = (*env)->GetStringUTFChars(env, logPath, NULL);
        logf = fopen(p, "w");
        (*env)->ReleaseStringUTFChars(env, logPath, p);
    }
    anchor_ms = last_frame_ms = now_ms();
    base_frames = 0;
    paused = 0;
    logln("init: flags=%d, look and audio hooks up", flags);
    pthread_mutex_unlock(&mu);
    return 0x3;
}

JNIEXPORT void JNICALL Java_com_tj_legomarvel_Native_nSetPaused(JNIEnv *env, jclass cls,
        jint p) {
    pthread_mutex_lock(&mu);
    double t = now_ms();
    if (p && !paused) {
        base_frames = frames_at(t, &last_frame_ms);
        paused = 1;
    } else if (!p && paused) {
        paused = 0;
        anchor_ms = t;
    }
    logln("paused: %d", p);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_tj_legomarvel_Native_nLookConfig(JNIEnv *env, jclass cls,
        jint direct, jfloat smoothMs, jfloat gain, jfloat maxSpeed) {
    pthread_mutex_lock(&mu);
    logln("look config: direct=%d smooth=%.1f gain=%.8f max=%.2f",
          direct, smoothMs, gain, maxSpeed);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_tj_legomarvel_Native_nLookPush(JNIEnv *env, jclass cls,
        jlong tNs, jfloat dx, jfloat dCy) {
    pthread_mutex_lock(&mu);
    logln("look push: t=%lld dx=%.3f dcy=%.3f", (long long) tNs, dx, dCy);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jlong JNICALL Java_com_tj_legomarvel_Native_nLookIdleMs(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    double t = now_ms(), last;
    frames_at(t, &last);
    pthread_mutex_unlock(&mu);
    return (jlong) (t - last);
}

JNIEXPORT void JNICALL Java_com_tj_legomarvel_Native_nNote(JNIEnv *env, jclass cls,
        jstring msg) {
    const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
    pthread_mutex_lock(&mu);
    logln("%s", m ? m : "");
    pthread_mutex_unlock(&mu);
    if (m) (*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT void JNICALL Java_com_tj_legomarvel_Native_nPipeCacheSave(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    logln("pipeline cache saved");
    pthread_mutex_unlock(&mu);
}

/* Both halves (device and swapchain presents) carry the same count here. */
JNIEXPORT jlong JNICALL Java_com_tj_legomarvel_Native_nPresentCounts(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    unsigned long long n = (unsigned long long) frames_at(now_ms(), NULL) & 0xffffffffULL;
    pthread_mutex_unlock(&mu);
    return (jlong) ((n << 32) | n);
}

JNIEXPORT jfloat JNICALL Java_com_tj_legomarvel_Native_nFrameMs(JNIEnv *env, jclass cls) {
    return (jfloat) FRAME_MS;
}
