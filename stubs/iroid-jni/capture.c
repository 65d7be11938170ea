/*
 * Stand-in for the product's native library (see iroid.h): the capture engine of IrisCapture and
 * its settings (NativeHelperImpl). The USB iris camera sees what a folder of binary PGM images
 * shows (the system property iris.camera.frames), one frame every 33 ms, in name order.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <math.h>
#include <time.h>
#include <dirent.h>
#include "iroid.h"

/* IrisCapture.OnCaptureListener, CaptureStatus, Indication, ImageFormat */
#define MSG_ERROR 1
#define MSG_CAPTURE_STATUS_CHANGED 4
#define MSG_ENROLL_PERCENTAGE 5
#define MSG_INDICATION 16
#define STATUS_READY 1
#define STATUS_CAPTURING 2
#define STATUS_COMPLETE 3
#define STATUS_ABORT 5
#define STATUS_TIMEOUT 6
#define IND_GOOD 1
#define IND_NO_EYE 7
#define IND_TOO_BRIGHT 10
#define IND_TOO_DARK 11
#define IFORMAT_MONO_RAW 2
#define CAPTURE_FOR_VERIFYING 1
#define CAPTURE_FOR_IDENTIFYING 3
#define CAPTURE_FOR_ENROLLMENT_LIVE 4
#define IDDK_SENSOR_UNSUPPORTED_IMAGE_FORMAT 0x1000008

#define FRAME_MS 33

/* What one capture thread needs; references and IDs are made on the Java thread. */
typedef struct run {
    capture_ctx *c;
    JavaVM *vm;
    jobject self, camera;       /* global references held for the thread's life */
    jclass notification;        /* IrisCapture.Notification */
    jmethodID notify, on_event, new_notification, on_native_msg;
    char **files;
    int nfiles;
    char *dir;                  /* NULL when no result files are written */
    int capture_for, mode, param, timeout, dual;
} run;

static long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

static void check_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* Tells the listener of the moment, if there is one. */
static void notify(JNIEnv *env, run *r, int code, int value)
{
    jobject listener;
    pthread_mutex_lock(&r->c->lock);
    listener = r->c->listener != NULL ? (*env)->NewLocalRef(env, r->c->listener) : NULL;
    pthread_mutex_unlock(&r->c->lock);
    if (listener == NULL)
        return;
    (*env)->CallIntMethod(env, listener, r->notify, code, value);
    check_exception(env);
    (*env)->DeleteLocalRef(env, listener);
}

/* IrisCamera.onNativeMsg(type, buffer); a NULL data sends a null buffer, else a 4-byte int. */
static void camera_msg(JNIEnv *env, run *r, int type, const int *data)
{
    unsigned char b[4];
    jobject buf = NULL;
    if (data != NULL) {
        put_le(b, *data);
        buf = (*env)->NewDirectByteBuffer(env, b, 4);
    }
    (*env)->CallIntMethod(env, r->camera, r->on_native_msg, type, buf);
    check_exception(env);
    if (buf != NULL)
        (*env)->DeleteLocalRef(env, buf);
}

/* The error goes through IrisCapture.onEventFromNative(MSG_ERROR, new Notification(MSG_ERROR, code)). */
static void send_error(JNIEnv *env, run *r, int code)
{
    jobject n = (*env)->NewObject(env, r->notification, r->new_notification, MSG_ERROR, code);
    (*env)->CallIntMethod(env, r->self, r->on_event, MSG_ERROR, n);
    check_exception(env);
    (*env)->DeleteLocalRef(env, n);
}

/* Reads a binary PGM (P5, maxval up to 255); NULL when the file cannot be read as one. */
static unsigned char *read_pgm(const char *path, int *w, int *h)
{
    FILE *f = fopen(path, "rb");
    unsigned char *px = NULL;
    int v[3], i, ch;
    if (f == NULL)
        return NULL;
    if (fgetc(f) != 'P' || fgetc(f) != '5')
        goto out;
    for (i = 0; i < 3; i++) {
        while ((ch = fgetc(f)) == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '#')
            if (ch == '#')
                while ((ch = fgetc(f)) != '\n' && ch != EOF)
                    ;
        ungetc(ch, f);
        if (fscanf(f, "%d", &v[i]) != 1 || v[i] <= 0)
            goto out;
    }
    if (v[2] > 255 || fgetc(f) == EOF)
        goto out;
    px = malloc((size_t)v[0] * v[1]);
    if (fread(px, 1, (size_t)v[0] * v[1], f) != (size_t)v[0] * v[1]) {
        free(px);
        px = NULL;
        goto out;
    }
    *w = v[0];
    *h = v[1];
out:
    fclose(f);
    return px;
}

