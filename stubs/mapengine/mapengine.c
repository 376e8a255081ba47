/*
 * Stand-in for the native map engine libmapengine (the map renderer, which is NOT rebuilt here).
 * It draws nothing. It implements every native method of NativeManager, RenderScheduler,
 * ImageTileProvider, layer.LayerManager, event.EventManager and opengl.MapRenderer, and no others:
 *  - keeps the viewpoint (UTMK centre, zoom, tilt and rotation in radians), the limits, the gesture
 *    flags and the font mode, and answers queries from the plain 2D math below;
 *  - runs viewpoint changes on the frames RenderScheduler.onRenderFrame drives, asking for the next
 *    frame through RenderScheduler.schedule() and reporting to the LayerManager callbacks;
 *  - turns touches into pan, pinch zoom, tap and long press;
 *  - reads style and system image files through NativeHelper.getFileDescriptor and logs the size;
 *  - logs every setting that would only change the drawing as one line on stderr.
 *
 * Math: resolution(zoom) = 2048 / 2^zoom metres per pixel (zoom 0: 2048 m/px, zoom 14: 0.125 m/px).
 * Viewport pixel (px, py), viewport w x h from nativeOnSurfaceChanged (0 x 0 before), y down:
 *   X = cx + (px - w/2) * res,  Y = cy - (py - h/2) * res;  rotation and tilt are ignored.
 * Defaults: centre (953900, 1952000), zoom 6, zoom limits 0..14, max tilt 60 degrees, no extent.
 * A max tilt table is interpolated linearly between its zoom levels.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux mapengine.c -o libmapengine.so
 */
#define _FILE_OFFSET_BITS 64
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>

#define NM(n) Java_com_kt_maps_internal_NativeManager_##n
#define RS(n) Java_com_kt_maps_internal_RenderScheduler_##n
#define TP(n) Java_com_kt_maps_internal_ImageTileProvider_##n
#define LM(n) Java_com_kt_maps_internal_layer_LayerManager_##n
#define EM(n) Java_com_kt_maps_internal_event_EventManager_##n
#define MR(n) Java_com_kt_maps_internal_opengl_MapRenderer_##n

#define BASE_RES 2048.0
#define LN2 0.69314718055994531
#define DEFAULT_MAX_TILT 1.0471976f
#define TOUCH_SLOP 10.0f
#define LONG_PRESS_MS 500
#define PAN 0
#define ZOOM 1
#define NONE (0.0 / 0.0) /* NaN: keep the current value */

typedef struct Engine {
    struct Engine *next;
    double x, y;
    float zoom, tilt, rot;
    double ext[4];              /* left, bottom, right, top; NaN = none */
    float minZoom, maxZoom;
    int ntilt;
    float *tiltZoom, *tiltMax;
    int tileMode, imageMode, fontMode;
    int gestures[4];            /* pan, zoom, rotate, tilt */
    int width, height;
    /* pending viewpoint change */
    int anim, animId, dur, timing;
    double t0, sx, sy, ex, ey;
    float sz, ez, st, et, sr, er;
    /* reporting */
    int moved, settle;
    float lastZoom;
    /* touch */
    int touching, far, longDone, pinch, regrip;
    float downX, downY, lastX, lastY, pinchD2, pinchZoom;
    jlong downTime;
    jobject layerManager, scheduler, renderer;
} Engine;

static JavaVM *vm;
static Engine *live;

/* ---- plain helpers (no libm) ---- */

static int is_nan(double v) { return v != v; }
static double minf_(double a, double b) { return is_nan(b) || a < b ? a : b; }
static double maxf_(double a, double b) { return is_nan(b) || a > b ? a : b; }
static double pick(double v, double cur) { return is_nan(v) ? cur : v; }

static double pow2(double z) {
    double r = 1, t = 1, x;
    int n;
    z = minf_(maxf_(z, -60), 60);
    n = (int)z;
    if (n > z) n--;
    x = (z - n) * LN2;
    for (int k = 1; k < 16; k++) { t *= x / k; r += t; }
    for (; n > 0; n--) r *= 2;
    for (; n < 0; n++) r /= 2;
    return r;
}

static double log2d(double v) {
    int n = 0;
    double u, u2, s = 0, t;
    if (!(v > 1e-18 && v < 1e18)) return v > 1 ? 60 : -60;
    while (v >= 2) { v /= 2; n++; }
    while (v < 1) { v *= 2; n--; }
    u = (v - 1) / (v + 1);
    u2 = u * u;
    t = u;
    for (int k = 1; k < 30; k += 2) { s += t / k; t *= u2; }
    return n + 2 * s / LN2;
}

static double res_at(double zoom) { return BASE_RES / pow2(zoom); }

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static JNIEnv *jenv(void);

/* One log line on stderr, written through Java's System.err so that it keeps its order with the
 * Java side's output; straight to the C stream while a Java exception is pending. */
