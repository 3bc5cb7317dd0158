package com.selrato.glview.gl;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;

import com.selrato.glview.drawer.BufferedFloatVertex;
import com.selrato.glview.texture.BasicTexture;

import javax.microedition.khronos.opengles.GL11;

/**
 * 2D drawing surface on GL ES 1.1, handed to GLView.render(). Coordinates are in pixels with the
 * origin at the top left; save()/restore() keep the matrix and the alpha.
 */
public interface GLCanvas {
    /** save() flags. */
    public static final int SAVE_FLAG_ALL = 0xFFFFFFFF;
    public static final int SAVE_FLAG_ALPHA = 0x01;
    public static final int SAVE_FLAG_MATRIX = 0x02;

    public GL11 getGLInstance();

    /** Sets the viewport; the origin goes to the top left corner. */
    public void setSize(int width, int height);

    public void clearBuffer();

    public void setAlpha(float alpha);

    public float getAlpha();

    public void translate(float x, float y);

    public void rotate(float angle, float x, float y, float z);

    /** Multiplies the current matrix by a column-major 4x4 matrix. */
    public void multiplyMatrix(float[] m, int offset);

    public void save();

    public void save(int flags);

    /** Restores the last save(); does nothing when nothing is saved. */
    public void restore();

    public void drawLine(float x1, float y1, float x2, float y2, GLPaint paint);

    public void drawRect(float x, float y, float w, float h, GLPaint paint);

    public void drawRect(RectF rect, GLPaint paint);

    public void fillRect(float x, float y, float w, float h, int argb);

    public void fillRect(RectF rect, int argb);

    public void drawTexture(BasicTexture texture, int x, int y, int w, int h);

    public void drawTexture(BasicTexture texture, RectF source, RectF target);

    /** Draws the bitmap into dest, or at its own size at 0,0 when dest is null. */
    public void drawBitmap(Bitmap bitmap, RectF dest, GLPaint paint);

    /** Draws text with its baseline at y. */
    public void drawText(String text, float x, float y, Paint paint);

    /** Draws the vertex buffers, each with its own paint. */
    public void drawVertexes(BufferedFloatVertex[] vertexes);

    /** Frees the GL names of a texture; the call is deferred to the next frame. */
    public boolean unloadTexture(BasicTexture texture);

    /** Deletes the GL names given back by unloadTexture. */
    public void deleteRecycledResources();
}
