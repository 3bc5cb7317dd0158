/*
 * jni_image_processor: the app's native image processing.
 * Selection modes of the crop page (FillSelector, FillAllSelector, RegionExtractor, ImageSegment,
 * Segmentation) and the filters ImageFilterBwFilter, ImageFilterAlpha and ImageFilterComic.
 * Bitmaps are read and written as ARGB ints through Bitmap.getPixels/setPixels.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define PKG(cls, name) Java_com_selrato_tenmate_fusionpictures_##cls##_##name

/* SelectorBase.CONTOUR_COLOR and highlightColor */
#define CONTOUR_COLOR ((jint) 0xC8DCA01E)
#define HIGHLIGHT_COLOR ((jint) 0xFF33B5E5)

typedef struct {
    int w, h;
    jint *px;
} Image;

static int getInt(JNIEnv *env, jobject bitmap, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, name, "()I"));
}

static void pixels(JNIEnv *env, jobject bitmap, Image *img, jintArray array, const char *method) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, method, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bitmap, m, array, 0, img->w, 0, 0, img->w, img->h);
}

/* Reads the bitmap's pixels; returns 0 for a null bitmap. */
static int load(JNIEnv *env, jobject bitmap, Image *img) {
    img->px = NULL;
    if (bitmap == NULL) return 0;
    img->w = getInt(env, bitmap, "getWidth");
    img->h = getInt(env, bitmap, "getHeight");
    if (img->w <= 0 || img->h <= 0) return 0;
    jintArray array = (*env)->NewIntArray(env, img->w * img->h);
    pixels(env, bitmap, img, array, "getPixels");
    img->px = malloc(sizeof(jint) * img->w * img->h);
    (*env)->GetIntArrayRegion(env, array, 0, img->w * img->h, img->px);
    (*env)->DeleteLocalRef(env, array);
    return 1;
}

/* Writes the pixels back into the bitmap and frees them. */
static void store(JNIEnv *env, jobject bitmap, Image *img) {
    jintArray array = (*env)->NewIntArray(env, img->w * img->h);
    (*env)->SetIntArrayRegion(env, array, 0, img->w * img->h, img->px);
    pixels(env, bitmap, img, array, "setPixels");
    (*env)->DeleteLocalRef(env, array);
    free(img->px);
    img->px = NULL;
}

#define A(c) (((c) >> 24) & 0xff)
#define R(c) (((c) >> 16) & 0xff)
#define G(c) (((c) >> 8) & 0xff)
#define B(c) ((c) & 0xff)
#define ARGB(a, r, g, b) ((jint) (((unsigned) (a) << 24) | ((r) << 16) | ((g) << 8) | (b)))

static int clamp255(float v) {
    return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5f);
}

/* Distance of two colours, alpha included, from 0 (same) to 1. */
static float distance(jint a, jint b) {
    float dr = R(a) - R(b), dg = G(a) - G(b), db = B(a) - B(b), da = A(a) - A(b);
    return sqrtf(dr * dr + dg * dg + db * db + da * da) / 510.0f;
}

static jintArray intArray(JNIEnv *env, const jint *values, int n) {
    jintArray array = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, array, 0, n, values);
    return array;
}

static jfloatArray floatArray(JNIEnv *env, const float *values, int n) {
    jfloatArray array = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, array, 0, n, values);
    return array;
}

/* Bounds {x0, y0, x1, y1} of n > 0 points (x,y pairs). */
static void pointBounds(const float *pts, int n, float *box) {
    box[0] = box[2] = pts[0];
    box[1] = box[3] = pts[1];
    for (int i = 1; i < n; i++) {
        box[0] = fminf(box[0], pts[2 * i]);
        box[2] = fmaxf(box[2], pts[2 * i]);
        box[1] = fminf(box[1], pts[2 * i + 1]);
        box[3] = fmaxf(box[3], pts[2 * i + 1]);
    }
}