static void elog(const char *fmt, ...) {
    char buf[512] = "mapengine: ";
    va_list ap;
    JNIEnv *env = vm ? jenv() : NULL;
    va_start(ap, fmt);
    vsnprintf(buf + 11, sizeof buf - 11, fmt, ap);
    va_end(ap);
    if (env && !(*env)->ExceptionCheck(env)) {
        jclass sys = (*env)->FindClass(env, "java/lang/System");
        jobject err = (*env)->GetStaticObjectField(env, sys,
                (*env)->GetStaticFieldID(env, sys, "err", "Ljava/io/PrintStream;"));
        jclass ps = (*env)->GetObjectClass(env, err);
        jstring line = (*env)->NewStringUTF(env, buf);
        (*env)->CallVoidMethod(env, err, (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V"), line);
        (*env)->DeleteLocalRef(env, line);
        (*env)->DeleteLocalRef(env, ps);
        (*env)->DeleteLocalRef(env, err);
        (*env)->DeleteLocalRef(env, sys);
        return;
    }
    fprintf(stderr, "%s\n", buf);
    fflush(stderr);
}

/* The engine for a handle, or NULL for 0, -1 or a handle already destroyed. */
static Engine *E(jlong h) {
    Engine *e;
    if (h == 0 || h == -1) return NULL;
    for (e = live; e; e = e->next) {
        if ((jlong)(intptr_t)e == h) return e;
    }
    return NULL;
}

/* ---- calls into Java ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    (void)reserved;
    vm = jvm;
    return JNI_VERSION_1_6;
}

static JNIEnv *jenv(void) {
    JNIEnv *env = NULL;
    if ((*vm)->GetEnv(vm, (void *)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        (*vm)->AttachCurrentThread(vm, (void *)&env, NULL);
    }
    return env;
}

/* Calls a void Java method; skipped while an exception is pending, which then reaches the caller. */
static void call(jobject obj, const char *name, const char *sig, ...) {
    JNIEnv *env = jenv();
    jclass c;
    jmethodID m;
    va_list ap;
    if (!obj || !env || (*env)->ExceptionCheck(env)) return;
    c = (*env)->GetObjectClass(env, obj);
    m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    if (!m) {
        (*env)->ExceptionClear(env);
        elog("no Java method %s%s", name, sig);
        return;
    }
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, m, ap);
    va_end(ap);
}

static void set_ref(JNIEnv *env, jobject *slot, jobject obj) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* Asks RenderScheduler for the next frame, at full speed (the map's render tick) while animating. */
static void request_frame(Engine *e) { call(e->scheduler, "schedule", "(Z)V", (jboolean)(e->anim != 0)); }

/* ---- viewpoint ---- */

static float max_tilt(const Engine *e, float z) {
    int lo = -1, hi = -1;
    for (int i = 0; i < e->ntilt; i++) {
        if (e->tiltZoom[i] <= z && (lo < 0 || e->tiltZoom[i] > e->tiltZoom[lo])) lo = i;
        if (e->tiltZoom[i] >= z && (hi < 0 || e->tiltZoom[i] < e->tiltZoom[hi])) hi = i;
    }
    if (lo < 0 && hi < 0) return DEFAULT_MAX_TILT;
    if (lo < 0) return e->tiltMax[hi];
    if (hi < 0 || e->tiltZoom[hi] == e->tiltZoom[lo]) return e->tiltMax[lo];
    return e->tiltMax[lo] + (e->tiltMax[hi] - e->tiltMax[lo]) * (z - e->tiltZoom[lo]) / (e->tiltZoom[hi] - e->tiltZoom[lo]);
}

/* Clamps to the limits and applies; NaN keeps the current value. */
static void set_view(Engine *e, double x, double y, double z, double t, double r) {
    x = minf_(maxf_(pick(x, e->x), e->ext[0]), e->ext[2]);
    y = minf_(maxf_(pick(y, e->y), e->ext[1]), e->ext[3]);
    z = minf_(maxf_(pick(z, e->zoom), e->minZoom), e->maxZoom);
    t = minf_(maxf_(pick(t, e->tilt), 0), max_tilt(e, (float)z));
    r = pick(r, e->rot);
    if (x != e->x || y != e->y || (float)z != e->zoom || (float)t != e->tilt || (float)r != e->rot) {
        e->x = x; e->y = y; e->zoom = (float)z; e->tilt = (float)t; e->rot = (float)r;
        e->moved = e->settle = 1;
    }
}

static void cancel_animation(Engine *e) {
    if (e->anim) {
        e->anim = 0;
        e->settle = 1;
        call(e->layerManager, "onAnimationCancel", "(I)V", e->animId);
    }
}

static void start_animation(Engine *e, double x, double y, double z, double t, double r, int dur, int timing, int id) {
    cancel_animation(e);
    e->anim = 1; e->animId = id; e->dur = dur; e->timing = timing; e->t0 = now_ms();
    e->sx = e->x; e->sy = e->y; e->sz = e->zoom; e->st = e->tilt; e->sr = e->rot;
    e->ex = pick(x, e->x); e->ey = pick(y, e->y);
    e->ez = (float)pick(z, e->zoom); e->et = (float)pick(t, e->tilt); e->er = (float)pick(r, e->rot);
    e->settle = 1;
    request_frame(e);
}

static double ease(int timing, double f) {
    switch (timing) {
    case 0: return f;                   /* LINEAR */
    case 1: return f * f;               /* EASE_IN */
    case 2: return f * (2 - f);         /* EASE_OUT */
    default: return f * f * (3 - 2 * f); /* the others: ease in-out */
    }
}

/* ---- NativeManager ---- */

JNIEXPORT jlong JNICALL NM(nativeInit)(JNIEnv *env, jobject o, jint tileMode, jdouble x, jdouble y, jfloat zoom,
        jfloat rotation, jfloat tilt, jdouble left, jdouble bottom, jdouble right, jdouble top, jfloat minZoom,
        jfloat maxZoom, jfloatArray tiltZooms, jfloatArray tilts, jint imageMode) {
    Engine *e = calloc(1, sizeof *e);
    if (!e) return 0;
    e->ext[0] = left; e->ext[1] = bottom; e->ext[2] = right; e->ext[3] = top;
    e->minZoom = (float)pick(minZoom, 0);
    e->maxZoom = (float)pick(maxZoom, 14);
    if (tiltZooms && tilts) {
        int n = (*env)->GetArrayLength(env, tiltZooms), m = (*env)->GetArrayLength(env, tilts);
        e->ntilt = n < m ? n : m;
        e->tiltZoom = malloc(sizeof(float) * (e->ntilt + 1));
        e->tiltMax = malloc(sizeof(float) * (e->ntilt + 1));
        (*env)->GetFloatArrayRegion(env, tiltZooms, 0, e->ntilt, e->tiltZoom);
        (*env)->GetFloatArrayRegion(env, tilts, 0, e->ntilt, e->tiltMax);
    }
    e->tileMode = tileMode;
    e->imageMode = imageMode;
    e->gestures[0] = e->gestures[1] = e->gestures[2] = e->gestures[3] = 1;
    e->x = 953900; e->y = 1952000; e->zoom = 6;
    set_view(e, x, y, zoom, tilt, rotation);
    e->moved = e->settle = 0;
    e->lastZoom = (float)NONE;
    e->next = live;
    live = e;
    elog("init tileMode=%d centre=(%.1f, %.1f) zoom=%.2f zoomLimits=%.2f..%.2f maxTilt=%d imageMode=%d",
         tileMode, e->x, e->y, e->zoom, e->minZoom, e->maxZoom, e->ntilt, imageMode);
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL NM(nativeDestroy)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h), **p;
    if (!e) return;
    for (p = &live; *p; p = &(*p)->next) {
        if (*p == e) { *p = e->next; break; }
    }
    set_ref(env, &e->layerManager, NULL);
    set_ref(env, &e->scheduler, NULL);
    set_ref(env, &e->renderer, NULL);
    free(e->tiltZoom);
    free(e->tiltMax);
    free(e);
    elog("destroy");
}

JNIEXPORT void JNICALL NM(nativeInitSystem)(JNIEnv *env, jobject o, jint dpi, jfloat ratio) {
    elog("initSystem densityDpi=%d pixelRatio=%.2f", dpi, ratio);
}

/* Reads a file the Java side opens for a descriptor: by its path, or by its resource id when it has
 * no path (a descriptor made before any context was set); logs the byte count or the failure. */
static void read_file(JNIEnv *env, jlong h, const char *what, jobject desc) {
    jstring path = NULL;
    jint id = 0;
    const char *p = NULL;
    long long n = -1;
    jlongArray arr = NULL;
    if (!E(h)) return;
    if (desc) {
        jclass c = (*env)->GetObjectClass(env, desc);
        path = (*env)->CallObjectMethod(env, desc, (*env)->GetMethodID(env, c, "getPath", "()Ljava/lang/String;"));
        if (!path) id = (*env)->CallIntMethod(env, desc, (*env)->GetMethodID(env, c, "getResourceId", "()I"));
        if ((*env)->ExceptionCheck(env)) return;
    }
    if (path || id) {
        jclass nh = (*env)->FindClass(env, "com/kt/maps/internal/NativeHelper");
        arr = path ? (*env)->CallStaticObjectMethod(env, nh,
                        (*env)->GetStaticMethodID(env, nh, "getFileDescriptor", "(Ljava/lang/String;)[J"), path)
                   : (*env)->CallStaticObjectMethod(env, nh,
                        (*env)->GetStaticMethodID(env, nh, "getFileDescriptor", "(I)[J"), id);
        if ((*env)->ExceptionCheck(env)) return;
    }
    if (arr && (*env)->GetArrayLength(env, arr) >= 3) {
        jlong v[3];
        char *buf;
        (*env)->GetLongArrayRegion(env, arr, 0, 3, v);
        buf = malloc(v[2] > 0 ? (size_t)v[2] : 1);
        for (n = 0; buf && n < v[2];) {
            ssize_t r = pread((int)v[0], buf + n, (size_t)(v[2] - n), (off_t)(v[1] + n));
            if (r <= 0) break;
            n += r;
        }
        close((int)v[0]);
        free(buf);
    }
    if (path) p = (*env)->GetStringUTFChars(env, path, NULL);
    if (n > 0 && p) elog("%s: read %lld bytes from %s", what, n, p);
    else if (n > 0) elog("%s: read %lld bytes from resource 0x%x", what, n, id);
    else elog("%s: FAILED to read %s", what, p ? p : "(no path)");
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

static void log_str(JNIEnv *env, jlong h, const char *what, jstring s) {
    const char *c;
    if (!E(h)) return;
    c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    elog("%s %s", what, c ? c : "(null)");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define SETTING(h, ...) do { if (E(h)) elog(__VA_ARGS__); } while (0)

JNIEXPORT void JNICALL NM(nativeInitStyle)(JNIEnv *env, jobject o, jlong h, jobject d) { read_file(env, h, "initStyle", d); }
JNIEXPORT void JNICALL NM(setStyle)(JNIEnv *env, jobject o, jlong h, jobject d) { read_file(env, h, "setStyle", d); }
JNIEXPORT void JNICALL NM(setDefaultMapStyle)(JNIEnv *env, jobject o, jlong h, jobject d) { read_file(env, h, "setDefaultMapStyle", d); }
JNIEXPORT void JNICALL NM(nativeSetStyleAndUpdateCurrentLayer)(JNIEnv *env, jobject o, jlong h, jobject d) { read_file(env, h, "setStyleAndUpdateCurrentLayer", d); }
JNIEXPORT void JNICALL NM(nativeResetStyle)(JNIEnv *env, jobject o, jlong h, jobject d) { read_file(env, h, "resetStyle", d); }

JNIEXPORT void JNICALL NM(nativeAnimateStyle)(JNIEnv *env, jobject o, jlong h, jobject d, jint delay) {
    SETTING(h, "animateStyle delay=%d", delay);
    read_file(env, h, "animateStyle", d);
}

JNIEXPORT void JNICALL NM(nativeInitSystemImage)(JNIEnv *env, jobject o, jlong h, jobject img, jobject info) {
    read_file(env, h, "initSystemImage image", img);
    read_file(env, h, "initSystemImage info", info);
}

JNIEXPORT void JNICALL NM(nativeSetConnectivity)(JNIEnv *env, jobject o, jlong h, jint type, jboolean on) { SETTING(h, "setConnectivity type=%d connected=%d", type, on); }
JNIEXPORT void JNICALL NM(nativeSetClientId)(JNIEnv *env, jobject o, jlong h, jstring id) { log_str(env, h, "setClientId", id); }
JNIEXPORT void JNICALL NM(nativeClearImage)(JNIEnv *env, jobject o, jlong h) { SETTING(h, "clearImage"); }
JNIEXPORT void JNICALL NM(nativeSetMaxPoiCountInEntity)(JNIEnv *env, jobject o, jlong h, jint n) { SETTING(h, "setMaxPoiCountInEntity %d", n); }
JNIEXPORT void JNICALL NM(nativeSetMaxPoiDisplayZoom)(JNIEnv *env, jobject o, jlong h, jfloat z) { SETTING(h, "setMaxPoiDisplayZoom %.2f", z); }
JNIEXPORT void JNICALL NM(nativePause)(JNIEnv *env, jobject o, jlong h) { SETTING(h, "pause"); }
JNIEXPORT void JNICALL NM(nativeResume)(JNIEnv *env, jobject o, jlong h) { SETTING(h, "resume"); }
JNIEXPORT void JNICALL NM(nativeSetDriveMode)(JNIEnv *env, jobject o, jlong h, jboolean on) { SETTING(h, "setDriveMode %d", on); }
JNIEXPORT void JNICALL NM(nativeUpdateNetworkLink)(JNIEnv *env, jobject o, jlong h) { SETTING(h, "updateNetworkLink"); }
JNIEXPORT void JNICALL NM(setNetworkType)(JNIEnv *env, jobject o, jlong h, jint t) { SETTING(h, "setNetworkType %d", t); }
JNIEXPORT void JNICALL NM(setNetworkContentID)(JNIEnv *env, jobject o, jlong h, jstring id) { log_str(env, h, "setNetworkContentID", id); }
JNIEXPORT void JNICALL NM(nativeApplyOverlayLayerBirdView)(JNIEnv *env, jobject o, jlong h, jboolean on) { SETTING(h, "applyOverlayLayerBirdView %d", on); }
JNIEXPORT void JNICALL NM(nativeReleaseLabelFocus)(JNIEnv *env, jobject o, jlong h) { SETTING(h, "releaseLabelFocus"); }
JNIEXPORT void JNICALL NM(nativeAddLabelFocusCategory)(JNIEnv *env, jobject o, jlong h, jint c) { SETTING(h, "addLabelFocusCategory %d", c); }
JNIEXPORT void JNICALL NM(nativeRemoveLabelFocusCategory)(JNIEnv *env, jobject o, jlong h, jint c) { SETTING(h, "removeLabelFocusCategory %d", c); }

JNIEXPORT void JNICALL NM(nativeSetLabelFocusMode)(JNIEnv *env, jobject o, jlong h, jint mode, jfloat ratio) {
    SETTING(h, "setLabelFocusMode mode=%d imageCorrectionRatio=%.2f", mode, ratio);
}

JNIEXPORT void JNICALL NM(nativeSetFontMode)(JNIEnv *env, jobject o, jlong h, jint mode) {
    Engine *e = E(h);
    if (e) e->fontMode = mode;
}

JNIEXPORT jint JNICALL NM(nativeGetCurrentFontMode)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    return e ? e->fontMode : 0;
}

JNIEXPORT void JNICALL NM(nativeApplyStyleElement)(JNIEnv *env, jobject o, jlong h, jint layer, jint type,
        jint r, jint g, jint b, jfloat a, jfloat w, jint range) {
    SETTING(h, "applyStyleElement layer=%d type=%d rgb=%d,%d,%d alpha=%.2f width=%.2f range=%d", layer, type, r, g, b, a, w, range);
}

JNIEXPORT void JNICALL NM(nativeApplyTrafficColor)(JNIEnv *env, jobject o, jlong h, jint id, jint r, jint g, jint b, jfloat a) {
    SETTING(h, "applyTrafficColor id=%d rgb=%d,%d,%d alpha=%.2f", id, r, g, b, a);
}

JNIEXPORT void JNICALL NM(nativeApplyPolygonStyleElement)(JNIEnv *env, jobject o, jlong h, jint layer, jint type,
        jint r, jint g, jint b, jfloat a, jboolean visible) {
    SETTING(h, "applyPolygonStyleElement layer=%d type=%d rgb=%d,%d,%d alpha=%.2f visible=%d", layer, type, r, g, b, a, visible);
}

JNIEXPORT void JNICALL NM(nativeApplyPolylineStyleElement)(JNIEnv *env, jobject o, jlong h, jint layer, jint type,
        jint r, jint g, jint b, jfloat a, jfloat w, jboolean visible) {
    SETTING(h, "applyPolylineStyleElement layer=%d type=%d rgb=%d,%d,%d alpha=%.2f width=%.2f visible=%d", layer, type, r, g, b, a, w, visible);
}

JNIEXPORT void JNICALL NM(nativeApplyFontStyleElement)(JNIEnv *env, jobject o, jlong h, jint type, jint br, jint bg,
        jint bb, jfloat ba, jint r, jint g, jint b, jfloat a, jint size, jint scale, jfloat w, jboolean visible) {
    SETTING(h, "applyFontStyleElement type=%d border=%d,%d,%d,%.2f fill=%d,%d,%d,%.2f size=%d scale=%d width=%.2f visible=%d",
            type, br, bg, bb, ba, r, g, b, a, size, scale, w, visible);
}

/* ---- RenderScheduler ---- */

JNIEXPORT void JNICALL RS(initJni)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    if (e) set_ref(env, &e->scheduler, o);
}

JNIEXPORT void JNICALL RS(destroyJni)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    if (e) set_ref(env, &e->scheduler, NULL);
}

