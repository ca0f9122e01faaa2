/*
 * BackgroundBlur: the app's own background-blur effects for GraffitiView.
 *
 * nativeBlur         box blur (horizontal then vertical pass, edges clamped, alpha kept).
 * nativeCenterEffect the same blur mixed with the sharp source by distance from a centre.
 *
 * Plain JNI: pixels are read and written only through Bitmap.getPixels/setPixels
 * (packed 0xAARRGGBB ints), so the library needs nothing beyond jni.h and the C library.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define CHANNEL(p, shift) ((long long)(((p) >> (shift)) & 0xFFu))

/* Blurs one line of n pixels (spaced step apart) with a running sum over 2r+1
   clamped samples per colour channel; alpha is copied from the input pixel. */
static void blur_line(const uint32_t *in, uint32_t *out, int n, int step, long long r)
{
    long long d = 2 * r + 1, m = r < n - 1 ? r : n - 1, sum[3];
    int i, c;

    /* Window of pixel 0: r+1 copies of in[0], in[1..m], then r-m copies of in[n-1]. */
    for (c = 0; c < 3; c++) {
        sum[c] = (r + 1) * CHANNEL(in[0], 8 * c) + (r - m) * CHANNEL(in[(n - 1) * step], 8 * c);
        for (i = 1; i <= m; i++)
            sum[c] += CHANNEL(in[i * step], 8 * c);
    }
    for (i = 0; i < n; i++) {
        const uint32_t add = in[(i + r + 1 < n ? i + r + 1 : n - 1) * step];
        const uint32_t sub = in[(i - r > 0 ? i - r : 0) * step];
        uint32_t p = in[i * step] & 0xFF000000u;

        for (c = 0; c < 3; c++) {
            p |= (uint32_t)((sum[c] + d / 2) / d) << (8 * c);
            sum[c] += CHANNEL(add, 8 * c) - CHANNEL(sub, 8 * c);
        }
        out[i * step] = p;
    }
}

/* Looks up an instance method on obj's class; NULL (with an exception pending) if absent. */
static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = cls != NULL ? (*env)->GetMethodID(env, cls, name, sig) : NULL;

    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* Calls an int getter such as getWidth; returns -1 if it is missing or throws. */
static int get_int(JNIEnv *env, jobject obj, const char *name)
{
    jmethodID id = method(env, obj, name, "()I");
    jint v = id != NULL ? (*env)->CallIntMethod(env, obj, id) : -1;

    return (*env)->ExceptionCheck(env) ? -1 : v;
}

/* Reads a Bitmap's size; returns 0 if bmp is null or a call failed. */
static int bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
    return bmp != NULL && (*w = get_int(env, bmp, "getWidth")) >= 0
            && (*h = get_int(env, bmp, "getHeight")) >= 0;
}

/* Copies the top-left w x h pixels between a Bitmap and buf (row stride `stride`)
   with getPixels (write == 0) or setPixels (write != 0); returns 0 on failure. */
static int transfer(JNIEnv *env, jobject bmp, uint32_t *buf, int stride, int w, int h, int write)
{
    jmethodID id = method(env, bmp, write ? "setPixels" : "getPixels", "([IIIIIII)V");
    jsize n = stride * h;
    jintArray arr;

    if (id == NULL || (arr = (*env)->NewIntArray(env, n)) == NULL)
        return 0;
    if (write)
        (*env)->SetIntArrayRegion(env, arr, 0, n, (const jint *)buf);
    (*env)->CallVoidMethod(env, bmp, id, arr, 0, stride, 0, 0, w, h);
    if (!write && !(*env)->ExceptionCheck(env))
        (*env)->GetIntArrayRegion(env, arr, 0, n, (jint *)buf);
    (*env)->DeleteLocalRef(env, arr);
    return !(*env)->ExceptionCheck(env);
}

/* Reads source (w x h) into *src and its blur into *blur, and the size of the region
   shared with output into *mw x *mh. Returns 0 (nothing allocated) on failure. */
static int load_and_blur(JNIEnv *env, jobject source, jobject output, jint radius,
                         int *w, int *h, int *mw, int *mh, uint32_t **src, uint32_t **blur)
{
    long long r = radius > 0 ? radius : 0;  /* radius 0: each sample is the pixel itself */
    uint32_t *tmp;
    int x, y;

    if (!bitmap_size(env, source, w, h) || !bitmap_size(env, output, mw, mh)
            || *w <= 0 || *h <= 0 || (long long)*w * *h > INT32_MAX)
        return 0;
    *mw = *mw < *w ? *mw : *w;
    *mh = *mh < *h ? *mh : *h;
    if (*mw <= 0 || *mh <= 0)
        return 0;

    *src = malloc((size_t)*w * *h * sizeof **src);
    *blur = malloc((size_t)*w * *h * sizeof **blur);
    tmp = malloc((size_t)*w * *h * sizeof *tmp);
    if (*src == NULL || *blur == NULL || tmp == NULL
            || !transfer(env, source, *src, *w, *w, *h, 0)) {
        free(*src);
        free(*blur);
        free(tmp);
        return 0;
    }
    for (y = 0; y < *h; y++)
        blur_line(*src + (size_t)y * *w, tmp + (size_t)y * *w, *w, 1, r);
    for (x = 0; x < *w; x++)
        blur_line(tmp + x, *blur + x, *h, *w, r);
    free(tmp);
    return 1;
}

JNIEXPORT void JNICALL
Java_app_website_addquick_backgroundblur_GraffitiView_nativeBlur(JNIEnv *env, jobject thiz,
        jobject source, jobject output, jint radius, jint type)
{
    uint32_t *src, *blur;
    int w, h, mw, mh;

    (void)thiz;
    (void)type;  /* the Java side already picks buffer sizes and radii per type */
    if (!load_and_blur(env, source, output, radius, &w, &h, &mw, &mh, &src, &blur))
        return;
    transfer(env, output, blur, w, mw, mh, 1);
    free(src);
    free(blur);
}

JNIEXPORT void JNICALL
Java_app_website_addquick_backgroundblur_GraffitiView_nativeCenterEffect(JNIEnv *env, jobject thiz,
        jobject source, jobject output, jint radius, jint type, jint centerX, jint centerY)
{
    uint32_t *src, *blur;
    int w, h, mw, mh, x, y, c;
    double reach;

    (void)thiz;
    (void)type;
    if (!load_and_blur(env, source, output, radius, &w, &h, &mw, &mh, &src, &blur))
        return;
    /* t = clamp(distance / reach, 0, 1): the source at the centre, full blur from reach on. */
    reach = (w > h ? w : h) / 2.0;
    reach = reach < 1.0 ? 1.0 : reach;
    for (y = 0; y < mh; y++) {
        for (x = 0; x < mw; x++) {
            double t = hypot((double)x - centerX, (double)y - centerY) / reach;
            uint32_t s = src[(size_t)y * w + x], b = blur[(size_t)y * w + x];
            uint32_t p = s & 0xFF000000u;

            t = t > 1.0 ? 1.0 : t;
            for (c = 0; c < 3; c++) {
                double mix = CHANNEL(s, 8 * c) + (CHANNEL(b, 8 * c) - CHANNEL(s, 8 * c)) * t;
                p |= (uint32_t)(mix + 0.5) << (8 * c);
            }
            blur[(size_t)y * w + x] = p;
        }
    }
    transfer(env, output, blur, w, mw, mh, 1);
    free(src);
    free(blur);
}
