/*
 * Stand-in for the registration engine of the product's native library libiroid-jni (IrisReg,
 * IRegSetting and com.evbefen.mirisreg704.NativeHelperImpl), which cannot be had here. No real
 * iris algorithm: an eye image's code is a 32 x 16 grid of block means, each compared with the
 * image's mean (512 bits); the distance of two templates is the smallest fraction of differing
 * bits between codes of the same eye side (side 0, unknown, pairs with any). No licence is ever
 * valid; the registration runs all the same.
 *
 * Template bytes: "IRTP", format version (u16), creator version (u32), code count (u16), all
 * little-endian, then per code its eye side (1 byte) and 64 code bytes.
 * Gallery file (host byte order): "IRGL", the password's FNV-1a hash (u64), the enrollee count
 * (u32), then per enrollee its label length (u16), label, code count (u16) and codes (side + 64
 * bytes each).
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <math.h>
#include "iroid.h"

#define IDDK_STORAGE_FAILED 0x9000001

#define CODE_BYTES 64
#define TPL_HEAD 12
#define TPL_VERSION 1
#define CREATOR_VERSION 33640094 /* IrisCapture.getSdkVersion() */
#define MAX_IDS 100
#define MAX_TEMPLATES 150
#define MAX_TEMPLATES_PER_ID 2

typedef struct { unsigned char side, bits[CODE_BYTES]; } code_t;
typedef struct { char *label; int n; code_t *codes; } enrollee_t;

typedef struct {
    pthread_mutex_t lock;
    enrollee_t *people;         /* in enrolment order */
    int count, used;            /* enrollees, codes */
    float threshold;
    int dedup;
    jlong capture;              /* attached capture context, 0 for none */
    char *path;                 /* loaded gallery file, NULL before one */
    uint64_t pwd;               /* its password's hash */
} reg_ctx;

static int get16(const unsigned char *p) { return p[0] | p[1] << 8; }
static void put16(unsigned char *p, int v) { p[0] = v; p[1] = v >> 8; }

static reg_ctx *reg_of(JNIEnv *env, jobject thiz)
{
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mJniContext", "J");
    return (reg_ctx *)(intptr_t)(*env)->GetLongField(env, thiz, fid);
}

/* An eye image's code: bit by * 32 + bx is set when block (bx, by)'s mean is above the image's. */
static void make_code(const unsigned char *img, int w, int h, int side, code_t *c)
{
    uint64_t total = 0, sum;
    int i, x, y, bx, by, x0, x1, y0, y1;
    for (i = 0; i < w * h; i++)
        total += img[i];
    memset(c, 0, sizeof *c);
    c->side = side;
    for (by = 0; by < 16; by++)
        for (bx = 0; bx < 32; bx++) {
            x0 = bx * w / 32, x1 = (bx + 1) * w / 32, y0 = by * h / 16, y1 = (by + 1) * h / 16;
            for (sum = 0, y = y0; y < y1; y++)
                for (x = x0; x < x1; x++)
                    sum += img[y * w + x];
            if (sum * w * h > total * (x1 - x0) * (y1 - y0))
                c->bits[by * 4 + bx / 8] |= 1 << bx % 8;
        }
}

/* The attached capture's codes for each eye side its last result gave (or only `side`). */
static int capture_codes(reg_ctx *r, int side, code_t *out)
{
    capture_ctx *c = r->capture ? iroid_capture_find(r->capture) : NULL;
    int n = 0, s, w, h, score;
    unsigned char *img;
    for (s = 0; c != NULL && s <= 2; s++) {
        if (side >= 0 && s != side)
            continue;
        img = iroid_capture_image(c, s, &w, &h, &score);
        if (img != NULL && w >= 32 && h >= 16)
            make_code(img, w, h, s, &out[n++]);
        free(img);
    }
    return n;
}