/* One frame: advances the pending change, then reports viewpoint, scale, animation end and idle. */
JNIEXPORT void JNICALL RS(onRenderFrame)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    int ended = 0, id;
    if (!e) return;
    id = e->animId;
    if (e->anim) {
        double f = e->dur > 0 ? (now_ms() - e->t0) / e->dur : 1, k;
        if (f >= 1) { f = 1; e->anim = 0; ended = 1; }
        k = ease(e->timing, f);
        set_view(e, e->sx + (e->ex - e->sx) * k, e->sy + (e->ey - e->sy) * k, e->sz + (e->ez - e->sz) * k,
                 e->st + (e->et - e->st) * k, e->sr + (e->er - e->sr) * k);
    }
    if (e->moved) {
        e->moved = 0;
        call(e->layerManager, "onViewpointChange", "(DDFFFZ)V", e->x, e->y, e->zoom, e->tilt, e->rot,
             (jboolean)(e->anim || e->touching));
        if (e->zoom != e->lastZoom) {
            e->lastZoom = e->zoom;
            call(e->layerManager, "onScaleChange", "(FF)V", (float)res_at(e->zoom), e->zoom);
        }
    }
    if (ended) call(e->layerManager, "onAnimationEnd", "(I)V", id);
    if (e->settle && !e->anim && !e->touching) {
        e->settle = 0;
        call(e->layerManager, "onIdle", "()V");
    }
    if (e->anim) request_frame(e);
    call(e->renderer, "requestRender", "()V");
}

