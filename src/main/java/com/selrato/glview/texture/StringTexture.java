package com.selrato.glview.texture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

/**
 * Texture of one line of text drawn with a paint. The text bitmap stays valid after recycle(), so
 * getBitmap() may be kept by the caller.
 */
public class StringTexture extends UploadedTexture {
    private final Bitmap mBitmap;

    private StringTexture(Bitmap bitmap) {
        mBitmap = bitmap;
        setSize(bitmap.getWidth(), bitmap.getHeight());
        setOpaque(false);
    }

    public static StringTexture newInstance(String text, TextPaint paint) {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, metrics.bottom - metrics.top);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, 0, -metrics.top, paint);
        return new StringTexture(bitmap);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    protected Bitmap onGetBitmap() {
        return mBitmap;
    }

    @Override
    protected void onFreeBitmap(Bitmap bitmap) {
        // kept for getBitmap()
    }
}
