/*
 * Stand-in for the product's native library (see iroid.h): the capture context of IrisCapture,
 * its licence check and the USB iris camera it opens.
 */
#include <stdlib.h>
#include <stdint.h>
#include "iroid.h"

static pthread_mutex_t live_lock = PTHREAD_MUTEX_INITIALIZER;
static capture_ctx *live = NULL;

capture_ctx *iroid_capture_find(jlong addr)
{
    capture_ctx *c;
    pthread_mutex_lock(&live_lock);
    for (c = live; c != NULL && (jlong)(intptr_t)c != addr; c = c->next)
        ;
    pthread_mutex_unlock(&live_lock);
    return c;
}

capture_ctx *iroid_capture_of(JNIEnv *env, jobject capture)
{
    jclass cls = (*env)->GetObjectClass(env, capture);
    jfieldID fid = (*env)->GetFieldID(env, cls, "mJniContext", "J");
    return iroid_capture_find((*env)->GetLongField(env, capture, fid));
}

void iroid_capture_set_ref(JNIEnv *env, capture_ctx *c, jobject *slot, jobject obj)
{
    pthread_mutex_lock(&c->lock);
    if (*slot != NULL)
        (*env)->DeleteGlobalRef(env, *slot);
    *slot = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    pthread_mutex_unlock(&c->lock);
}

uint64_t iroid_fnv1a(uint64_t h, const void *p, size_t n)
{
    const unsigned char *b = p;
    while (n-- > 0)
        h = (h ^ *b++) * 0x100000001b3ULL;
    return h;
}

int iroid_licence_check(void)
{
    return IDDK_LICENSE_INVALID;
}

void iroid_capture_join(capture_ctx *c)
{
    pthread_t thread;
    int started;
    pthread_mutex_lock(&c->lock);
    c->stop = 1;
    thread = c->thread;
    started = c->thread_started;
    c->thread_started = 0;
    pthread_mutex_unlock(&c->lock);
    if (started && pthread_equal(thread, pthread_self()))
        pthread_detach(thread);     /* asked from the capture thread itself: it ends on its own */
    else if (started)
        pthread_join(thread, NULL);
}

/* Checks the licence and tells the IrisCapture through callBackLicenseFailNative when it fails. */
static int check_licence(JNIEnv *env, jobject thiz)
{
    int ret = iroid_licence_check();
    if (ret != IDDK_OK) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "callBackLicenseFailNative", "()V"));
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_nativeInit(JNIEnv *env, jobject thiz,
        jstring licensePath, jstring licenceDir, jstring nativeLibraryDir)
{
    capture_ctx *c = calloc(1, sizeof(capture_ctx));
    jclass cls = (*env)->GetObjectClass(env, thiz);
    pthread_mutex_init(&c->lock, NULL);
    c->self = (*env)->NewWeakGlobalRef(env, thiz);
    c->eye_mode = 2;
    c->mode = 2;
    c->frames = 3;
    c->time_ms = 10000;
    c->timeout[0] = c->timeout[1] = 10000;
    pthread_mutex_lock(&live_lock);
    c->next = live;
    live = c;
    pthread_mutex_unlock(&live_lock);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "mJniContext", "J"), (jlong)(intptr_t)c);
    return check_licence(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_reloadLicenseNative(JNIEnv *env, jobject thiz,
        jstring licensePath, jstring fullDirPath, jboolean fromTimer)
{
    return check_licence(env, thiz);
}

JNIEXPORT void JNICALL Java_com_evbefen_mqel704_IrisCapture_finalizeNative(JNIEnv *env, jobject thiz, jlong handle)
{
    capture_ctx **p, *c = NULL;
    pthread_mutex_lock(&live_lock);
    for (p = &live; *p != NULL; p = &(*p)->next) {
        if ((jlong)(intptr_t)*p == handle) {
            c = *p;
            *p = c->next;
            break;
        }
    }
    pthread_mutex_unlock(&live_lock);
    if (c == NULL)
        return;
    iroid_capture_join(c);
    (*env)->DeleteWeakGlobalRef(env, c->self);
    if (c->camera != NULL)
        (*env)->DeleteGlobalRef(env, c->camera);
    if (c->listener != NULL)
        (*env)->DeleteGlobalRef(env, c->listener);
    if (c->surface != NULL)
        (*env)->DeleteGlobalRef(env, c->surface);
    free(c->result);
    pthread_mutex_destroy(&c->lock);
    free(c);
}

/* The USB iris camera opens: it keeps the camera and reads its info (onNativeMsg 1). */
JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_setCameraNative(JNIEnv *env, jobject thiz,
        jobject camera, jint vid, jint pid, jint fd, jint usbType, jint connectedDevices, jstring fsName)
{
    capture_ctx *c = iroid_capture_of(env, thiz);
    unsigned char *info;
    jobject buf;
    int i;
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    if (vid == 0 || pid == 0)
        return IDDK_UVC_DEVICE_NOT_FOUND;
    if (fd < 0)
        return IDDK_UVC_DEVICE_ACCESS_DENIED;
    info = calloc(1, 32);
    buf = (*env)->NewDirectByteBuffer(env, info, 32);
    (*env)->CallIntMethod(env, camera, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, camera),
            "onNativeMsg", "(ILjava/nio/ByteBuffer;)I"), 1, buf);
    pthread_mutex_lock(&c->lock);
    for (i = 0; i < 8; i++)
        c->cam_info[i] = get_le(info + 4 * i);
    pthread_mutex_unlock(&c->lock);
    iroid_capture_set_ref(env, c, &c->camera, camera);
    free(info);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_closeCameraNative(JNIEnv *env, jobject thiz)
{
    capture_ctx *c = iroid_capture_of(env, thiz);
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    iroid_capture_set_ref(env, c, &c->camera, NULL);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mqel704_IrisCapture_setCameraOrientationNative(JNIEnv *env, jobject thiz,
        jint orientation, jboolean isFront)
{
    capture_ctx *c = iroid_capture_of(env, thiz);
    if (c == NULL)
        return IDDK_INVALID_PARAM;
    c->orientation = orientation;
    c->is_front = isFront;
    return IDDK_OK;
}

unsigned char *iroid_capture_image(capture_ctx *c, int side, int *w, int *h, int *score)
{
    unsigned char *img = NULL;
    int x0, y, x;
    pthread_mutex_lock(&c->lock);
    /* binocular: the frame's left half is the left eye (2), its right half the right eye (1) */
    if (c->result != NULL && (c->result_dual ? side == 1 || side == 2 : side == 0)) {
        *w = c->result_dual ? c->result_w / 2 : c->result_w;
        *h = c->result_h;
        *score = c->result_score;
        x0 = side == 1 ? c->result_w - *w : 0;
        img = malloc((size_t)*w * *h);
        for (y = 0; y < *h; y++)
            for (x = 0; x < *w; x++)
                img[y * *w + (c->flip ? *w - 1 - x : x)] = c->result[y * c->result_w + x0 + x];
    }
    pthread_mutex_unlock(&c->lock);
    return img;
}