/* ---- ImageTileProvider ---- */

JNIEXPORT void JNICALL TP(initJni)(JNIEnv *env, jobject o, jlong h) { SETTING(h, "imageTileProvider init"); }

JNIEXPORT void JNICALL TP(nativeNotifySuccess)(JNIEnv *env, jobject o, jlong listener, jint level, jint col, jint row, jobject bmp) {
    int w = 0, hgt = 0;
    if (bmp) {
        jclass c = (*env)->GetObjectClass(env, bmp);
        jmethodID gw = (*env)->GetMethodID(env, c, "getWidth", "()I"), gh = (*env)->GetMethodID(env, c, "getHeight", "()I");
        if (gw && gh) {
            w = (*env)->CallIntMethod(env, bmp, gw);
            hgt = (*env)->CallIntMethod(env, bmp, gh);
        }
    }
    elog("tile loaded level=%d column=%d row=%d bitmap=%dx%d", level, col, row, w, hgt);
}

JNIEXPORT void JNICALL TP(nativeNotifyFail)(JNIEnv *env, jobject o, jlong listener, jint level, jint col, jint row, jint err) {
    elog("tile failed level=%d column=%d row=%d error=%d", level, col, row, err);
}

/* ---- LayerManager ---- */

JNIEXPORT void JNICALL LM(nativeInitLayerManager)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    if (e) set_ref(env, &e->layerManager, o);
}