static void write_pgm(const char *dir, const char *name, const unsigned char *px, int w, int h)
{
    char path[4096];
    FILE *f;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    if ((f = fopen(path, "wb")) == NULL)
        return;
    fprintf(f, "P5\n%d %d\n255\n", w, h);
    fwrite(px, 1, (size_t)w * h, f);
    fclose(f);
}

static void free_run(JNIEnv *env, run *r)
{
    int i;
    for (i = 0; i < r->nfiles; i++)
        free(r->files[i]);
    free(r->files);
    free(r->dir);
    (*env)->DeleteGlobalRef(env, r->camera);
    (*env)->DeleteGlobalRef(env, r->notification);
    (*env)->DeleteGlobalRef(env, r->self);
    free(r);
}

static void *capture_thread(void *arg)
{
    run *r = arg;
    capture_ctx *c = r->c;
    JavaVM *vm = r->vm;
    JNIEnv *env;
    unsigned char *best = NULL, *px;
    int best_w = 0, best_h = 0, best_score = -1, good = 0, i = 0, w, h, status, side;
    long start, elapsed;

    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    notify(env, r, MSG_CAPTURE_STATUS_CHANGED, STATUS_READY);
    notify(env, r, MSG_CAPTURE_STATUS_CHANGED, STATUS_CAPTURING);
    start = now_ms();
    while (!(r->mode == 2 && good >= r->param)) {
        /* frame i arrives at i * 33 ms */
        while (!c->stop && now_ms() - start < (long)i * FRAME_MS) {
            struct timespec ts = { 0, 2000000 };
            nanosleep(&ts, NULL);
        }
        elapsed = now_ms() - start;
        if (c->stop || i >= r->nfiles || (good == 0 && elapsed >= r->timeout) || (r->mode == 1 && elapsed >= r->param))
            break;
        px = read_pgm(r->files[i++], &w, &h);
        if (px == NULL) {
            send_error(env, r, IDDK_SENSOR_UNSUPPORTED_IMAGE_FORMAT);
            continue;
        }
        {
            double sum = 0, sq = 0, var, sd;
            int k, n = w * h, mean, ind, score;
            for (k = 0; k < n; k++) {
                sum += px[k];
                sq += (double)px[k] * px[k];
            }
            var = sq / n - (sum / n) * (sum / n);
            sd = var > 0 ? sqrt(var) : 0;
            mean = (int)lround(sum / n);
            camera_msg(env, r, 4, &mean);
            ind = sum / n < 40 ? IND_TOO_DARK : sum / n > 215 ? IND_TOO_BRIGHT : sd < 10 ? IND_NO_EYE : IND_GOOD;
            notify(env, r, MSG_INDICATION, ind);
            if (ind != IND_GOOD) {
                free(px);
                continue;
            }
            /* quality from the contrast: the standard deviation against its largest, 127.5 */
            score = sd >= 127.5 ? 100 : (int)lround(sd * 100 / 127.5);
            good++;
            if (score > best_score) {
                free(best);
                best = px;
                best_w = w;
                best_h = h;
                best_score = score;
            } else {
                free(px);
            }
            if (r->capture_for == CAPTURE_FOR_ENROLLMENT_LIVE) {
                int share = r->mode == 2 ? good * 100 / r->param : (int)(elapsed * 100 / r->param);
                notify(env, r, MSG_ENROLL_PERCENTAGE, share > 100 ? 100 : share);
            }
        }
    }
    status = c->stop ? STATUS_ABORT : best != NULL ? STATUS_COMPLETE : STATUS_TIMEOUT;
    if (status == STATUS_COMPLETE) {
        pthread_mutex_lock(&c->lock);
        free(c->result);
        c->result = best;
        c->result_w = best_w;
        c->result_h = best_h;
        c->result_score = best_score;
        c->result_dual = r->dual;
        pthread_mutex_unlock(&c->lock);
        best = NULL;
        for (side = r->dual ? 1 : 0; r->dir != NULL && side <= (r->dual ? 2 : 0); side++) {
            int s;
            px = iroid_capture_image(c, side, &w, &h, &s);
            write_pgm(r->dir, side == 0 ? "unknown.pgm" : side == 1 ? "right.pgm" : "left.pgm", px, w, h);
            free(px);
        }
    }
    free(best);
    camera_msg(env, r, 3, NULL);
    pthread_mutex_lock(&c->lock);
    c->running = 0;
    pthread_mutex_unlock(&c->lock);
    notify(env, r, MSG_CAPTURE_STATUS_CHANGED, status);
    free_run(env, r);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static int by_name(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* The .pgm files of the folder in the system property iris.camera.frames, in name order. */
static void list_frames(JNIEnv *env, run *r)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jstring key = (*env)->NewStringUTF(env, "iris.camera.frames");
    jstring val = (*env)->CallStaticObjectMethod(env, sys, (*env)->GetStaticMethodID(env, sys,
            "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), key);
    const char *dir;
    DIR *d;
    struct dirent *e;
    size_t n;
    if (val == NULL)
        return;
    dir = (*env)->GetStringUTFChars(env, val, NULL);
    if (*dir != '\0' && (d = opendir(dir)) != NULL) {
        while ((e = readdir(d)) != NULL) {
            n = strlen(e->d_name);
            if (e->d_name[0] == '.' || n < 5 || strcasecmp(e->d_name + n - 4, ".pgm") != 0)
                continue;
            r->files = realloc(r->files, sizeof(char *) * (r->nfiles + 1));
            r->files[r->nfiles] = malloc(strlen(dir) + n + 2);
            sprintf(r->files[r->nfiles++], "%s/%s", dir, e->d_name);
        }
        closedir(d);
        if (r->nfiles > 0)
            qsort(r->files, r->nfiles, sizeof(char *), by_name);
    }
    (*env)->ReleaseStringUTFChars(env, val, dir);
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_setCaptureListenerNative(JNIEnv *env, jobject thiz,
        jobject listener)
{
    capture_ctx *c = iroid_capture_of(env, thiz);
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    iroid_capture_set_ref(env, c, &c->listener, listener);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_startCaptureNative(JNIEnv *env, jobject thiz,
        jstring imgPath, jint captureFor)
{
    capture_ctx *c = iroid_capture_of(env, thiz);
    jobject camera;
    pthread_t old;
    int ret = IDDK_OK, old_started;
    run *r;
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    pthread_mutex_lock(&c->lock);
    if (c->camera == NULL)
        ret = IDDK_SENSOR_NOT_OPEN;
    else if (c->running)
        ret = IDDK_CAPTURE_BUSY;
    else if (captureFor != CAPTURE_FOR_VERIFYING && captureFor != CAPTURE_FOR_IDENTIFYING
            && captureFor != CAPTURE_FOR_ENROLLMENT_LIVE)
        ret = IDDK_INVALID_PARAM;
    if (ret != IDDK_OK) {
        pthread_mutex_unlock(&c->lock);
        return ret;
    }
    /* claimed: the last capture's thread has ended its work and is only waited for */
    c->running = 1;
    c->stop = 0;
    camera = (*env)->NewGlobalRef(env, c->camera);
    old = c->thread;
    old_started = c->thread_started;
    c->thread_started = 0;
    pthread_mutex_unlock(&c->lock);
    if (old_started) {
        if (pthread_equal(old, pthread_self()))
            pthread_detach(old);
        else
            pthread_join(old, NULL);
    }

    ret = (*env)->CallIntMethod(env, camera, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, camera),
            "startPreview", "()I"));
    if ((*env)->ExceptionCheck(env) || ret != IDDK_OK) {
        (*env)->DeleteGlobalRef(env, camera);
        pthread_mutex_lock(&c->lock);
        c->running = 0;
        pthread_mutex_unlock(&c->lock);
        return ret;
    }

    r = calloc(1, sizeof(run));
    r->c = c;
    (*env)->GetJavaVM(env, &r->vm);
    r->self = (*env)->NewGlobalRef(env, thiz);
    r->camera = camera;
    r->notification = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/evbefen/mqel704/IrisCapture$Notification"));
    r->new_notification = (*env)->GetMethodID(env, r->notification, "<init>", "(II)V");
    r->notify = (*env)->GetMethodID(env, (*env)->FindClass(env, "com/evbefen/mqel704/IrisCapture$OnCaptureListener"),
            "onCaptureNotify", "(II)I");
    r->on_event = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onEventFromNative",
            "(ILjava/lang/Object;)I");
    r->on_native_msg = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, camera), "onNativeMsg",
            "(ILjava/nio/ByteBuffer;)I");
    list_frames(env, r);
    if (imgPath != NULL) {
        const char *dir = (*env)->GetStringUTFChars(env, imgPath, NULL);
        if (*dir != '\0')
            r->dir = strdup(dir);
        (*env)->ReleaseStringUTFChars(env, imgPath, dir);
    }
    r->capture_for = captureFor;
    pthread_mutex_lock(&c->lock);
    r->mode = c->mode;
    r->param = c->mode == 1 ? c->time_ms : c->frames;
    r->timeout = c->timeout[0];
    r->dual = c->eye_mode == 2;
    free(c->result);
    c->result = NULL;
    c->thread_started = pthread_create(&c->thread, NULL, capture_thread, r) == 0;
    pthread_mutex_unlock(&c->lock);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_stopCaptureNative(JNIEnv *env, jobject thiz)
{
    capture_ctx *c = iroid_capture_of(env, thiz);
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    iroid_capture_join(c);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_getResultImagesNative(JNIEnv *env, jobject thiz,
        jobject data, jint side)
{
    capture_ctx *c = iroid_capture_of(env, thiz);
    jclass cls;
    unsigned char *img;
    jbyteArray pixels;
    int w, h, score;
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    cls = (*env)->GetObjectClass(env, data);
    if ((*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, cls, "getFormat", "()I")) != IFORMAT_MONO_RAW)
        return IDDK_IMAGE_FORMAT_NOT_SUPPORTED;
    if ((img = iroid_capture_image(c, side, &w, &h, &score)) == NULL)
        return IDDK_NO_CAPTURE;
    pixels = (*env)->NewByteArray(env, w * h);
    (*env)->SetByteArrayRegion(env, pixels, 0, w * h, (const jbyte *)img);
    free(img);
    (*env)->CallVoidMethod(env, data, (*env)->GetMethodID(env, cls, "setImage", "(IIII[B)V"),
            (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, cls, "getKind", "()I")),
            IFORMAT_MONO_RAW, w, h, pixels);
    (*env)->CallVoidMethod(env, data, (*env)->GetMethodID(env, cls, "setTotalScore", "(I)V"), score);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_setBinocularNative(JNIEnv *env, jobject thiz,
        jboolean binocular)
{
    capture_ctx *c = iroid_capture_of(env, thiz);
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    c->eye_mode = binocular ? 2 : 1;
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_setPreviewLayoutNative(JNIEnv *env, jobject thiz,
        jobject surface)
{
    capture_ctx *c = iroid_capture_of(env, thiz);
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    iroid_capture_set_ref(env, c, &c->surface, surface);
    return IDDK_OK;
}

/* The direct buffer's bytes when it holds at least n, else NULL. */
static unsigned char *buffer_of(JNIEnv *env, jobject buffer, jlong n)
{
    if (buffer == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < n)
        return NULL;
    return (*env)->GetDirectBufferAddress(env, buffer);
}

/* CaptureSetting: capture modes and eye modes. */
JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_NativeHelperImpl_doJniCommandNative(JNIEnv *env, jobject thiz,
        jlong jniHandle, jint type, jobject buffer, jstring str)
{
    capture_ctx *c = iroid_capture_find(jniHandle);
    unsigned char *b;
    int v;
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    switch (type) {
    case 1: case 2: case 3:
        if ((b = buffer_of(env, buffer, 4)) == NULL || (v = get_le(b)) <= 0 || (type == 3 && v > 2))
            return IDDK_INVALID_PARAM;
        if (type == 3) {
            c->eye_mode = v;
        } else {
            c->mode = type;
            *(type == 1 ? &c->time_ms : &c->frames) = v;
        }
        return IDDK_OK;
    case 4:
        if ((b = buffer_of(env, buffer, 2)) == NULL)
            return IDDK_INVALID_PARAM;
        b[0] = 1;
        b[1] = 2;
        return 2;
    case 5:
        return c->eye_mode;
    case 7:
        return c->time_ms;
    case 8:
        return c->frames;
    case 9:
        return c->mode;
    }
    return IDDK_NOT_SUPPORTED;
}

/* Timeouts, the camera's preview size and flipping of the result images. */
JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_NativeHelperImpl_doCommandNative(JNIEnv *env, jobject thiz,
        jlong jniHandle, jint type, jobject buffer)
{
    capture_ctx *c = iroid_capture_find(jniHandle);
    unsigned char *b;
    int ret = IDDK_OK;
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    switch (type) {
    case 3:
        if ((b = buffer_of(env, buffer, 8)) == NULL || get_le(b) <= 0 || get_le(b + 4) <= 0)
            return IDDK_INVALID_PARAM;
        c->timeout[0] = get_le(b);
        c->timeout[1] = get_le(b + 4);
        return IDDK_OK;
    case 7:
        if ((b = buffer_of(env, buffer, 8)) == NULL)
            return IDDK_INVALID_PARAM;
        pthread_mutex_lock(&c->lock);
        if (c->camera == NULL) {
            ret = IDDK_SENSOR_NOT_OPEN;
        } else {
            put_le(b, c->cam_info[1]);
            put_le(b + 4, c->cam_info[2]);
        }
        pthread_mutex_unlock(&c->lock);
        return ret;
    case 20:
        if ((b = buffer_of(env, buffer, 4)) == NULL || (get_le(b) != 0 && get_le(b) != 1))
            return IDDK_INVALID_PARAM;
        pthread_mutex_lock(&c->lock);
        c->flip = get_le(b);
        pthread_mutex_unlock(&c->lock);
        return IDDK_OK;
    }
    return IDDK_NOT_SUPPORTED;
}
