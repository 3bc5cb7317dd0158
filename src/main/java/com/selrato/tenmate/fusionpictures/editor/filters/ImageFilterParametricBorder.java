package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

/**
 * A plain frame of one colour. The border width and the corner radius of the picture inside
 * (edge width) are given in percent of the shorter side of the image.
 */
public class ImageFilterParametricBorder extends ImageFilter {
    private final int mBorderColor;
    private final int mBorderWidth;
    private final int mEdgeWidth;

    public ImageFilterParametricBorder(int color, int borderWidth, int edgeWidth) {
        setFilterType(TYPE_BORDER);
        mName = "Border";
        mBorderColor = color;
        mBorderWidth = borderWidth;
        mEdgeWidth = edgeWidth;
    }

    @Override
    public boolean same(ImageFilter filter) {
        if (!super.same(filter)) {
            return false;
        }
        ImageFilterParametricBorder b = (ImageFilterParametricBorder) filter;
        return b.mBorderColor == mBorderColor && b.mBorderWidth == mBorderWidth
                && b.mEdgeWidth == mEdgeWidth;
    }

    @Override
    public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float side = Math.min(w, h) / 100f;
        float border = mBorderWidth * side;
        float radius = mEdgeWidth * side;
        // The picture is kept inside [border, size - border], with rounded corners of radius.
        float left = border + radius, right = w - border - radius;
        float top = border + radius, bottom = h - border - radius;
        int[] pixels = getPixels(bitmap);
        for (int y = 0; y < h; y++) {
            float py = y + 0.5f;
            for (int x = 0; x < w; x++) {
                float px = x + 0.5f;
                float dx = Math.max(0, Math.max(left - px, px - right));
                float dy = Math.max(0, Math.max(top - py, py - bottom));
                if (dx * dx + dy * dy > radius * radius) {
                    pixels[y * w + x] = mBorderColor;
                }
            }
        }
        setPixels(bitmap, pixels);
        return bitmap;
    }
}