JNIEXPORT void JNICALL LM(nativeDestroyLayerManager)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    if (e) set_ref(env, &e->layerManager, NULL);
}

/* The map is shown: the next frame reports the viewpoint, the scale and idle. */
JNIEXPORT void JNICALL LM(nativeStart)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    if (!e) return;
    e->moved = e->settle = 1;
    e->lastZoom = (float)NONE;
}

JNIEXPORT void JNICALL LM(nativeMoveTo)(JNIEnv *env, jobject o, jlong h, jdouble x, jdouble y, jfloat z, jfloat t,
        jfloat r, jint dur, jint timing, jint id) {
    Engine *e = E(h);
    if (e) start_animation(e, x, y, z, t, r, dur, timing, id);
}

/* Centre of the bounds, and the zoom whose resolution fits them in the viewport less the padding. */
JNIEXPORT void JNICALL LM(nativeFitBounds)(JNIEnv *env, jobject o, jlong h, jdouble x0, jdouble y0, jdouble x1,
        jdouble y1, jint pad, jint dur, jint timing, jint id) {
    Engine *e = E(h);
    double w, hh, res;
    if (!e) return;
    w = maxf_(e->width - 2.0 * pad, 1);
    hh = maxf_(e->height - 2.0 * pad, 1);
    res = maxf_((x1 - x0) / w, (y1 - y0) / hh);
    start_animation(e, (x0 + x1) / 2, (y1 + y0) / 2, res > 0 ? log2d(BASE_RES / res) : e->maxZoom,
                    NONE, NONE, dur, timing, id);
}