/* Marks the pixels inside the closed polygon (x,y pairs), even-odd rule at pixel centres. */
static unsigned char *rasterize(const float *pts, int n, int w, int h) {
    unsigned char *inside = calloc((size_t) w * h, 1);
    float *xs = malloc(sizeof(float) * (n + 1));
    for (int y = 0; y < h; y++) {
        float cy = y + 0.5f;
        int count = 0;
        for (int i = 0; i < n; i++) {
            float x0 = pts[2 * i], y0 = pts[2 * i + 1];
            float x1 = pts[2 * ((i + 1) % n)], y1 = pts[2 * ((i + 1) % n) + 1];
            if ((y0 <= cy && y1 > cy) || (y1 <= cy && y0 > cy)) {
                xs[count++] = x0 + (cy - y0) * (x1 - x0) / (y1 - y0);
            }
        }
        for (int i = 1; i < count; i++) {
            for (int j = i; j > 0 && xs[j - 1] > xs[j]; j--) {
                float t = xs[j]; xs[j] = xs[j - 1]; xs[j - 1] = t;
            }
        }
        for (int i = 0; i + 1 < count; i += 2) {
            int from = (int) ceilf(xs[i] - 0.5f), to = (int) floorf(xs[i + 1] - 0.5f);
            if (from < 0) from = 0;
            if (to >= w) to = w - 1;
            for (int x = from; x <= to; x++) inside[y * w + x] = 1;
        }
    }
    free(xs);
    return inside;
}

/*
 * Grows the region of pixels connected to (sx, sy) whose colour lies within threshold of the seed's.
 * Visited pixels get the label; returns the number of pixels, and the bounds in box (x0,y0,x1,y1).
 */
static int grow(const Image *img, int *labels, int label, int sx, int sy, float threshold, int *stack, int *box) {
    int w = img->w, h = img->h, top = 0, count = 0;
    jint seed = img->px[sy * w + sx];
    labels[sy * w + sx] = label;
    stack[top++] = sy * w + sx;
    box[0] = box[2] = sx;
    box[1] = box[3] = sy;
    while (top > 0) {
        int p = stack[--top], x = p % w, y = p / w;
        count++;
        if (x < box[0]) box[0] = x;
        if (x > box[2]) box[2] = x;
        if (y < box[1]) box[1] = y;
        if (y > box[3]) box[3] = y;
        int next[4] = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
        for (int i = 0; i < 4; i++) {
            int q = next[i];
            if (q >= 0 && labels[q] == 0 && distance(img->px[q], seed) <= threshold) {
                labels[q] = label;
                stack[top++] = q;
            }
        }
    }
    return count;
}

/* Splits the picture into regions of similar colour; labels run from 1, returns their count. */
static int segment(const Image *img, int *labels, float threshold) {
    int n = img->w * img->h, count = 0, box[4];
    int *stack = malloc(sizeof(int) * n);
    memset(labels, 0, sizeof(int) * n);
    for (int p = 0; p < n; p++) {
        if (labels[p] == 0) grow(img, labels, ++count, p % img->w, p / img->w, threshold, stack, box);
    }
    free(stack);
    return count;
}

/* ---- FillSelector: flood fill of the region connected to the seed ---- */

typedef struct {
    int *labels;
    int size;
} Fill;

static void *fillLabels(Fill *fill, int n) {
    if (fill->size < n) {
        free(fill->labels);
        fill->labels = malloc(sizeof(int) * n);
        fill->size = n;
    }
    memset(fill->labels, 0, sizeof(int) * n);
    return fill->labels;
}

JNIEXPORT jlong JNICALL PKG(image_FillSelector, nativeCreateObject)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Fill));
}

static void destroyFill(jlong handle) {
    Fill *fill = (Fill *) (intptr_t) handle;
    if (fill == NULL) return;
    free(fill->labels);
    free(fill);
}

JNIEXPORT void JNICALL PKG(image_FillSelector, nativeDestroyObject)(JNIEnv *env, jclass cls, jlong handle) {
    destroyFill(handle);
}

JNIEXPORT jintArray JNICALL PKG(image_FillSelector, nativeFloodFill)(JNIEnv *env, jclass cls, jlong handle,
        jobject material, jfloat x, jfloat y, jobject mask, jfloat threshold, jint fillValue) {
    Fill *fill = (Fill *) (intptr_t) handle;
    Image img, m;
    jint rect[4] = {0, 0, 0, 0};
    if (fill == NULL || !load(env, material, &img)) return intArray(env, rect, 4);
    int sx = (int) x, sy = (int) y;
    if (sx >= 0 && sy >= 0 && sx < img.w && sy < img.h && load(env, mask, &m)) {
        int n = img.w * img.h, box[4];
        int *labels = fillLabels(fill, n), *stack = malloc(sizeof(int) * n);
        /* the slider's value, scaled down as FillAllSelector does */
        grow(&img, labels, 1, sx, sy, threshold / 4, stack, box);
        free(stack);
        for (int yy = 0; yy < img.h && yy < m.h; yy++) {
            for (int xx = 0; xx < img.w && xx < m.w; xx++) {
                if (labels[yy * img.w + xx]) m.px[yy * m.w + xx] = fillValue;
            }
        }
        store(env, mask, &m);
        rect[0] = box[0];
        rect[1] = box[1];
        rect[2] = box[2] - box[0] + 1;
        rect[3] = box[3] - box[1] + 1;
    }
    free(img.px);
    return intArray(env, rect, 4);
}