/* The codes of template bytes (malloc'd into *out), or -1 when they are no template. */
static int tpl_parse(const unsigned char *b, jlong len, code_t **out)
{
    int n, i;
    code_t *c;
    if (b == NULL || len < TPL_HEAD || memcmp(b, "IRTP", 4) != 0 || get16(b + 4) != TPL_VERSION)
        return -1;
    n = get16(b + 10);
    if (n < 1 || len != TPL_HEAD + n * (jlong)sizeof(code_t))
        return -1;
    c = malloc(n * sizeof(code_t));
    memcpy(c, b + TPL_HEAD, n * sizeof(code_t));
    for (i = 0; i < n; i++)
        if (c[i].side > 2) {
            free(c);
            return -1;
        }
    *out = c;
    return n;
}

static int tpl_of_array(JNIEnv *env, jbyteArray a, code_t **out)
{
    jbyte *b;
    int n;
    if (a == NULL)
        return -1;
    b = (*env)->GetByteArrayElements(env, a, NULL);
    n = tpl_parse((unsigned char *)b, (*env)->GetArrayLength(env, a), out);
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
    return n;
}

static jbyteArray tpl_bytes(JNIEnv *env, const code_t *codes, int n)
{
    int len = TPL_HEAD + n * sizeof(code_t);
    unsigned char *b = malloc(len);
    jbyteArray a = (*env)->NewByteArray(env, len);
    memcpy(b, "IRTP", 4);
    put16(b + 4, TPL_VERSION);
    put_le(b + 6, CREATOR_VERSION);
    put16(b + 10, n);
    memcpy(b + TPL_HEAD, codes, n * sizeof(code_t));
    (*env)->SetByteArrayRegion(env, a, 0, len, (jbyte *)b);
    free(b);
    return a;
}

static float distance(const code_t *a, int na, const code_t *b, int nb)
{
    int best = 8 * CODE_BYTES + 1, i, j, k, d;
    for (i = 0; i < na; i++)
        for (j = 0; j < nb; j++) {
            if (a[i].side != 0 && b[j].side != 0 && a[i].side != b[j].side)
                continue;
            for (d = 0, k = 0; k < CODE_BYTES; k++)
                d += __builtin_popcount(a[i].bits[k] ^ b[j].bits[k]);
            if (d < best)
                best = d;
        }
    return best > 8 * CODE_BYTES ? 1.0f : best / (8.0f * CODE_BYTES); /* 1: no pair of sides */
}

static int find(reg_ctx *r, const char *label)
{
    int i;
    for (i = 0; i < r->count && strcmp(r->people[i].label, label) != 0; i++)
        ;
    return i < r->count ? i : -1;
}

static void clear_gallery(reg_ctx *r)
{
    int i;
    for (i = 0; i < r->count; i++) {
        free(r->people[i].label);
        free(r->people[i].codes);
    }
    free(r->people);
    r->people = NULL;
    r->count = r->used = 0;
}

static int save(reg_ctx *r)
{
    FILE *f;
    uint32_t count = r->count;
    uint16_t len, n;
    int i, ok;
    if (r->path == NULL)
        return IDDK_OK;
    if ((f = fopen(r->path, "wb")) == NULL)
        return IDDK_STORAGE_FAILED;
    fwrite("IRGL", 1, 4, f);
    fwrite(&r->pwd, sizeof r->pwd, 1, f);
    fwrite(&count, sizeof count, 1, f);
    for (i = 0; i < r->count; i++) {
        len = strlen(r->people[i].label);
        n = r->people[i].n;
        fwrite(&len, sizeof len, 1, f);
        fwrite(r->people[i].label, 1, len, f);
        fwrite(&n, sizeof n, 1, f);
        fwrite(r->people[i].codes, sizeof(code_t), n, f);
    }
    ok = !ferror(f);
    return fclose(f) == 0 && ok ? IDDK_OK : IDDK_STORAGE_FAILED;
}