JNIEXPORT void JNICALL LM(nativeStopAnimation)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    if (!e || !e->anim) return;
    cancel_animation(e);
    request_frame(e);
}

JNIEXPORT jboolean JNICALL LM(nativeIsAnimationInProgress)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    return e && e->anim ? JNI_TRUE : JNI_FALSE;
}

static jdoubleArray doubles(JNIEnv *env, int n, const double *v) {
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    if (a) (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
    return a;
}

JNIEXPORT jdoubleArray JNICALL LM(nativeGetViewpoint)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    double v[5];
    if (!e) return NULL;
    v[0] = e->x; v[1] = e->y; v[2] = e->zoom; v[3] = e->tilt; v[4] = e->rot;
    return doubles(env, 5, v);
}

JNIEXPORT jdoubleArray JNICALL LM(nativeGetVisibleRegion)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    double v[4], res;
    if (!e) return NULL;
    res = res_at(e->zoom);
    v[0] = e->x - e->width / 2.0 * res;
    v[1] = e->y - e->height / 2.0 * res;
    v[2] = e->x + e->width / 2.0 * res;
    v[3] = e->y + e->height / 2.0 * res;
    return doubles(env, 4, v);
}

JNIEXPORT jdoubleArray JNICALL LM(nativeGetModelPointFromViewportPoint)(JNIEnv *env, jobject o, jlong h, jfloat px, jfloat py) {
    Engine *e = E(h);
    double v[2], res;
    if (!e) return NULL;
    res = res_at(e->zoom);
    v[0] = e->x + (px - e->width / 2.0) * res;
    v[1] = e->y - (py - e->height / 2.0) * res;
    return doubles(env, 2, v);
}

JNIEXPORT jfloat JNICALL LM(nativeGetResolution)(JNIEnv *env, jobject o, jlong h, jfloat zoom) {
    Engine *e = E(h);
    if (is_nan(zoom)) {
        if (!e) return 0;
        zoom = e->zoom;
    }
    return (jfloat)res_at(zoom);
}

JNIEXPORT void JNICALL LM(nativeSetVanishingPointX)(JNIEnv *env, jobject o, jlong h, jfloat x) { SETTING(h, "setVanishingPointX %.3f", x); }

/* A new limit also clamps the current viewpoint. */
static void reclamp(Engine *e) {
    set_view(e, e->x, e->y, e->zoom, e->tilt, e->rot);
    if (e->moved) request_frame(e);
}

JNIEXPORT void JNICALL LM(nativeSetMinZoom)(JNIEnv *env, jobject o, jlong h, jfloat z) {
    Engine *e = E(h);
    if (!e) return;
    e->minZoom = z;
    reclamp(e);
}

JNIEXPORT void JNICALL LM(nativeSetMaxZoom)(JNIEnv *env, jobject o, jlong h, jfloat z) {
    Engine *e = E(h);
    if (!e) return;
    e->maxZoom = z;
    reclamp(e);
}