/* ---- FillAllSelector: every pixel close to the seed's colour, connected or not ---- */

JNIEXPORT jlong JNICALL PKG(image_FillAllSelector, nativeCreateObject)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Fill));
}

JNIEXPORT void JNICALL PKG(image_FillAllSelector, nativeDestroyObject)(JNIEnv *env, jclass cls, jlong handle) {
    destroyFill(handle);
}

/* Pixels of the material like the seed's colour: their mask pixel gets fillValue. */
JNIEXPORT void JNICALL PKG(image_FillAllSelector, nativeColorAlphaWithMask)(JNIEnv *env, jclass cls, jlong handle,
        jobject material, jfloat x, jfloat y, jobject mask, jfloat threshold, jint fillValue) {
    Image img, m;
    if (!load(env, material, &img)) return;
    int sx = (int) x < img.w ? (int) x : img.w - 1, sy = (int) y < img.h ? (int) y : img.h - 1;
    jint seed = img.px[sy * img.w + sx];
    if (load(env, mask, &m)) {
        for (int yy = 0; yy < img.h && yy < m.h; yy++) {
            for (int xx = 0; xx < img.w && xx < m.w; xx++) {
                if (distance(img.px[yy * img.w + xx], seed) <= threshold) m.px[yy * m.w + xx] = fillValue;
            }
        }
        store(env, mask, &m);
    }
    free(img.px);
}

/* Pixels of the material like the seed's colour turn transparent (only where a given mask is set). */
JNIEXPORT void JNICALL PKG(image_FillAllSelector, nativeColorAlpha)(JNIEnv *env, jclass cls, jlong handle,
        jobject material, jfloat x, jfloat y, jobject mask, jfloat threshold) {
    Image img, m;
    if (!load(env, material, &img)) return;
    int sx = (int) x < img.w ? (int) x : img.w - 1, sy = (int) y < img.h ? (int) y : img.h - 1;
    jint seed = img.px[sy * img.w + sx];
    int hasMask = load(env, mask, &m);
    for (int yy = 0; yy < img.h; yy++) {
        for (int xx = 0; xx < img.w; xx++) {
            if (hasMask && (yy >= m.h || xx >= m.w || A(m.px[yy * m.w + xx]) == 0)) continue;
            jint *p = &img.px[yy * img.w + xx];
            if (distance(*p, seed) <= threshold) *p &= 0x00ffffff;
        }
    }
    if (hasMask) free(m.px);
    store(env, material, &img);
}

/* ---- RegionExtractor: contours of the picture's regions, and strokes fitted to them ---- */

typedef struct {
    int w, h, regions;
    int *labels;
    int contourCount;
    float **contours;
    int *contourLengths;
} Regions;

static void clearRegions(Regions *r) {
    for (int i = 0; i < r->contourCount; i++) free(r->contours[i]);
    free(r->contours);
    free(r->contourLengths);
    free(r->labels);
    memset(r, 0, sizeof(Regions));
}

/*
 * Traces the outer boundary of the pixels for which in(p) holds, starting at its top-left pixel
 * start (Moore neighbourhood, clockwise); it ends when it would leave start again in its first
 * direction (Jacob's criterion), as start may be passed more than once. Returns x,y pairs and
 * their count in *n.
 */
static float *trace(const unsigned char *in, int w, int h, int start, int *n) {
    static const int dx[8] = {1, 1, 0, -1, -1, -1, 0, 1}, dy[8] = {0, 1, 1, 1, 0, -1, -1, -1};
    int cap = 64, count = 0, x = start % w, y = start / w, dir = 7, first = -1, limit = 4 * w * h;
    float *pts = malloc(sizeof(float) * cap * 2);
    while (count < limit) {
        int d = -1;
        for (int i = 0; i < 8 && d < 0; i++) {
            int k = (dir + 6 + i) % 8, nx = x + dx[k], ny = y + dy[k];
            if (nx >= 0 && ny >= 0 && nx < w && ny < h && in[ny * w + nx]) d = k;
        }
        if (y * w + x == start && first >= 0 && d == first) break;
        if (count == cap) {
            cap *= 2;
            pts = realloc(pts, sizeof(float) * cap * 2);
        }
        pts[2 * count] = x;
        pts[2 * count + 1] = y;
        count++;
        if (d < 0) break;
        if (first < 0) first = d;
        x += dx[d];
        y += dy[d];
        dir = d;
    }
    *n = count;
    return pts;
}