/* Reads the gallery file at path, or makes an empty one there when there is none. */
static int load(reg_ctx *r, const char *path, uint64_t pwd)
{
    FILE *f = fopen(path, "rb");
    reg_ctx g = { .count = 0 };
    char magic[4];
    uint64_t h;
    uint32_t count;
    uint16_t len, n = 0;
    int ok = 1, made = f == NULL, i, j;
    if (made && (errno != ENOENT || (f = fopen(path, "wb")) == NULL))
        return IDDK_STORAGE_LOAD_USER_GALLERY_FAILED;
    if (!made) {
        ok = fread(magic, 1, 4, f) == 4 && memcmp(magic, "IRGL", 4) == 0 && fread(&h, sizeof h, 1, f) == 1
            && h == pwd && fread(&count, sizeof count, 1, f) == 1 && count <= MAX_IDS;
        g.people = ok ? calloc(count, sizeof(enrollee_t)) : NULL;
        for (i = 0; ok && i < (int)count; i++, g.count++) {
            enrollee_t *e = &g.people[i];
            ok = fread(&len, sizeof len, 1, f) == 1 && (e->label = calloc(len + 1, 1)) != NULL
                && fread(e->label, 1, len, f) == len && fread(&n, sizeof n, 1, f) == 1
                && n >= 1 && n <= MAX_TEMPLATES_PER_ID && (e->codes = malloc(n * sizeof(code_t))) != NULL
                && fread(e->codes, sizeof(code_t), n, f) == n;
            for (e->n = n, j = 0; ok && j < n; j++)
                ok = e->codes[j].side <= 2;
            g.used += n;
        }
    }
    fclose(f);
    if (!ok) {
        clear_gallery(&g);
        return IDDK_STORAGE_LOAD_USER_GALLERY_FAILED;
    }
    clear_gallery(r);
    r->people = g.people;
    r->count = g.count;
    r->used = g.used;
    free(r->path);
    r->path = strdup(path);
    r->pwd = pwd;
    return made ? save(r) : IDDK_OK;
}

/* Adds every gallery match of the codes to the list, best first. */
static int identify(JNIEnv *env, reg_ctx *r, const code_t *codes, int n, jobject list)
{
    jclass cls = (*env)->FindClass(env, "com/evbefen/mirisreg704/MatchResult");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;FI)V");
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    int *idx = malloc((r->count + 1) * sizeof(int)), m = 0, i, j;
    float *dist = malloc((r->count + 1) * sizeof(float)), d;
    for (i = 0; i < r->count; i++) {
        d = distance(codes, n, r->people[i].codes, r->people[i].n);
        if (d > r->threshold)
            continue;
        for (j = m++; j > 0 && dist[j - 1] > d; j--) {
            dist[j] = dist[j - 1];
            idx[j] = idx[j - 1];
        }
        dist[j] = d;
        idx[j] = i;
    }
    for (i = 0; i < m; i++) {
        jstring label = (*env)->NewStringUTF(env, r->people[idx[i]].label);
        jobject res = (*env)->NewObject(env, cls, init, label, dist[i], (jint)lroundf(100 * (1 - dist[i])));
        (*env)->CallBooleanMethod(env, list, add, res);
        (*env)->DeleteLocalRef(env, res);
        (*env)->DeleteLocalRef(env, label);
    }
    free(idx);
    free(dist);
    return IDDK_OK;
}

