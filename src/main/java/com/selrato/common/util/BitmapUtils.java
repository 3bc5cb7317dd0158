package com.selrato.common.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.selrato.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers: sample sizes, rotation of rects and canvases, cropping, mask splitting, saving.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";
    private static final int UNCONSTRAINED = -1;

    private BitmapUtils() {
    }

    /**
     * The decode sample size that keeps the image within maxNumOfPixels and its shorter side not
     * below minSideLength (-1 leaves either unconstrained). Up to 8 it is a power of 2, above it a
     * multiple of 8. 4000x3000 with 960000 pixels gives 4.
     */
    public static int computeSampleSize(int width, int height, int minSideLength,
            int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(width, height, minSideLength, maxNumOfPixels);
        return initialSize <= 8 ? nextPowerOf2(initialSize) : (initialSize + 7) / 8 * 8;
    }

    private static int computeInitialSampleSize(int w, int h, int minSideLength,
            int maxNumOfPixels) {
        if (maxNumOfPixels == UNCONSTRAINED && minSideLength == UNCONSTRAINED) return 1;
        int lowerBound = (maxNumOfPixels == UNCONSTRAINED) ? 1
                : (int) Math.ceil(Math.sqrt((double) w * h / maxNumOfPixels));
        if (minSideLength == UNCONSTRAINED) {
            return lowerBound;
        }
        int sampleSize = Math.min(w / minSideLength, h / minSideLength);
        return Math.max(sampleSize, lowerBound);
    }

    /**
     * The sample size for drawing at scale (output/input): the largest power of 2 not above 1/scale
     * (multiple of 8 above 8). Scale 0.3 gives 2; scale 1 or more gives 1.
     */
    public static int computeSampleSizeLarger(float scale) {
        int initialSize = (int) Math.floor(1f / scale);
        if (initialSize <= 1) return 1;
        return initialSize <= 8 ? prevPowerOf2(initialSize) : initialSize / 8 * 8;
    }

    private static int nextPowerOf2(int n) {
        int p = 1;
        while (p < n) p <<= 1;
        return p;
    }

    private static int prevPowerOf2(int n) {
        return Integer.highestOneBit(n);
    }

    /**
     * Rotates rect, given in a width x height space, clockwise by degrees (a multiple of 90) into
     * the rotated space. At 90 the point (x, y) goes to (height - y, x).
     */
    public static void rotateRectangle(Rect rect, int width, int height, int degrees) {
        int l = rect.left, t = rect.top, r = rect.right, b = rect.bottom;
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                rect.set(height - b, l, height - t, r);
                break;
            case 180:
                rect.set(width - r, height - b, width - l, height - t);
                break;
            case 270:
                rect.set(t, width - r, b, width - l);
                break;
            default:
                break;
        }
    }

    /**
     * Turns the canvas of a width x height output by degrees clockwise, so that content laid out
     * in the space rotateRectangle(..., 360 - degrees) gives lands upright on the output.
     */
    public static void rotateCanvas(Canvas canvas, int width, int height, int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                canvas.translate(width, 0);
                canvas.rotate(90);
                break;
            case 180:
                canvas.translate(width, height);
                canvas.rotate(180);
                break;
            case 270:
                canvas.translate(0, height);
                canvas.rotate(270);
                break;
            default:
                break;
        }
    }

    /** The part of src inside rect (clipped to src), recycling src when asked and not returned. */
    public static Bitmap cropBitmap(Bitmap src, Rect rect, boolean recycleSrc) {
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, src.getWidth(), src.getHeight())) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height());
        if (recycleSrc && result != src) {
            src.recycle();
        }
        return result;
    }

    /** splitImageByMask with a float {x, y, w, h} boundary, rounded to whole pixels. */
    public static Bitmap splitImageByMask(Bitmap source, Bitmap mask, Bitmap extracted,
            float[] boundary) {
        int[] rect = new int[] {
                Math.round(boundary[0]), Math.round(boundary[1]),
                (int) (boundary[2] + 0.5f), (int) (boundary[3] + 0.5f)};
        return splitImageByMask(source, mask, extracted, rect);
    }

    /**
     * Splits source by mask (a pixel is selected when its mask alpha is not 0). The selected
     * pixels inside rect {x, y, w, h} are copied into extracted (may be null) at (px - x, py - y);
     * the returned bitmap is a copy of source with the selected pixels made transparent.
     */
    public static Bitmap splitImageByMask(Bitmap source, Bitmap mask, Bitmap extracted,
            int[] rect) {
        Bitmap remainder = source.copy(Bitmap.Config.ARGB_8888, true);
        return splitImageByMask(source, mask, extracted, rect, remainder);
    }

    /**
     * As the four-argument form, writing the remainder into the given mutable bitmap of source's
     * size. With a null remainder only extracted is filled, and null is returned.
     */
    public static Bitmap splitImageByMask(Bitmap source, Bitmap mask, Bitmap extracted,
            int[] rect, Bitmap remainder) {
        int w = Math.min(source.getWidth(), mask.getWidth());
        int h = Math.min(source.getHeight(), mask.getHeight());
        int x0 = Math.max(0, rect[0]);
        int y0 = Math.max(0, rect[1]);
        int x1 = Math.min(w, rect[0] + rect[2]);
        int y1 = Math.min(h, rect[1] + rect[3]);
        if (extracted != null) {
            x1 = Math.min(x1, rect[0] + extracted.getWidth());
            y1 = Math.min(y1, rect[1] + extracted.getHeight());
        }
        if (x1 <= x0 || y1 <= y0) {
            return remainder;
        }
        int rw = x1 - x0;
        int[] src = new int[rw];
        int[] msk = new int[rw];
        int[] out = new int[rw];
        int[] rest = new int[rw];
        for (int y = y0; y < y1; y++) {
            source.getPixels(src, 0, rw, x0, y, rw, 1);
            mask.getPixels(msk, 0, rw, x0, y, rw, 1);
            for (int i = 0; i < rw; i++) {
                boolean selected = (msk[i] >>> 24) != 0;
                out[i] = selected ? src[i] : 0;
                rest[i] = selected ? 0 : src[i];
            }
            if (extracted != null) {
                extracted.setPixels(out, 0, rw, x0 - rect[0], y - rect[1], rw, 1);
            }
            if (remainder != null) {
                remainder.setPixels(rest, 0, rw, x0, y, rw, 1);
            }
        }
        return remainder;
    }

    /**
     * Saves bitmap as a PNG file (level is the zlib level, which Bitmap.compress chooses itself).
     * Returns false on any failure.
     */
    public static boolean nativeSaveImage(String path, Bitmap bitmap, int level) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            LogUtil.w(TAG, "nativeSaveImage: " + path, e);
            return false;
        } finally {
            Utils.closeSilently(fos);
        }
    }

    /**
     * Takes out data implanted after the end of an image (after the PNG IEND chunk or the JPEG
     * EOI marker) and writes it to target. Returns target, or null when nothing follows the image.
     */
    public static File deimplantData(InputStream in, File target) throws IOException {
        byte[] all;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bos.write(buf, 0, n);
            }
            all = bos.toByteArray();
        } finally {
            Utils.closeSilently(in);
        }
        int end = findImageEnd(all);
        if (end < 0 || end >= all.length) {
            return null;
        }
        OutputStream os = new FileOutputStream(target);
        try {
            os.write(all, end, all.length - end);
        } finally {
            Utils.closeSilently(os);
        }
        return target;
    }

    // Offset just past the image data, or -1 when the format is not PNG or JPEG.
    private static int findImageEnd(byte[] d) {
        if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            // Chunks: 4-byte length, 4-byte type, data, 4-byte CRC.
            int pos = 8;
            while (pos + 8 <= d.length) {
                int len = ((d[pos] & 0xff) << 24) | ((d[pos + 1] & 0xff) << 16)
                        | ((d[pos + 2] & 0xff) << 8) | (d[pos + 3] & 0xff);
                boolean iend = d[pos + 4] == 'I' && d[pos + 5] == 'E' && d[pos + 6] == 'N'
                        && d[pos + 7] == 'D';
                if (len < 0) return -1;
                pos += 12 + len;
                if (iend) return pos;
            }
            return -1;
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            for (int i = d.length - 2; i >= 2; i--) {
                if ((d[i] & 0xff) == 0xff && (d[i + 1] & 0xff) == 0xd9) {
                    return i + 2;
                }
            }
        }
        return -1;
    }
}