/* Keeps the outer contour of each region of at least minArea pixels. */
static void findContours(Regions *r, int minArea) {
    int n = r->w * r->h;
    int *area = calloc(r->regions + 1, sizeof(int)), *first = malloc(sizeof(int) * (r->regions + 1));
    for (int i = 0; i <= r->regions; i++) first[i] = -1;
    for (int p = 0; p < n; p++) {
        if (area[r->labels[p]]++ == 0) first[r->labels[p]] = p;
    }
    r->contours = malloc(sizeof(float *) * (r->regions + 1));
    r->contourLengths = malloc(sizeof(int) * (r->regions + 1));
    unsigned char *in = malloc(n);
    for (int label = 1; label <= r->regions; label++) {
        if (area[label] < minArea) continue;
        for (int p = 0; p < n; p++) in[p] = r->labels[p] == label;
        int len;
        r->contours[r->contourCount] = trace(in, r->w, r->h, first[label], &len);
        r->contourLengths[r->contourCount++] = len;
    }
    free(in);
    free(area);
    free(first);
}

/* Clears the overlay, then paints the contours into it. */
static void paintContours(const Regions *r, Image *m) {
    memset(m->px, 0, sizeof(jint) * m->w * m->h);
    for (int i = 0; i < r->contourCount; i++) {
        for (int j = 0; j < r->contourLengths[i]; j++) {
            int x = (int) r->contours[i][2 * j], y = (int) r->contours[i][2 * j + 1];
            if (x < m->w && y < m->h) m->px[y * m->w + x] = CONTOUR_COLOR;
        }
    }
}

JNIEXPORT jlong JNICALL PKG(image_RegionExtractor, nativeCreateObject)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Regions));
}

JNIEXPORT void JNICALL PKG(image_RegionExtractor, nativeDestroyObject)(JNIEnv *env, jclass cls, jlong handle) {
    Regions *r = (Regions *) (intptr_t) handle;
    if (r == NULL) return;
    clearRegions(r);
    free(r);
}

/*
 * threshold is the contours' sensitivity (RegionExtractor passes 1 - the seekbar's value): the
 * higher, the finer the regions whose contours are kept.
 */
JNIEXPORT void JNICALL PKG(image_RegionExtractor, nativeExtractContour)(JNIEnv *env, jclass cls, jlong handle,
        jobject bitmap, jobject mask, jfloat threshold, jint mode) {
    Regions *r = (Regions *) (intptr_t) handle;
    Image img, m;
    if (r == NULL || !load(env, bitmap, &img)) return;
    clearRegions(r);
    r->w = img.w;
    r->h = img.h;
    r->labels = malloc(sizeof(int) * img.w * img.h);
    r->regions = segment(&img, r->labels, (1 - threshold) * 0.5f);
    int minArea = img.w * img.h / 1000;
    findContours(r, minArea < 16 ? 16 : minArea);
    free(img.px);
    if (load(env, mask, &m)) {
        paintContours(r, &m);
        store(env, mask, &m);
    }
}

JNIEXPORT jint JNICALL PKG(image_RegionExtractor, nativeGetContourCount)(JNIEnv *env, jclass cls, jlong handle) {
    Regions *r = (Regions *) (intptr_t) handle;
    return r == NULL ? 0 : r->contourCount;
}

JNIEXPORT jfloatArray JNICALL PKG(image_RegionExtractor, nativeGetContour)(JNIEnv *env, jclass cls, jlong handle, jint i) {
    Regions *r = (Regions *) (intptr_t) handle;
    if (r == NULL || i < 0 || i >= r->contourCount) return floatArray(env, NULL, 0);
    return floatArray(env, r->contours[i], 2 * r->contourLengths[i]);
}

/*
 * Fits the rough closed stroke to the regions: each region that lies mostly inside the stroke is
 * filled with drawMode (a colour; 0 clears) into newMask. Without regions the stroke itself is filled.
 */
