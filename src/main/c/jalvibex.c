/*
 * libjalvibex: the native part of the SDK (JNI for
 * com.jalvibex.library.encode.mediacodec.VideoUtilities).
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static jint clamp(jint v, jint lo, jint hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

/*
 * Masks rects in place. Each rect is 4 ints: left, right, top, bottom (right and bottom
 * exclusive), in frame pixels. Row stride is capacity / height; bytes per pixel is
 * rowStride / width (4 for RGBA, 2 for RGB_565). Returns frame, or NULL when the sizes do not fit.
 */
JNIEXPORT jobject JNICALL
Java_com_jalvibex_library_encode_mediacodec_VideoUtilities_maskRegions(
        JNIEnv *env, jclass clazz, jobject frame, jint capacity, jobject rects,
        jint rectCount, jint width, jint height)
{
    uint8_t *pixels = (*env)->GetDirectBufferAddress(env, frame);
    jint *coords = (*env)->GetDirectBufferAddress(env, rects);
    if (pixels == NULL || coords == NULL || width <= 0 || height <= 0 || rectCount < 0
            || capacity > (*env)->GetDirectBufferCapacity(env, frame)
            || (*env)->GetDirectBufferCapacity(env, rects) < 4L * rectCount) {
        return NULL;
    }

    jint rowStride = capacity / height;
    jint bpp = rowStride / width;
    if (bpp <= 0 || (jlong) capacity < (jlong) height * width * bpp) {
        return NULL;
    }

    for (jint i = 0; i < rectCount; i++) {
        jint left = clamp(coords[4 * i], 0, width);
        jint right = clamp(coords[4 * i + 1], 0, width);
        jint top = clamp(coords[4 * i + 2], 0, height);
        jint bottom = clamp(coords[4 * i + 3], 0, height);
        for (jint y = top; y < bottom && left < right; y++) {
            uint8_t *p = pixels + (size_t) y * rowStride + (size_t) left * bpp;
            memset(p, 0, (size_t) (right - left) * bpp);
            if (bpp == 4) {
                /* RGBA byte order: only alpha is set, so the black is opaque. */
                for (jint x = left; x < right; x++, p += 4) {
                    p[3] = 0xFF;
                }
            }
        }
    }
    return frame;
}

/* The V4 plugin's pixels, valid only while its call lasts: read without copying. */
JNIEXPORT jobject JNICALL
Java_com_jalvibex_library_encode_mediacodec_VideoUtilities_wrapAddress(
        JNIEnv *env, jclass clazz, jlong address, jint size)
{
    return (*env)->NewDirectByteBuffer(env, (void *) (intptr_t) address, size);
}
