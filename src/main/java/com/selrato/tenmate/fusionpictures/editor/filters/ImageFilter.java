package com.selrato.tenmate.fusionpictures.editor.filters;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Base of all filters: a name, one integer parameter with its range, and apply(), which changes
 * the pixels of a mutable bitmap and returns the result (the same bitmap or a new one).
 * The pixel helpers work on packed ARGB ints read with getPixels and written with setPixels.
 */
public class ImageFilter implements Cloneable {
    /** Filter types: a preset holds at most one filter of each type other than TYPE_BASE. */
    public static final byte TYPE_BASE = 0;
    public static final byte TYPE_BORDER = 1;
    public static final byte TYPE_FX = 2;

    protected String mName = "Original";
    protected int mMaxParameter = 100;
    protected int mMinParameter = -100;
    protected int mDefaultParameter = 0;
    protected int mPreviewParameter = 0;
    protected int mParameter = 0;
    private byte mFilterType = TYPE_BASE;
    // Filters built with true are left out of the small button previews.
    private boolean mNoPreview = false;
    protected Context mContext;

    public ImageFilter() {
    }

    public ImageFilter(Context context) {
        mContext = context;
    }

    public ImageFilter(boolean noPreview) {
        mNoPreview = noPreview;
    }

    @Override
    public ImageFilter clone() throws CloneNotSupportedException {
        return (ImageFilter) super.clone();
    }

    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        return bitmap;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getParameter() {
        return mParameter;
    }

    public void setParameter(int value) {
        mParameter = value;
    }

    public int getDefaultParameter() {
        return mDefaultParameter;
    }

    public int getMaxParameter() {
        return mMaxParameter;
    }

    public int getMinParameter() {
        return mMinParameter;
    }

    public int getPreviewParameter() {
        return mPreviewParameter;
    }

    public byte getFilterType() {
        return mFilterType;
    }

    public void setFilterType(byte type) {
        mFilterType = type;
    }

    public boolean hasPreview() {
        return !mNoPreview;
    }

    /** A nil filter changes nothing; adding one to a preset only removes its type. */
    public boolean isNil() {
        return false;
    }

    public boolean same(ImageFilter filter) {
        if (filter == null || filter.getClass() != getClass()) {
            return false;
        }
        if (mName == null ? filter.mName != null : !mName.equals(filter.mName)) {
            return false;
        }
        return filter.mParameter == mParameter;
    }

    // ---- pixel helpers -------------------------------------------------------------------------

    protected static int[] getPixels(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    protected static void setPixels(Bitmap bitmap, int[] pixels) {
        int w = bitmap.getWidth();
        bitmap.setPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
    }

    protected static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    protected static int clamp(float v) {
        return clamp(Math.round(v));
    }

    protected static int argb(int a, int r, int g, int b) {
        return (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /** Luminance 0..255 of a packed color (Rec. 601 weights). */
    protected static int luminance(int c) {
        return (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
    }

    /** Applies a 256-entry table to each of the red, green and blue channels, in place. */
    protected static void applyTable(Bitmap bitmap, int[] table) {
        int[] pixels = getPixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = (c & 0xff000000) | (table[(c >> 16) & 0xff] << 16)
                    | (table[(c >> 8) & 0xff] << 8) | table[c & 0xff];
        }
        setPixels(bitmap, pixels);
    }

    /**
     * Mixes every pixel with the mean of its 3x3 neighbourhood, in place: k of the mean and 1 - k
     * of the pixel per channel (a negative k moves away from the mean, which sharpens).
     */
    protected static void mixWithMean3(Bitmap bitmap, float k) {
        int[] pixels = getPixels(bitmap);
        int[] blur = boxBlur3(pixels, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int m = blur[i];
            pixels[i] = argb(c >>> 24,
                    (int) (((c >> 16) & 0xff) * (1 - k) + ((m >> 16) & 0xff) * k),
                    (int) (((c >> 8) & 0xff) * (1 - k) + ((m >> 8) & 0xff) * k),
                    (int) ((c & 0xff) * (1 - k) + (m & 0xff) * k));
        }
        setPixels(bitmap, pixels);
    }

    /** Mean of the 3x3 neighbourhood of every pixel (edges repeat), per channel. */
    protected static int[] boxBlur3(int[] src, int w, int h) {
        int[] out = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = Math.min(h - 1, Math.max(0, y + dy));
                    for (int dx = -1; dx <= 1; dx++) {
                        int c = src[yy * w + Math.min(w - 1, Math.max(0, x + dx))];
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                    }
                }
                out[y * w + x] = (src[y * w + x] & 0xff000000) | ((r / 9) << 16) | ((g / 9) << 8) | (b / 9);
            }
        }
        return out;
    }
}