JNIEXPORT void JNICALL PKG(image_RegionExtractor, nativeFitLines2)(JNIEnv *env, jclass cls, jlong handle,
        jfloatArray points, jobject newMask, jint drawMode) {
    Regions *r = (Regions *) (intptr_t) handle;
    Image m;
    int count = (*env)->GetArrayLength(env, points) / 2;
    if (count < 3 || !load(env, newMask, &m)) return;
    float *pts = (*env)->GetFloatArrayElements(env, points, NULL);
    unsigned char *inside = rasterize(pts, count, m.w, m.h);
    (*env)->ReleaseFloatArrayElements(env, points, pts, JNI_ABORT);
    int n = m.w * m.h;
    if (r != NULL && r->labels != NULL && r->w == m.w && r->h == m.h) {
        int *in = calloc(r->regions + 1, sizeof(int)), *all = calloc(r->regions + 1, sizeof(int));
        for (int p = 0; p < n; p++) {
            all[r->labels[p]]++;
            in[r->labels[p]] += inside[p];
        }
        for (int p = 0; p < n; p++) {
            int label = r->labels[p];
            if (2 * in[label] > all[label]) m.px[p] = drawMode;
        }
        free(in);
        free(all);
    } else {
        for (int p = 0; p < n; p++) {
            if (inside[p]) m.px[p] = drawMode;
        }
    }
    free(inside);
    store(env, newMask, &m);
}

/*
 * The outer contour of the mask's set pixels, as x,y pairs; when newmask is given, the bitmap's
 * pixels under the mask are copied into it.
 */
JNIEXPORT jfloatArray JNICALL PKG(image_RegionExtractor, nativeExtractByMask)(JNIEnv *env, jclass cls, jlong handle,
        jobject bitmap, jobject mask, jobject newmask, jint smoothing) {
    Image m, img, out;
    if (!load(env, mask, &m)) return floatArray(env, NULL, 0);
    int n = m.w * m.h, start = -1, len = 0;
    unsigned char *in = malloc(n);
    for (int p = 0; p < n; p++) {
        in[p] = A(m.px[p]) != 0;
        if (in[p] && start < 0) start = p;
    }
    float *pts = start < 0 ? NULL : trace(in, m.w, m.h, start, &len);
    if (load(env, newmask, &out)) {
        if (load(env, bitmap, &img)) {
            for (int y = 0; y < out.h && y < m.h && y < img.h; y++) {
                for (int x = 0; x < out.w && x < m.w && x < img.w; x++) {
                    out.px[y * out.w + x] = in[y * m.w + x] ? img.px[y * img.w + x] : 0;
                }
            }
            free(img.px);
        }
        store(env, newmask, &out);
    }
    jfloatArray result = floatArray(env, pts, 2 * len);
    free(pts);
    free(in);
    free(m.px);
    return result;
}

/* {left, top, width, height} of the points. */
JNIEXPORT jfloatArray JNICALL PKG(image_RegionExtractor, nativeGetBoundarySize)(JNIEnv *env, jclass cls, jfloatArray points) {
    int count = (*env)->GetArrayLength(env, points) / 2;
    float box[4] = {0, 0, 0, 0};
    if (count > 0) {
        float *pts = (*env)->GetFloatArrayElements(env, points, NULL);
        pointBounds(pts, count, box);
        (*env)->ReleaseFloatArrayElements(env, points, pts, JNI_ABORT);
        box[2] -= box[0];
        box[3] -= box[1];
    }
    return floatArray(env, box, 4);
}

/*
 * {x, y, width, height} of the mask's non-transparent pixels. An empty mask gives width and height
 * -2, so that the caller's margin of 2 leaves 0.
 */
JNIEXPORT jintArray JNICALL PKG(image_RegionExtractor, nativeGetMaskBoundarySize)(JNIEnv *env, jclass cls, jobject mask) {
    Image m;
    jint rect[4] = {0, 0, -2, -2};
    if (!load(env, mask, &m)) return intArray(env, rect, 4);
    int x0 = m.w, y0 = m.h, x1 = -1, y1 = -1;
    for (int y = 0; y < m.h; y++) {
        for (int x = 0; x < m.w; x++) {
            if (A(m.px[y * m.w + x]) == 0) continue;
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
        }
    }
    if (x1 >= 0) {
        rect[0] = x0;
        rect[1] = y0;
        rect[2] = x1 - x0 + 1;
        rect[3] = y1 - y0 + 1;
    }
    free(m.px);
    return intArray(env, rect, 4);
}

