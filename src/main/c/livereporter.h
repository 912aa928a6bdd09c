/* livereporter.h: shared declarations of the native library livereporter (frame layouts of the
 * YUV 4:2:0 colour formats used by VideoJNIResizer and Superimpose). */
#ifndef LIVEREPORTER_H
#define LIVEREPORTER_H

#include <jni.h>
#include <stddef.h>

/* Colour format codes, as in VideoJNIResizer / Superimpose. */
enum { FMT_I420 = 0, FMT_NV12 = 1, FMT_NV21 = 2, FMT_NV12_PAD = 3, FMT_NV21_PAD = 4 };

/* Byte offsets of the planes of one frame; chroma sample k of row r of U is at u + r * cpitch + k * cstep. */
typedef struct {
    size_t u, v;    /* first Cb and first Cr byte (Y starts at 0) */
    size_t cpitch;  /* bytes per chroma row */
    size_t cstep;   /* bytes between two Cb (or Cr) samples in a row: 1 planar, 2 interleaved */
    size_t size;    /* bytes the whole frame needs */
} frame_layout;

/* Fills l for format fmt (0..4), even width/height and pitch >= width; returns -1 for anything else. */
int frame_layout_get(frame_layout *l, int fmt, int width, int height, int pitch);

/* The whole capacity of a direct ByteBuffer as a frame; a non-direct buffer gives NULL and 0. */
unsigned char *direct_frame(JNIEnv *env, jobject buf, size_t *cap);

#endif
