/* livereporter.c: frame layouts shared by the JNI resizer (resizer.c) and the text overlay
 * (superimpose.c) of the native library livereporter. */
#include "livereporter.h"

/* The padded semi-planar formats start the chroma plane at the next 2048-byte boundary after
 * the luma plane (the alignment some hardware encoders expect). */
#define PAD_ALIGN 2048

int frame_layout_get(frame_layout *l, int fmt, int width, int height, int pitch)
{
    size_t ysize, c;

    if (width <= 0 || height <= 0 || (width & 1) || (height & 1) || pitch < width)
        return -1;
    ysize = (size_t)pitch * height;
    switch (fmt) {
    case FMT_I420:
        l->cpitch = pitch / 2;
        l->cstep = 1;
        l->u = ysize;
        l->v = l->u + l->cpitch * (height / 2);
        l->size = l->v + l->cpitch * (height / 2);
        return 0;
    case FMT_NV12: case FMT_NV21: case FMT_NV12_PAD: case FMT_NV21_PAD:
        c = ysize;
        if (fmt >= FMT_NV12_PAD)
            c = (c + PAD_ALIGN - 1) / PAD_ALIGN * PAD_ALIGN;
        l->cpitch = pitch;
        l->cstep = 2;
        l->u = (fmt == FMT_NV12 || fmt == FMT_NV12_PAD) ? c : c + 1;
        l->v = (fmt == FMT_NV12 || fmt == FMT_NV12_PAD) ? c + 1 : c;
        l->size = c + (size_t)pitch * (height / 2);
        return 0;
    default:
        return -1;
    }
}

unsigned char *direct_frame(JNIEnv *env, jobject buf, size_t *cap)
{
    unsigned char *frame = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;

    *cap = frame ? (size_t)(*env)->GetDirectBufferCapacity(env, buf) : 0;
    return frame;
}