/* ---- ImageSegment: regions of the picture, chosen by the stroke that touches them ---- */

JNIEXPORT jlong JNICALL PKG(image_ImageSegment, nativeCreateObject)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Regions));
}

JNIEXPORT void JNICALL PKG(image_ImageSegment, nativeDestroyObject)(JNIEnv *env, jclass cls, jlong handle) {
    PKG(image_RegionExtractor, nativeDestroyObject)(env, cls, handle);
}

/*
 * Keeps the regions' labels (the higher the threshold, the coarser) and draws their borders into
 * the overlay mask when given, in place of what it showed.
 */
JNIEXPORT void JNICALL PKG(image_ImageSegment, nativeSegmentImage)(JNIEnv *env, jclass cls, jlong handle,
        jobject bitmap, jobject mask, jfloat threshold) {
    Regions *r = (Regions *) (intptr_t) handle;
    Image img, m;
    if (r == NULL || !load(env, bitmap, &img)) return;
    clearRegions(r);
    r->w = img.w;
    r->h = img.h;
    r->labels = malloc(sizeof(int) * img.w * img.h);
    r->regions = segment(&img, r->labels, threshold * 0.5f);
    free(img.px);
    if (load(env, mask, &m)) {
        memset(m.px, 0, sizeof(jint) * m.w * m.h);
        for (int y = 0; y < r->h && y < m.h; y++) {
            for (int x = 0; x < r->w && x < m.w; x++) {
                int p = y * r->w + x;
                if ((x + 1 < r->w && r->labels[p + 1] != r->labels[p])
                        || (y + 1 < r->h && r->labels[p + r->w] != r->labels[p])) {
                    m.px[y * m.w + x] = CONTOUR_COLOR;
                }
            }
        }
        store(env, mask, &m);
    }
}

/* Every region that the stroke mask touches is filled, in the stroke's colour, into newMask. */
JNIEXPORT void JNICALL PKG(image_ImageSegment, nativeGetSegments)(JNIEnv *env, jclass cls, jlong handle,
        jobject mask, jobject newMask) {
    Regions *r = (Regions *) (intptr_t) handle;
    Image stroke, m;
    if (r == NULL || r->labels == NULL || !load(env, mask, &stroke)) return;
    jint *colour = calloc(r->regions + 1, sizeof(jint));
    unsigned char *touched = calloc(r->regions + 1, 1);
    for (int y = 0; y < r->h && y < stroke.h; y++) {
        for (int x = 0; x < r->w && x < stroke.w; x++) {
            jint c = stroke.px[y * stroke.w + x];
            int label = r->labels[y * r->w + x];
            if (A(c) != 0 && !touched[label]) {
                touched[label] = 1;
                colour[label] = c | 0xff000000;
            }
        }
    }
    free(stroke.px);
    if (load(env, newMask, &m)) {
        for (int y = 0; y < r->h && y < m.h; y++) {
            for (int x = 0; x < r->w && x < m.w; x++) {
                int label = r->labels[y * r->w + x];
                if (touched[label]) m.px[y * m.w + x] = colour[label];
            }
        }
        store(env, newMask, &m);
    }
    free(colour);
    free(touched);
}

/* ---- Segmentation: the foreground inside a polygon, apart from the background around it ---- */

typedef struct {
    int w, h;
} Segmenter;

#define BINS 4096
#define BIN(c) (((R(c) >> 4) << 8) | ((G(c) >> 4) << 4) | (B(c) >> 4))