JNIEXPORT void JNICALL LM(nativeSetMaxTilt)(JNIEnv *env, jobject o, jlong h, jfloatArray zooms, jfloatArray tilts) {
    Engine *e = E(h);
    int n;
    if (!e || !zooms || !tilts) return;
    n = (*env)->GetArrayLength(env, zooms);
    if ((*env)->GetArrayLength(env, tilts) < n) n = (*env)->GetArrayLength(env, tilts);
    free(e->tiltZoom);
    free(e->tiltMax);
    e->tiltZoom = malloc(sizeof(float) * (n + 1));
    e->tiltMax = malloc(sizeof(float) * (n + 1));
    e->ntilt = e->tiltZoom && e->tiltMax ? n : 0;
    (*env)->GetFloatArrayRegion(env, zooms, 0, e->ntilt, e->tiltZoom);
    (*env)->GetFloatArrayRegion(env, tilts, 0, e->ntilt, e->tiltMax);
    reclamp(e);
}

JNIEXPORT void JNICALL LM(nativeSetMaxExtent)(JNIEnv *env, jobject o, jlong h, jdouble l, jdouble b, jdouble r, jdouble t) {
    Engine *e = E(h);
    if (!e) return;
    e->ext[0] = l; e->ext[1] = b; e->ext[2] = r; e->ext[3] = t;
    reclamp(e);
}

JNIEXPORT void JNICALL LM(nativeSetGestureEnabled)(JNIEnv *env, jobject o, jlong h, jint g, jboolean on) {
    Engine *e = E(h);
    if (e && g >= 0 && g < 4) e->gestures[g] = on ? 1 : 0;
}

JNIEXPORT jboolean JNICALL LM(nativeIsGestureEnabled)(JNIEnv *env, jobject o, jlong h, jint g) {
    Engine *e = E(h);
    return e && g >= 0 && g < 4 && e->gestures[g] ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL LM(nativeSetLayerVisible)(JNIEnv *env, jobject o, jlong h, jstring layer, jboolean on) {
    log_str(env, h, on ? "setLayerVisible true" : "setLayerVisible false", layer);
}

JNIEXPORT void JNICALL LM(nativeSetLanguage)(JNIEnv *env, jobject o, jlong h, jint lang) { SETTING(h, "setLanguage %d", lang); }

static int count(JNIEnv *env, jarray a) { return a ? (*env)->GetArrayLength(env, a) : 0; }

JNIEXPORT void JNICALL LM(nativeAddBuildingFocus)(JNIEnv *env, jobject o, jlong h, jdoubleArray xy) {
    SETTING(h, "addBuildingFocus points=%d", count(env, xy) / 2);
}

JNIEXPORT void JNICALL LM(nativeRemoveBuildingFocus)(JNIEnv *env, jobject o, jlong h, jdoubleArray xy) {
    SETTING(h, "removeBuildingFocus points=%d", count(env, xy) / 2);
}

JNIEXPORT void JNICALL LM(nativeClearBuildingFocus)(JNIEnv *env, jobject o, jlong h) { SETTING(h, "clearBuildingFocus"); }

JNIEXPORT void JNICALL LM(nativeApplyPoiPath)(JNIEnv *env, jobject o, jlong h, jdoubleArray xy, jdouble dist, jfloat s0, jfloat s1) {
    SETTING(h, "applyPoiPath points=%d distance=%.1f scales=%.2f..%.2f", count(env, xy) / 2, dist, s0, s1);
}

JNIEXPORT void JNICALL LM(nativeCancelPoiPath)(JNIEnv *env, jobject o, jlong h) { SETTING(h, "cancelPoiPath"); }
JNIEXPORT void JNICALL LM(nativeSetBuilding3dEnabled)(JNIEnv *env, jobject o, jlong h, jboolean on) { SETTING(h, "setBuilding3dEnabled %d", on); }
JNIEXPORT void JNICALL LM(nativeSetBuilding3dMinZoom)(JNIEnv *env, jobject o, jlong h, jint z) { SETTING(h, "setBuilding3dMinZoom %d", z); }

JNIEXPORT void JNICALL LM(nativeSetNetworkLayerLinkStates)(JNIEnv *env, jobject o, jlong h, jbyteArray states, jobjectArray links) {
    int n = 0;
    if (!E(h)) return;
    for (int i = 0; i < count(env, links); i++) {
        jobject a = (*env)->GetObjectArrayElement(env, links, i);
        n += count(env, a);
        (*env)->DeleteLocalRef(env, a);
    }
    elog("setNetworkLayerLinkStates states=%d links=%d", count(env, states), n);
}

/* Logged as "link:state" pairs. */
JNIEXPORT void JNICALL LM(nativeSetNetworkTrafficStates)(JNIEnv *env, jobject o, jlong h, jintArray links, jintArray states) {
    char buf[400] = "";
    int n = count(env, links), len = 0;
    jint *l, *s;
    if (!E(h) || n != count(env, states)) return;
    l = (*env)->GetIntArrayElements(env, links, NULL);
    s = (*env)->GetIntArrayElements(env, states, NULL);
    for (int i = 0; i < n && len < (int)sizeof buf - 24; i++) len += snprintf(buf + len, sizeof buf - len, " %d:%d", l[i], s[i]);
    (*env)->ReleaseIntArrayElements(env, links, l, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, states, s, JNI_ABORT);
    elog("setNetworkTrafficStates links=%d%s", n, buf);
}

/* ---- EventManager: one finger pans, two fingers pinch-zoom; taps and long presses ---- */

static float dist2(const float *x, const float *y) {
    return (x[1] - x[0]) * (x[1] - x[0]) + (y[1] - y[0]) * (y[1] - y[0]);
}

JNIEXPORT void JNICALL EM(nativeOnTouchEvent)(JNIEnv *env, jobject o, jlong h, jint action, jint n,
        jfloatArray xs, jfloatArray ys, jlong time) {
    Engine *e = E(h);
    float x[2] = {0, 0}, y[2] = {0, 0};
    int k = n < 2 ? n : 2;
    if (!e || k < 1 || count(env, xs) < k || count(env, ys) < k) return;
    (*env)->GetFloatArrayRegion(env, xs, 0, k, x);
    (*env)->GetFloatArrayRegion(env, ys, 0, k, y);
    switch (action) {
    case 0: /* ACTION_DOWN */
        cancel_animation(e);
        e->touching = 1;
        e->far = e->longDone = e->pinch = e->regrip = 0;
        e->downX = e->lastX = x[0];
        e->downY = e->lastY = y[0];
        e->downTime = time;
        break;
    case 5: /* ACTION_POINTER_DOWN */
        e->far = 1;
        if (k == 2) {
            e->pinch = 1;
            e->pinchD2 = dist2(x, y);
            e->pinchZoom = e->zoom;
        }
        break;
    case 2: /* ACTION_MOVE */
        if (!e->touching) break;
        if (e->pinch && k == 2) {
            float d = dist2(x, y);
            if (e->gestures[ZOOM] && e->pinchD2 > 0 && d > 0) {
                set_view(e, NONE, NONE, e->pinchZoom + 0.5 * log2d(d / e->pinchD2), NONE, NONE);
            }
        } else if (e->regrip) {
            e->regrip = 0;
        } else {
            float dx = x[0] - e->downX, dy = y[0] - e->downY;
            if (!e->far && dx * dx + dy * dy > TOUCH_SLOP * TOUCH_SLOP) e->far = 1;
            if (e->far && e->gestures[PAN]) {
                double res = res_at(e->zoom);
                set_view(e, e->x - (x[0] - e->lastX) * res, e->y + (y[0] - e->lastY) * res, NONE, NONE, NONE);
            }
        }
        if (e->far) {
            e->lastX = x[0];
            e->lastY = y[0];
        } else if (!e->longDone && time - e->downTime >= LONG_PRESS_MS) {
            e->longDone = 1;
            call(e->layerManager, "onMapLongPress", "(FF)V", e->downX, e->downY);
        }
        break;
    case 6: /* ACTION_POINTER_UP: the next move re-grips with the remaining finger */
        if (n <= 2) e->pinch = 0;
        e->regrip = 1;
        break;
    case 1: /* ACTION_UP */
        e->touching = e->pinch = 0;
        if (!e->far && !e->longDone) {
            call(e->layerManager, time - e->downTime >= LONG_PRESS_MS ? "onMapLongPress" : "onMapTap", "(FF)V", e->downX, e->downY);
        }
        break;
    case 3: /* ACTION_CANCEL */
        e->touching = e->pinch = 0;
        break;
    default:
        break;
    }
    if (e->moved || (e->settle && !e->touching)) request_frame(e);
}

/* ---- MapRenderer ---- */

JNIEXPORT void JNICALL MR(nativeInitRenderer)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    if (e) set_ref(env, &e->renderer, o);
}

