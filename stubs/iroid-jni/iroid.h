/*
 * Stand-in for the product's native library libiroid-jni (capture engine, USB iris camera,
 * registration engine, licence client), which cannot be had here. It is plain C through JNI:
 * no real iris algorithm, every answer computed from its inputs, and no licence is ever valid.
 */
#ifndef IROID_H
#define IROID_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>

/* com.evbefen.mqel704.GemResult */
#define IDDK_OK 0
#define IDDK_INVALID_PARAM 1
#define IDDK_SENSOR_NOT_OPEN 3
#define IDDK_NOT_SUPPORTED 15
#define IDDK_CAPTURE_BUSY 19
#define IDDK_NO_CAPTURE 20
#define IDDK_IMAGE_FORMAT_NOT_SUPPORTED 24
#define IDDK_LICENSE_INVALID 0x1000066
#define IDDK_IREG_INVALID_PARAMETER 0x6000003
#define IDDK_IREG_REG_DEDUPLICATED 0x600000F
#define IDDK_STORAGE_PERSON_NOT_FOUND 0x9000007
#define IDDK_STORAGE_PERSON_ALREADY_EXISTS 0x9000008
#define IDDK_STORAGE_LOAD_USER_GALLERY_FAILED 0x9000014
#define IDDK_STORAGE_EXCEED_MAX_ALLOWED_USERS 0x9000016
#define IDDK_STORAGE_EXCEED_MAX_ALLOWED_IRIS_TEMPLATES 0x9000017
#define IDDK_STORAGE_EXCEED_MAX_ALLOWED_IRIS_TEMPLATES_PER_ID 0x9000018
#define IDDK_IS_INVALID_PARAMETER 0x8000003
#define IDDK_UVC_DEVICE_NOT_FOUND 0xE000001
#define IDDK_UVC_DEVICE_ACCESS_DENIED 0xE000003


/* One IrisCapture's native context; its address is the object's mJniContext. */
typedef struct capture_ctx {
    struct capture_ctx *next;   /* list of live contexts */
    jobject self;               /* weak global reference of the IrisCapture */
    jobject camera;             /* global reference of the IrisCamera, NULL when closed */
    int cam_info[8];            /* format, width, height, frame rate, mirror, orientation, device id, AE lock */
    int orientation, is_front;
    jobject listener;           /* global reference of the OnCaptureListener */
    jobject surface;            /* global reference of the preview Surface */
    int eye_mode;               /* 1 mono, 2 dual */
    int mode;                   /* 1 time mode, 2 frame mode */
    int time_ms, frames;        /* the two modes' parameters */
    int timeout[2];             /* ms */
    int flip;
    pthread_mutex_t lock;
    pthread_t thread;
    int thread_started;         /* a capture thread was started and is not joined yet */
    volatile int running, stop;
    unsigned char *result;      /* the last capture's best frame, NULL before one */
    int result_w, result_h, result_score, result_dual;
} capture_ctx;

/* The live context at that address, or NULL. */
capture_ctx *iroid_capture_find(jlong addr);
/* The live context of an IrisCapture object (its mJniContext), or NULL. */
capture_ctx *iroid_capture_of(JNIEnv *env, jobject capture);
/* Ends a running capture and waits for its thread (called on that thread, it does not wait). */
void iroid_capture_join(capture_ctx *c);
/*
 * A malloc'd copy of the last result image for an eye side (0 unknown, 1 right, 2 left), with its
 * size and score; NULL when the last capture did not give that side.
 */
unsigned char *iroid_capture_image(capture_ctx *c, int side, int *w, int *h, int *score);
/* Replaces one of the context's global references (camera, listener, surface) under its lock. */
void iroid_capture_set_ref(JNIEnv *env, capture_ctx *c, jobject *slot, jobject obj);
/* FNV-1a 64 of n bytes, going on from h (IROID_FNV_BASIS to begin). */
#define IROID_FNV_BASIS 0xcbf29ce484222325ULL
uint64_t iroid_fnv1a(uint64_t h, const void *p, size_t n);

/* Little-endian ints in buffers shared with Java. */
static inline int get_le(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24;
}

static inline void put_le(unsigned char *p, int v)
{
    p[0] = v & 0xff;
    p[1] = v >> 8 & 0xff;
    p[2] = v >> 16 & 0xff;
    p[3] = v >> 24 & 0xff;
}

/* The licence client: it can reach no licence server, so it always refuses. */
int iroid_licence_check(void);

#endif