JNIEXPORT jlong JNICALL PKG(image_Segmentation, nativeCreateObject)(JNIEnv *env, jclass cls, jint w, jint h) {
    Segmenter *s = malloc(sizeof(Segmenter));
    s->w = w;
    s->h = h;
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL PKG(image_Segmentation, nativeDestroyObject)(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}

/*
 * Colour histograms of the pixels inside the polygon and of those around it: a pixel inside is
 * foreground when colours near its own are rarer around the polygon than its own is inside; the
 * background weighs the less, the higher the threshold (1 keeps the whole polygon). Foreground
 * pixels are written into crop in the mask colour.
 */
JNIEXPORT void JNICALL PKG(image_Segmentation, nativeCrop)(JNIEnv *env, jclass cls, jlong handle,
        jfloatArray polygon, jobject source, jobject crop, jfloat threshold) {
    Image img, m;
    int count = (*env)->GetArrayLength(env, polygon) / 2;
    if (handle == 0 || count < 3 || !load(env, source, &img)) return;
    if (!load(env, crop, &m)) {
        free(img.px);
        return;
    }
    float *pts = (*env)->GetFloatArrayElements(env, polygon, NULL);
    unsigned char *inside = rasterize(pts, count, img.w, img.h);
    float box[4];
    pointBounds(pts, count, box);
    float x0 = box[0], y0 = box[1], x1 = box[2], y1 = box[3];
    (*env)->ReleaseFloatArrayElements(env, polygon, pts, JNI_ABORT);
    /* the band around the polygon: its bounds grown by a quarter on each side */
    float mx = (x1 - x0) / 4 + 2, my = (y1 - y0) / 4 + 2;
    int bx0 = fmaxf(0, x0 - mx), by0 = fmaxf(0, y0 - my), bx1 = fminf(img.w - 1, x1 + mx), by1 = fminf(img.h - 1, y1 + my);
    float *in = calloc(BINS, sizeof(float)), *out = calloc(BINS, sizeof(float));
    int nIn = 0, nOut = 0;
    for (int y = by0; y <= by1; y++) {
        for (int x = bx0; x <= bx1; x++) {
            int p = y * img.w + x;
            if (inside[p]) {
                in[BIN(img.px[p])]++;
                nIn++;
            } else {
                out[BIN(img.px[p])]++;
                nOut++;
            }
        }
    }
    /* the background also counts in the neighbouring bins, so that colours near it are not kept */
    float *near = calloc(BINS, sizeof(float));
    for (int bin = 0; bin < BINS; bin++) {
        int r = bin >> 8, g = (bin >> 4) & 15, b = bin & 15;
        for (int i = 0; i < 27; i++) {
            int nr = r + i / 9 - 1, ng = g + i / 3 % 3 - 1, nb = b + i % 3 - 1;
            if (nr >= 0 && ng >= 0 && nb >= 0 && nr < 16 && ng < 16 && nb < 16) {
                near[bin] += out[(nr << 8) | (ng << 4) | nb];
            }
        }
    }
    float weight = 2.0f * (1 - threshold);
    for (int y = 0; y < img.h && y < m.h; y++) {
        for (int x = 0; x < img.w && x < m.w; x++) {
            int p = y * img.w + x;
            if (!inside[p] || A(img.px[p]) == 0) continue;
            int bin = BIN(img.px[p]);
            float fg = in[bin] / (nIn ? nIn : 1), bg = nOut ? near[bin] / nOut : 0;
            if (bg * weight < fg * 0.5f) m.px[y * m.w + x] = HIGHLIGHT_COLOR;
        }
    }
    free(in);
    free(out);
    free(near);
    free(inside);
    free(img.px);
    store(env, crop, &m);
}

/* ---- filters ---- */

/* Monochrome through a coloured filter: each channel weighs in the grey by the filter's colour. */
JNIEXPORT void JNICALL PKG(editor_filters_ImageFilterBwFilter, nativeApplyFilter)(JNIEnv *env, jobject obj,
        jobject bitmap, jint width, jint height, jint r, jint g, jint b) {
    Image img;
    if (!load(env, bitmap, &img)) return;
    float sum = r + g + b;
    float wr = sum > 0 ? r / sum : 0.299f, wg = sum > 0 ? g / sum : 0.587f, wb = sum > 0 ? b / sum : 0.114f;
    for (int p = 0; p < img.w * img.h; p++) {
        jint c = img.px[p];
        int grey = clamp255(R(c) * wr + G(c) * wg + B(c) * wb);
        img.px[p] = ARGB(A(c), grey, grey, grey);
    }
    store(env, bitmap, &img);
}

/* alpha from -1 to 1: below 0 the alpha channel is lowered by that share, above 0 raised towards opaque. */
JNIEXPORT void JNICALL PKG(editor_filters_ImageFilterAlpha, nativeApplyFilter)(JNIEnv *env, jobject obj,
        jobject bitmap, jint width, jint height, jfloat alpha) {
    Image img;
    if (!load(env, bitmap, &img)) return;
    for (int p = 0; p < img.w * img.h; p++) {
        jint c = img.px[p];
        float a = A(c);
        a = alpha < 0 ? a * (1 + alpha) : a + (255 - a) * alpha;
        img.px[p] = (c & 0x00ffffff) | ((jint) clamp255(a) << 24);
    }
    store(env, bitmap, &img);
}

/* Box blur of radius 1 on the colour channels, passes times. */
static void blur(Image *img, int passes) {
    int w = img->w, h = img->h;
    jint *tmp = malloc(sizeof(jint) * w * h);
    for (int pass = 0; pass < passes; pass++) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sr = 0, sg = 0, sb = 0, n = 0;
                for (int yy = y - 1; yy <= y + 1; yy++) {
                    for (int xx = x - 1; xx <= x + 1; xx++) {
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                        jint c = img->px[yy * w + xx];
                        sr += R(c);
                        sg += G(c);
                        sb += B(c);
                        n++;
                    }
                }
                tmp[y * w + x] = ARGB(A(img->px[y * w + x]), sr / n, sg / n, sb / n);
            }
        }
        memcpy(img->px, tmp, sizeof(jint) * w * h);
    }
    free(tmp);
}