JNIEXPORT void JNICALL MR(nativeDestroyRenderer)(JNIEnv *env, jobject o, jlong h) {
    Engine *e = E(h);
    if (e) set_ref(env, &e->renderer, NULL);
}

JNIEXPORT void JNICALL MR(nativeOnSurfaceCreated)(JNIEnv *env, jobject o, jlong h) { SETTING(h, "surfaceCreated"); }

JNIEXPORT void JNICALL MR(nativeOnSurfaceChanged)(JNIEnv *env, jobject o, jlong h, jint w, jint hgt) {
    Engine *e = E(h);
    if (!e) return;
    e->width = w;
    e->height = hgt;
    elog("surfaceChanged %dx%d", w, hgt);
}

JNIEXPORT void JNICALL MR(nativeOnDrawFrame)(JNIEnv *env, jobject o, jlong h) {
}

JNIEXPORT jfloatArray JNICALL MR(nativeGetViewportPointFromModelPoint)(JNIEnv *env, jobject o, jlong h, jdouble x, jdouble y) {
    Engine *e = E(h);
    float v[2];
    jfloatArray a;
    double res;
    if (!e) return NULL;
    res = res_at(e->zoom);
    v[0] = (float)(e->width / 2.0 + (x - e->x) / res);
    v[1] = (float)(e->height / 2.0 - (y - e->y) / res);
    a = (*env)->NewFloatArray(env, 2);
    if (a) (*env)->SetFloatArrayRegion(env, a, 0, 2, v);
    return a;
}

JNIEXPORT void JNICALL MR(nativeSetSystemImage)(JNIEnv *env, jobject o, jlong h, jobject img, jobject info) {
    read_file(env, h, "setSystemImage image", img);
    read_file(env, h, "setSystemImage info", info);
}
