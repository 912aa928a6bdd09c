/* superimpose.c: JNI side of Superimpose. Draws one line of text, rendered with FreeType from a
 * TrueType font held in memory, as white glyphs into the luma plane of a YUV 4:2:0 frame buffer,
 * optionally over a dark box (luma 16, neutral chroma 128). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <ft2build.h>
#include FT_FREETYPE_H
#include "livereporter.h"

#define JNIFN(name) Java_net_evravan_live_1reporter_1plus_Superimpose_##name

#define BOX_LUMA 16
#define NEUTRAL_CHROMA 128
/* Glyphs always come from the outlines, so measuring and drawing agree and bitmaps are 8-bit gray. */
#define LOAD_FLAGS FT_LOAD_NO_BITMAP

typedef struct {
    unsigned char *font; size_t font_len;  /* private copy, alive as long as the face */
    FT_Library lib;
    FT_Face face;
    int font_size;
    uint32_t *text; int text_len;          /* code points */
    int truncate;                          /* > 0: at most this many characters are drawn */
    int constant;                          /* > 0: the line is laid out in exactly this many pixels */
    int background, draw_type;
    int width, height, pitch, format;
    int posx, posy;                        /* top left corner of the text box in the frame */
    int offset;                            /* byte offset of the frame in the frame buffer */
    unsigned char *frame; size_t frame_cap;
} superimpose;

#define S(h) ((superimpose *)(intptr_t)(h))

/* Number of characters that are measured and drawn. */
static int drawn_chars(const superimpose *s)
{
    return (s->truncate > 0 && s->text_len > s->truncate) ? s->truncate : s->text_len;
}

/* Advance of one character in 26.6 pixels, 0 if it cannot be loaded. */
static FT_Pos advance(superimpose *s, uint32_t cp)
{
    return FT_Load_Char(s->face, cp, LOAD_FLAGS) ? 0 : s->face->glyph->advance.x;
}

static int string_width(superimpose *s)
{
    FT_Pos pen = 0;
    int i, n = drawn_chars(s);

    if (!s->face)
        return 0;
    if (s->constant > 0)
        return s->constant;
    for (i = 0; i < n; i++)
        pen += advance(s, s->text[i]);
    return (int)((pen + 63) >> 6);
}

static int string_height(superimpose *s)
{
    return s->face ? (int)((s->face->size->metrics.ascender - s->face->size->metrics.descender + 63) >> 6) : 0;
}

static void draw(superimpose *s)
{
    frame_layout l;
    unsigned char *y_plane;
    int x0, y0, x1, y1, x, y, i, n, base;
    FT_Pos pen;

    if (!s->face || s->draw_type != 1 || !s->frame || s->offset < 0 ||
        frame_layout_get(&l, s->format, s->width, s->height, s->pitch) < 0 ||
        (size_t)s->offset > s->frame_cap || l.size > s->frame_cap - (size_t)s->offset)
        return;
    y_plane = s->frame + s->offset;

    /* the text box, clipped to the frame */
    x0 = s->posx < 0 ? 0 : s->posx;
    y0 = s->posy < 0 ? 0 : s->posy;
    x1 = s->posx + string_width(s);
    y1 = s->posy + string_height(s);
    if (x1 > s->width) x1 = s->width;
    if (y1 > s->height) y1 = s->height;
    if (x0 >= x1 || y0 >= y1)
        return;

    if (s->background) {
        for (y = y0; y < y1; y++)
            memset(y_plane + (size_t)y * s->pitch + x0, BOX_LUMA, x1 - x0);
        for (y = y0 / 2; y < (y1 + 1) / 2; y++)
            for (x = x0 / 2; x < (x1 + 1) / 2; x++) {
                y_plane[l.u + y * l.cpitch + x * l.cstep] = NEUTRAL_CHROMA;
                y_plane[l.v + y * l.cpitch + x * l.cstep] = NEUTRAL_CHROMA;
            }
    }

    n = drawn_chars(s);
    base = s->posy + (int)((s->face->size->metrics.ascender + 63) >> 6);
    pen = (FT_Pos)s->posx << 6;
    for (i = 0; i < n; i++) {
        FT_GlyphSlot g;
        int gx, gy, r, c;

        if (FT_Load_Char(s->face, s->text[i], LOAD_FLAGS | FT_LOAD_RENDER))
            continue;
        g = s->face->glyph;
        if (s->constant > 0) {
            /* character i is centred in its own cell of constant / n pixels */
            int cell = s->posx + (int)((long)s->constant * i / n);
            int cell_w = s->posx + (int)((long)s->constant * (i + 1) / n) - cell;
            gx = cell + (cell_w - (int)(g->advance.x >> 6)) / 2 + g->bitmap_left;
        } else {
            gx = (int)((pen + 32) >> 6) + g->bitmap_left;
            pen += g->advance.x;
        }
        gy = base - g->bitmap_top;
        if (g->bitmap.pixel_mode != FT_PIXEL_MODE_GRAY)
            continue;
        for (r = 0; r < (int)g->bitmap.rows; r++) {
            if (gy + r < y0 || gy + r >= y1)
                continue;
            for (c = 0; c < (int)g->bitmap.width; c++) {
                unsigned a = g->bitmap.buffer[r * g->bitmap.pitch + c];
                unsigned char *p;
                if (!a || gx + c < x0 || gx + c >= x1)
                    continue;
                p = y_plane + (size_t)(gy + r) * s->pitch + gx + c;
                *p = (unsigned char)((*p * (255 - a) + 255 * a) / 255);
            }
        }
    }
}