static int luma(jint c) {
    return (R(c) * 299 + G(c) * 587 + B(c) * 114) / 1000;
}

/*
 * The cartoon look: blurPasses blur passes, colours flattened to fewer levels as flattening grows,
 * and dark edges edgeWidth pixels wide where the brightness changes, drawn at strength alpha.
 * Returns {0, 0, w, h}.
 */
JNIEXPORT jintArray JNICALL PKG(editor_filters_ImageFilterComic, nativeApplyFilter)(JNIEnv *env, jobject obj,
        jobject bitmap, jint width, jint height, jfloat alpha, jint blurPasses, jint flattening, jint edgeWidth) {
    Image img;
    jint rect[4] = {0, 0, width, height};
    if (!load(env, bitmap, &img)) return intArray(env, rect, 4);
    int w = img.w, h = img.h, n = w * h;
    rect[2] = w;
    rect[3] = h;
    blur(&img, blurPasses);
    int *edge = calloc(n, sizeof(int));
    for (int y = 1; y < h - 1; y++) {
        for (int x = 1; x < w - 1; x++) {
            int p = y * w + x;
            int gx = luma(img.px[p + 1]) - luma(img.px[p - 1]), gy = luma(img.px[p + w]) - luma(img.px[p - w]);
            edge[p] = abs(gx) + abs(gy) > 48;
        }
    }
    if (edgeWidth <= 0) memset(edge, 0, sizeof(int) * n);
    for (int i = 0; i < edgeWidth - 1; i++) {
        int *grown = calloc(n, sizeof(int));
        for (int p = 0; p < n; p++) {
            int x = p % w, y = p / w;
            grown[p] = edge[p] || (x > 0 && edge[p - 1]) || (x < w - 1 && edge[p + 1])
                    || (y > 0 && edge[p - w]) || (y < h - 1 && edge[p + w]);
        }
        free(edge);
        edge = grown;
    }
    int levels = 6 - flattening, step = 255 / (levels > 1 ? levels - 1 : 1);
    float dark = 0.2f + 0.8f * alpha;
    if (dark > 1) dark = 1;
    for (int p = 0; p < n; p++) {
        jint c = img.px[p];
        int r = (R(c) + step / 2) / step * step, g = (G(c) + step / 2) / step * step, b = (B(c) + step / 2) / step * step;
        if (edge[p]) {
            r = clamp255(r * (1 - dark));
            g = clamp255(g * (1 - dark));
            b = clamp255(b * (1 - dark));
        }
        img.px[p] = ARGB(A(c), r > 255 ? 255 : r, g > 255 ? 255 : g, b > 255 ? 255 : b);
    }
    free(edge);
    store(env, bitmap, &img);
    return intArray(env, rect, 4);
}

/* Multiplies the texture over the bitmap, tiled count times across its width. */
JNIEXPORT void JNICALL PKG(editor_filters_ImageFilterComic, nativeAddTextureRepeatedly)(JNIEnv *env, jobject obj,
        jobject bitmap, jobject texture, jint count) {
    Image img, tex;
    if (count <= 0 || !load(env, bitmap, &img)) return;
    if (!load(env, texture, &tex)) {
        free(img.px);
        return;
    }
    float scale = (float) tex.w * count / img.w;
    for (int y = 0; y < img.h; y++) {
        for (int x = 0; x < img.w; x++) {
            jint c = img.px[y * img.w + x];
            jint t = tex.px[((int) (y * scale) % tex.h) * tex.w + (int) (x * scale) % tex.w];
            img.px[y * img.w + x] = ARGB(A(c), R(c) * R(t) / 255, G(c) * G(t) / 255, B(c) * B(t) / 255);
        }
    }
    free(tex.px);
    store(env, bitmap, &img);
}