/* Enrols the template bytes of buf, or the attached capture's codes when buf is NULL. */
static int enroll(JNIEnv *env, jobject thiz, jstring jlabel, jobject buf)
{
    reg_ctx *r = reg_of(env, thiz);
    code_t local[3], *codes = local;
    const char *label;
    int n = 0, i, ret = IDDK_OK;
    enrollee_t *e;
    if (jlabel == NULL || (*env)->GetStringUTFLength(env, jlabel) == 0)
        return IDDK_IREG_INVALID_PARAMETER;
    label = (*env)->GetStringUTFChars(env, jlabel, NULL);
    pthread_mutex_lock(&r->lock);
    if (find(r, label) >= 0)
        ret = IDDK_STORAGE_PERSON_ALREADY_EXISTS;
    else if (buf != NULL) {
        jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buf), "getData", "()[B");
        if ((n = tpl_of_array(env, (*env)->CallObjectMethod(env, buf, get), &codes)) < 0)
            ret = IDDK_IREG_INVALID_PARAMETER;
    } else if ((n = capture_codes(r, -1, codes)) == 0)
        ret = IDDK_NO_CAPTURE;
    if (ret == IDDK_OK) {
        if (r->count >= MAX_IDS)
            ret = IDDK_STORAGE_EXCEED_MAX_ALLOWED_USERS;
        else if (n > MAX_TEMPLATES_PER_ID)
            ret = IDDK_STORAGE_EXCEED_MAX_ALLOWED_IRIS_TEMPLATES_PER_ID;
        else if (r->used + n > MAX_TEMPLATES)
            ret = IDDK_STORAGE_EXCEED_MAX_ALLOWED_IRIS_TEMPLATES;
        for (i = 0; ret == IDDK_OK && r->dedup && i < r->count; i++)
            if (distance(codes, n, r->people[i].codes, r->people[i].n) <= r->threshold)
                ret = IDDK_IREG_REG_DEDUPLICATED;
    }
    if (ret == IDDK_OK) {
        r->people = realloc(r->people, (r->count + 1) * sizeof(enrollee_t));
        e = &r->people[r->count++];
        e->label = strdup(label);
        e->n = n;
        e->codes = malloc(n * sizeof(code_t));
        memcpy(e->codes, codes, n * sizeof(code_t));
        r->used += n;
        if ((ret = save(r)) != IDDK_OK) {
            r->used -= n;
            free(e->label);
            free(e->codes);
            r->count--;
        }
    }
    pthread_mutex_unlock(&r->lock);
    (*env)->ReleaseStringUTFChars(env, jlabel, label);
    if (codes != local)
        free(codes);
    return ret;
}

/* The enrollee's index under the lock, or -1 (then the lock is not held). */
static int lock_enrollee(JNIEnv *env, reg_ctx *r, jstring jlabel)
{
    const char *label;
    int i;
    if (jlabel == NULL)
        return -1;
    label = (*env)->GetStringUTFChars(env, jlabel, NULL);
    pthread_mutex_lock(&r->lock);
    i = find(r, label);
    (*env)->ReleaseStringUTFChars(env, jlabel, label);
    if (i < 0)
        pthread_mutex_unlock(&r->lock);
    return i;
}

static void set_data(JNIEnv *env, jobject buf, jbyteArray data)
{
    (*env)->CallVoidMethod(env, buf, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buf), "setData", "([B)V"), data);
}

static void set_int(JNIEnv *env, jobject o, const char *name, int v)
{
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), v);
}

/* ---- IrisReg ---- */

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_nativeInit(JNIEnv *env, jobject thiz)
{
    reg_ctx *r = calloc(1, sizeof(reg_ctx));
    pthread_mutex_init(&r->lock, NULL);
    r->threshold = 0.32f;
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mJniContext", "J"),
            (jlong)(intptr_t)r);
    return iroid_licence_check();
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_reloadLicenseNative(JNIEnv *env, jobject thiz)
{
    return iroid_licence_check();
}