static void close_face(superimpose *s)
{
    if (s->face)
        FT_Done_Face(s->face);
    if (s->lib)
        FT_Done_FreeType(s->lib);
    s->face = NULL;
    s->lib = NULL;
}

JNIEXPORT jlong JNICALL JNIFN(alloc)(JNIEnv *env, jobject obj)
{
    return (jlong)(intptr_t)calloc(1, sizeof(superimpose));
}

/* Loads the font copied by setFontBuffer at the pixel size of setFontSize; -1 on failure. */
JNIEXPORT jint JNICALL JNIFN(open)(JNIEnv *env, jobject obj, jlong h)
{
    superimpose *s = S(h);

    if (!s || !s->font || s->font_size <= 0)
        return -1;
    close_face(s);
    if (FT_Init_FreeType(&s->lib) ||
        FT_New_Memory_Face(s->lib, s->font, (FT_Long)s->font_len, 0, &s->face) ||
        FT_Set_Pixel_Sizes(s->face, 0, s->font_size)) {
        close_face(s);
        return -1;
    }
    return 0;
}

JNIEXPORT void JNICALL JNIFN(close)(JNIEnv *env, jobject obj, jlong h)
{
    if (h)
        close_face(S(h));
}

JNIEXPORT void JNICALL JNIFN(dealloc)(JNIEnv *env, jobject obj, jlong h)
{
    if (h) {
        close_face(S(h));
        free(S(h)->font);
        free(S(h)->text);
        free(S(h));
    }
}

JNIEXPORT void JNICALL JNIFN(execute)(JNIEnv *env, jobject obj, jlong h)
{
    if (h)
        draw(S(h));
}

/* Copies the whole capacity of the direct buffer: Java drops its buffer right after. */
JNIEXPORT void JNICALL JNIFN(setFontBuffer)(JNIEnv *env, jobject obj, jlong h, jobject buf)
{
    const void *p = (h && buf) ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong len = p ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    unsigned char *copy;

    if (len <= 0 || !(copy = malloc(len)))
        return;
    memcpy(copy, p, len);
    close_face(S(h));
    free(S(h)->font);
    S(h)->font = copy;
    S(h)->font_len = (size_t)len;
}

/* The bytes are UTF-8; each malformed byte becomes U+FFFD. */
JNIEXPORT void JNICALL JNIFN(setString)(JNIEnv *env, jobject obj, jlong h, jbyteArray bytes)
{
    superimpose *s = S(h);
    jsize len, i, n = 0;
    unsigned char *b;
    uint32_t *text;

    if (!s || !bytes)
        return;
    len = (*env)->GetArrayLength(env, bytes);
    b = malloc(len + 1);
    text = malloc((len + 1) * sizeof(uint32_t));
    if (!b || !text) {
        free(b);
        free(text);
        return;
    }
    (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)b);
    for (i = 0; i < len; ) {
        unsigned c = b[i];
        int more = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : -1;
        uint32_t cp = more == 0 ? c : more == 1 ? (c & 0x1f) : more == 2 ? (c & 0x0f) : (c & 0x07);
        int k;

        for (k = 1; k <= more; k++) {
            if (i + k >= len || (b[i + k] & 0xc0) != 0x80)
                break;
            cp = (cp << 6) | (b[i + k] & 0x3f);
        }
        if (more < 0 || k <= more) {
            text[n++] = 0xfffd;
            i++;
        } else {
            text[n++] = cp;
            i += more + 1;
        }
    }
    free(b);
    free(s->text);
    s->text = text;
    s->text_len = n;
}

JNIEXPORT jint JNICALL JNIFN(stringWidth)(JNIEnv *env, jobject obj, jlong h)
{
    return h ? string_width(S(h)) : 0;
}

JNIEXPORT jint JNICALL JNIFN(stringHeight)(JNIEnv *env, jobject obj, jlong h)
{
    return h ? string_height(S(h)) : 0;
}

JNIEXPORT void JNICALL JNIFN(setFrameBuffer)(JNIEnv *env, jobject obj, jlong h, jobject buf)
{
    if (h)
        S(h)->frame = direct_frame(env, buf, &S(h)->frame_cap);
}

#define SETTER(name, field) \
    JNIEXPORT void JNICALL JNIFN(name)(JNIEnv *env, jobject obj, jlong h, jint value) \
    { if (h) S(h)->field = value; }

SETTER(setFontSize, font_size)
SETTER(setTruncateStringWidth, truncate)
SETTER(setConstantStringWidth, constant)
SETTER(setIsBackGround, background)
SETTER(setDrawType, draw_type)
SETTER(setPitch, pitch)
SETTER(setWidth, width)
SETTER(setHeight, height)
SETTER(setPosX, posx)
SETTER(setPosY, posy)
SETTER(setOffset, offset)
SETTER(setColorFormatType, format)
