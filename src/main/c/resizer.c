/* resizer.c: JNI side of VideoJNIResizer. Converts one YUV 4:2:0 frame (I420, NV12 or NV21) into
 * another (I420, NV12, NV21 or padded NV12/NV21), rotating it by 0/90/180/270 degrees clockwise
 * and scaling the rotated picture (nearest neighbour) to fill the fixed output size. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include "livereporter.h"

#define JNIFN(name) Java_net_evravan_live_1reporter_1plus_VideoJNIResizer_##name

typedef struct {
    int in_w, in_h, in_pitch, in_fmt;
    int out_w, out_h, out_pitch, out_fmt;
    int rotation;
    int is_open;
    const unsigned char *in; size_t in_cap;
    unsigned char *out; size_t out_cap;
} resizer;

#define R(h) ((resizer *)(intptr_t)(h))

/* Copies one plane (luma, or one chroma component) of size ow x oh from a source plane of size
 * iw x ih, turned clockwise by rot quarter turns. Sample (x, y) is at base + y * pitch + x * step.
 * Output sample (x, y) takes the source sample nearest to the centre of its area in the rotated
 * source; the source offset splits into a column part col[x] and a row part. Returns -1 when out
 * of memory. */
static int copy_plane(unsigned char *dst, size_t dpitch, size_t dstep, int ow, int oh,
                      const unsigned char *src, size_t spitch, size_t sstep, int iw, int ih, int rot)
{
    /* size of the source once rotated */
    long rw = (rot & 1) ? ih : iw, rh = (rot & 1) ? iw : ih;
    size_t *col = malloc(ow * sizeof(size_t)), row;
    int x, y;

    if (!col)
        return -1;
    for (x = 0; x < ow; x++) {
        long u = ((2L * x + 1) * rw) / (2L * ow);
        col[x] = rot == 0 ? u * sstep : rot == 1 ? (ih - 1 - u) * spitch :
                 rot == 2 ? (iw - 1 - u) * sstep : u * spitch;
    }
    for (y = 0; y < oh; y++) {
        long v = ((2L * y + 1) * rh) / (2L * oh);
        const unsigned char *s;
        unsigned char *d = dst + y * dpitch;
        row = rot == 0 ? v * spitch : rot == 1 ? v * sstep :
              rot == 2 ? (ih - 1 - v) * spitch : (iw - 1 - v) * sstep;
        s = src + row;
        for (x = 0; x < ow; x++)
            d[x * dstep] = s[col[x]];
    }
    free(col);
    return 0;
}

JNIEXPORT jlong JNICALL JNIFN(alloc)(JNIEnv *env, jobject obj)
{
    return (jlong)(intptr_t)calloc(1, sizeof(resizer));
}

/* Checks the sizes and output format set so far; -1 if they do not describe valid frames. */
JNIEXPORT jint JNICALL JNIFN(open)(JNIEnv *env, jobject obj, jlong h)
{
    frame_layout l;

    if (!h || frame_layout_get(&l, FMT_I420, R(h)->in_w, R(h)->in_h, R(h)->in_pitch) < 0 ||
        frame_layout_get(&l, R(h)->out_fmt, R(h)->out_w, R(h)->out_h, R(h)->out_pitch) < 0)
        return -1;
    R(h)->is_open = 1;
    return 0;
}

/* Returns 0, or -1 when not open, a frame is missing or too small, or a format/rotation is unknown. */
JNIEXPORT jint JNICALL JNIFN(execute)(JNIEnv *env, jobject obj, jlong h)
{
    resizer *r = R(h);
    frame_layout in, out;
    int ow, oh, iw, ih;

    if (!r || !r->is_open || !r->in || !r->out || r->rotation < 0 || r->rotation > 3 ||
        r->in_fmt < FMT_I420 || r->in_fmt > FMT_NV21 ||
        frame_layout_get(&in, r->in_fmt, r->in_w, r->in_h, r->in_pitch) < 0 ||
        frame_layout_get(&out, r->out_fmt, r->out_w, r->out_h, r->out_pitch) < 0 ||
        in.size > r->in_cap || out.size > r->out_cap)
        return -1;
    ow = r->out_w; oh = r->out_h; iw = r->in_w; ih = r->in_h;
    if (copy_plane(r->out, r->out_pitch, 1, ow, oh, r->in, r->in_pitch, 1, iw, ih, r->rotation) < 0 ||
        copy_plane(r->out + out.u, out.cpitch, out.cstep, ow / 2, oh / 2,
                   r->in + in.u, in.cpitch, in.cstep, iw / 2, ih / 2, r->rotation) < 0 ||
        copy_plane(r->out + out.v, out.cpitch, out.cstep, ow / 2, oh / 2,
                   r->in + in.v, in.cpitch, in.cstep, iw / 2, ih / 2, r->rotation) < 0)
        return -1;
    return 0;
}

JNIEXPORT void JNICALL JNIFN(close)(JNIEnv *env, jobject obj, jlong h)
{
    if (h)
        R(h)->is_open = 0;
}

JNIEXPORT void JNICALL JNIFN(dealloc)(JNIEnv *env, jobject obj, jlong h)
{
    free(R(h));
}

JNIEXPORT void JNICALL JNIFN(setInputFrame)(JNIEnv *env, jobject obj, jlong h, jobject buf)
{
    if (h)
        R(h)->in = direct_frame(env, buf, &R(h)->in_cap);
}

JNIEXPORT void JNICALL JNIFN(setOutputFrame)(JNIEnv *env, jobject obj, jlong h, jobject buf)
{
    if (h)
        R(h)->out = direct_frame(env, buf, &R(h)->out_cap);
}

#define SETTER(name, field) \
    JNIEXPORT void JNICALL JNIFN(name)(JNIEnv *env, jobject obj, jlong h, jint value) \
    { if (h) R(h)->field = value; }

SETTER(setInputWidth, in_w)
SETTER(setInputHeight, in_h)
SETTER(setInputPitch, in_pitch)
SETTER(setOutputWidth, out_w)
SETTER(setOutputHeight, out_h)
SETTER(setOutputPitch, out_pitch)
SETTER(setOutputColorFormat, out_fmt)
SETTER(setInputColorFormat, in_fmt)
SETTER(setRotation, rotation)