JNIEXPORT void JNICALL Java_com_evbefen_mirisreg704_IrisReg_releaseNative(JNIEnv *env, jobject thiz)
{
    reg_ctx *r = reg_of(env, thiz);
    pthread_mutex_lock(&r->lock);
    clear_gallery(r);
    r->capture = 0;
    free(r->path);
    r->path = NULL;
    pthread_mutex_unlock(&r->lock);
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_compareTemplates(JNIEnv *env, jobject thiz,
        jbyteArray t1, jbyteArray t2, jobject score)
{
    code_t *a, *b;
    int na, nb;
    if (score == NULL || (na = tpl_of_array(env, t1, &a)) < 0)
        return IDDK_IREG_INVALID_PARAMETER;
    if ((nb = tpl_of_array(env, t2, &b)) < 0) {
        free(a);
        return IDDK_IREG_INVALID_PARAMETER;
    }
    (*env)->CallVoidMethod(env, score, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, score), "setValue", "(F)V"),
            distance(a, na, b, nb));
    free(a);
    free(b);
    return IDDK_OK;
}

static jint identify_capture(JNIEnv *env, jobject thiz, jobject results)
{
    reg_ctx *r = reg_of(env, thiz);
    code_t codes[3];
    int n, ret = IDDK_NO_CAPTURE;
    pthread_mutex_lock(&r->lock);
    if ((n = capture_codes(r, -1, codes)) > 0)
        ret = identify(env, r, codes, n, results);
    pthread_mutex_unlock(&r->lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_identifyCaptureNative(JNIEnv *env, jobject thiz, jobject results)
{
    return identify_capture(env, thiz, results);
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_identifyNative(JNIEnv *env, jobject thiz, jobject results)
{
    return identify_capture(env, thiz, results);
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_identifyTemplateNative(JNIEnv *env, jobject thiz,
        jbyteArray tpl, jobject results)
{
    reg_ctx *r = reg_of(env, thiz);
    code_t *codes;
    int n = tpl_of_array(env, tpl, &codes);
    if (n < 0)
        return IDDK_IREG_INVALID_PARAMETER;
    pthread_mutex_lock(&r->lock);
    identify(env, r, codes, n, results);
    pthread_mutex_unlock(&r->lock);
    free(codes);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_verifyCapture(JNIEnv *env, jobject thiz,
        jstring label, jobject matched)
{
    reg_ctx *r = reg_of(env, thiz);
    code_t codes[3];
    int i, n, ret = IDDK_NO_CAPTURE;
    if (matched == NULL || label == NULL)
        return IDDK_IREG_INVALID_PARAMETER;
    if ((i = lock_enrollee(env, r, label)) < 0)
        return IDDK_STORAGE_PERSON_NOT_FOUND;
    if ((n = capture_codes(r, -1, codes)) > 0) {
        ret = IDDK_OK;
        (*env)->SetBooleanField(env, matched, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, matched), "value", "Z"),
                distance(codes, n, r->people[i].codes, r->people[i].n) <= r->threshold);
    }
    pthread_mutex_unlock(&r->lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_enrollCapture(JNIEnv *env, jobject thiz, jstring label)
{
    return enroll(env, thiz, label, NULL);
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_enrollTemplate(JNIEnv *env, jobject thiz,
        jstring label, jobject buf)
{
    return buf == NULL ? IDDK_IREG_INVALID_PARAMETER : enroll(env, thiz, label, buf);
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_unenroll(JNIEnv *env, jobject thiz, jstring label)
{
    reg_ctx *r = reg_of(env, thiz);
    int i = lock_enrollee(env, r, label), ret;
    enrollee_t e;
    if (i < 0)
        return IDDK_STORAGE_PERSON_NOT_FOUND;
    e = r->people[i];
    memmove(&r->people[i], &r->people[i + 1], (r->count - i - 1) * sizeof(enrollee_t));
    r->count--;
    r->used -= e.n;
    free(e.label);
    free(e.codes);
    ret = save(r);
    pthread_mutex_unlock(&r->lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_getGalleryInfoNative(JNIEnv *env, jobject thiz, jobject info)
{
    reg_ctx *r = reg_of(env, thiz);
    pthread_mutex_lock(&r->lock);
    set_int(env, info, "usedIrisTemplates", r->used);
    pthread_mutex_unlock(&r->lock);
    set_int(env, info, "maxIrisTemplates", MAX_TEMPLATES);
    set_int(env, info, "maxIds", MAX_IDS);
    set_int(env, info, "maxIrisTemplatesPerId", MAX_TEMPLATES_PER_ID);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_getAllIDsNative(JNIEnv *env, jobject thiz, jobject ids)
{
    reg_ctx *r = reg_of(env, thiz);
    jmethodID add;
    int i;
    if (ids == NULL)
        return IDDK_IREG_INVALID_PARAMETER;
    add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ids), "add", "(Ljava/lang/Object;)Z");
    pthread_mutex_lock(&r->lock);
    for (i = 0; i < r->count; i++) {
        jstring s = (*env)->NewStringUTF(env, r->people[i].label);
        (*env)->CallBooleanMethod(env, ids, add, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&r->lock);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_getEnrolleeTemplateNative(JNIEnv *env, jobject thiz,
        jstring label, jobject buf)
{
    reg_ctx *r = reg_of(env, thiz);
    int i;
    if (buf == NULL)
        return IDDK_IREG_INVALID_PARAMETER;
    if ((i = lock_enrollee(env, r, label)) < 0)
        return IDDK_STORAGE_PERSON_NOT_FOUND;
    set_data(env, buf, tpl_bytes(env, r->people[i].codes, r->people[i].n));
    pthread_mutex_unlock(&r->lock);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_getIrisTemplateInfoNative(JNIEnv *env, jobject thiz,
        jstring label, jobject info)
{
    reg_ctx *r = reg_of(env, thiz);
    int i, j, sides[3] = { 0, 0, 0 };
    if ((i = lock_enrollee(env, r, label)) < 0)
        return IDDK_STORAGE_PERSON_NOT_FOUND;
    for (j = 0; j < r->people[i].n; j++)
        sides[r->people[i].codes[j].side]++;
    set_int(env, info, "templateVersion", TPL_VERSION);
    set_int(env, info, "creatorVersion", CREATOR_VERSION);
    set_int(env, info, "unknownIrisCount", sides[0]);
    set_int(env, info, "rightIrisCount", sides[1]);
    set_int(env, info, "leftIrisCount", sides[2]);
    set_int(env, info, "totalIrisCount", r->people[i].n);
    pthread_mutex_unlock(&r->lock);
    return IDDK_OK;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IrisReg_getCaptureIrisTemplateNative(JNIEnv *env, jobject thiz,
        jobject buf, jint side)
{
    reg_ctx *r = reg_of(env, thiz);
    code_t code;
    int n;
    if (side < 0 || side > 2)
        return IDDK_IREG_INVALID_PARAMETER;
    pthread_mutex_lock(&r->lock);
    n = capture_codes(r, side, &code);
    pthread_mutex_unlock(&r->lock);
    if (n == 0)
        return IDDK_NO_CAPTURE;
    set_data(env, buf, tpl_bytes(env, &code, 1));
    return IDDK_OK;
}

/* ---- NativeHelperImpl: 0x08000001 attach, 0x08000002 compare11WithTemplate ---- */

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_NativeHelperImpl_doCommandNative(JNIEnv *env, jobject thiz,
        jlong ctx, jint cmd, jobject param)
{
    reg_ctx *r = (reg_ctx *)(intptr_t)ctx;
    unsigned char *p = param ? (*env)->GetDirectBufferAddress(env, param) : NULL;
    jlong cap = param ? (*env)->GetDirectBufferCapacity(env, param) : 0, addr = 0, len;
    code_t codes[3], *tpl;
    int i, n, m, ret = IDDK_NO_CAPTURE;
    if (cmd == 0x08000001) {
        if (p == NULL || cap < 8)
            return IDDK_IS_INVALID_PARAMETER;
        for (i = 7; i >= 0; i--)
            addr = addr << 8 | p[i];
        if (addr != 0 && iroid_capture_find(addr) == NULL)
            return IDDK_IS_INVALID_PARAMETER;
        pthread_mutex_lock(&r->lock);
        r->capture = addr;
        pthread_mutex_unlock(&r->lock);
        return IDDK_OK;
    }
    if (cmd != 0x08000002)
        return IDDK_NOT_SUPPORTED;
    if (p == NULL || cap < 4)
        return IDDK_IREG_INVALID_PARAMETER;
    len = (unsigned)get_le(p);
    memset(p, 0, 4);    /* not matched unless found so */
    if (len > cap - 4 || (n = tpl_parse(p + 4, len, &tpl)) < 0)
        return IDDK_IREG_INVALID_PARAMETER;
    pthread_mutex_lock(&r->lock);
    if ((m = capture_codes(r, -1, codes)) > 0) {
        ret = IDDK_OK;
        p[0] = distance(codes, m, tpl, n) <= r->threshold;
    }
    pthread_mutex_unlock(&r->lock);
    free(tpl);
    return ret;
}

/* ---- IRegSetting ---- */

JNIEXPORT jstring JNICALL Java_com_evbefen_mirisreg704_IRegSetting_getGalleryPath(JNIEnv *env, jobject thiz, jlong ctx)
{
    reg_ctx *r = (reg_ctx *)(intptr_t)ctx;
    jstring s;
    pthread_mutex_lock(&r->lock);
    s = (*env)->NewStringUTF(env, r->path ? r->path : "");
    pthread_mutex_unlock(&r->lock);
    return s;
}

static jint load_gallery(JNIEnv *env, jlong ctx, jstring jpath, const char *pwd)
{
    reg_ctx *r = (reg_ctx *)(intptr_t)ctx;
    const char *path;
    int ret;
    if (jpath == NULL || (*env)->GetStringUTFLength(env, jpath) == 0)
        return IDDK_IREG_INVALID_PARAMETER;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&r->lock);
    ret = load(r, path, iroid_fnv1a(IROID_FNV_BASIS, pwd, strlen(pwd)));
    pthread_mutex_unlock(&r->lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IRegSetting_loadGallery(JNIEnv *env, jobject thiz,
        jlong ctx, jstring path)
{
    return load_gallery(env, ctx, path, "");
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IRegSetting_loadGalleryWithPwd(JNIEnv *env, jobject thiz,
        jlong ctx, jstring path, jstring jpwd)
{
    const char *pwd = (*env)->GetStringUTFChars(env, jpwd, NULL);
    jint ret = load_gallery(env, ctx, path, pwd);
    (*env)->ReleaseStringUTFChars(env, jpwd, pwd);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IRegSetting_setGenuineThreshold(JNIEnv *env, jobject thiz,
        jlong ctx, jfloat thr)
{
    if (!(thr >= 0 && thr <= 1))
        return IDDK_IREG_INVALID_PARAMETER;
    ((reg_ctx *)(intptr_t)ctx)->threshold = thr;
    return IDDK_OK;
}

JNIEXPORT jfloat JNICALL Java_com_evbefen_mirisreg704_IRegSetting_getGenuineThreshold(JNIEnv *env, jobject thiz, jlong ctx)
{
    return ((reg_ctx *)(intptr_t)ctx)->threshold;
}

JNIEXPORT jint JNICALL Java_com_evbefen_mirisreg704_IRegSetting_enableDeduplication(JNIEnv *env, jobject thiz,
        jlong ctx, jboolean enabled)
{
    ((reg_ctx *)(intptr_t)ctx)->dedup = enabled;
    return IDDK_OK;
}

JNIEXPORT jboolean JNICALL Java_com_evbefen_mirisreg704_IRegSetting_isDeduplicationEnabled(JNIEnv *env, jobject thiz, jlong ctx)
{
    return ((reg_ctx *)(intptr_t)ctx)->dedup;
}
