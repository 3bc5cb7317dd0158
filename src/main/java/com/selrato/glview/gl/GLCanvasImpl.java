/*
 * Implements the 2D canvas with GL ES 1.1 fixed-function calls. It keeps its own column-major
 * model-view matrix and alpha in Java and uploads the matrix with glLoadMatrixf right before each
 * draw. save() pushes flags, an optional matrix copy and the alpha onto three parallel lists, and
 * restore() pops them together. Shapes and textured quads share two direct eight-float buffers,
 * which hold four x,y vertices. setSize must run before drawing, since it sets the viewport, the
 * projection, the vertex client state, the blend function and the top-left origin flip. Texture
 * names queued by unloadTexture are deleted later, in one batch, by deleteRecycledResources.
 */
package com.selrato.glview.gl;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import com.selrato.glview.drawer.BufferedFloatVertex;
import com.selrato.glview.texture.BasicTexture;
import com.selrato.glview.texture.BitmapTexture;
import com.selrato.glview.texture.StringTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

/**
 * GLCanvas on GL ES 1.1 fixed function: a model-view matrix and an alpha kept here (with a save
 * stack), client-side vertex arrays for shapes and textured quads.
 */
public class GLCanvasImpl implements GLCanvas {
    private final GL11 mGL;
    /**
     * Column-major like GL, so indices 12 and 13 hold the x and y translation and index 5 the y
     * scale.
     */
    private final float[] mMatrix = new float[16];
    private float mAlpha = 1f;
    /**
     * The three stacks are parallel: the same index in each belongs to one save() call, so they
     * always grow and shrink together.
     */
    private final ArrayList<float[]> mMatrixStack = new ArrayList<float[]>();
    private final ArrayList<Float> mAlphaStack = new ArrayList<Float>();
    private final ArrayList<Integer> mFlagStack = new ArrayList<Integer>();
    /**
     * GL texture names waiting for glDeleteTextures; both unloadTexture and
     * deleteRecycledResources lock this list, so they may run on different threads.
     */
    private final ArrayList<Integer> mUnboundTextures = new ArrayList<Integer>();
    /**
     * Direct buffers in native byte order, as GL client arrays need. Eight floats is the largest
     * shape drawn here, a quad of four x,y pairs.
     */
    private final FloatBuffer mVertices = allocate(8);
    private final FloatBuffer mTexCoords = allocate(8);
    /**
     * Scratch target for multiplyMatrix, so the product is not written into mMatrix while mMatrix
     * is still being read; only the first 16 entries are used.
     */
    private final float[] mTemp = new float[32];

    public GLCanvasImpl(GL11 gl) {
        mGL = gl;
        setIdentity(mMatrix);
    }

    private static FloatBuffer allocate(int floats) {
        // Four bytes per float.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static void setIdentity(float[] m) {
        // i % 5 == 0 picks indices 0, 5, 10 and 15, the diagonal.
        for (int i = 0; i < 16; i++) m[i] = (i % 5 == 0) ? 1f : 0f;
    }

    @Override
    public GL11 getGLInstance() {
        return mGL;
    }

    @Override
    public void setSize(int width, int height) {
        GL11 gl = mGL;
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glLoadIdentity();
        // The projection keeps GL's y-up axis with 0 at the bottom; the flip to a top-left origin
        // is done in mMatrix below.
        gl.glOrthof(0, width, 0, height, -1, 1);
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glDisable(GL11.GL_DEPTH_TEST);
        gl.glDisable(GL11.GL_CULL_FACE);
        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        // GL_ONE for the source factor matches the premultiplied colors written by setColor and
        // drawTexture.
        gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // y grows downwards from the top left corner
        setIdentity(mMatrix);
        // With m[5] = -1 and m[13] = height, y maps to height - y. For height 800, y = 100 lands
        // 700 units above the bottom, 100 below the top.
        mMatrix[13] = height;
        mMatrix[5] = -1f;
        // Resetting the matrix makes any saved state meaningless, so all three stacks and the
        // alpha start over.
        mMatrixStack.clear();
        mAlphaStack.clear();
        mFlagStack.clear();
        mAlpha = 1f;
    }

    @Override
    public void clearBuffer() {
        mGL.glClearColor(0f, 0f, 0f, 1f);
        // Depth is not cleared, since the depth test is off and the surface has no depth buffer.
        mGL.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT);
    }

    @Override
    public void setAlpha(float alpha) {
        // Clamped into 0..1, so setAlpha(1.5f) stores 1 and setAlpha(-2f) stores 0.
        mAlpha = Math.max(0f, Math.min(1f, alpha));
    }

    @Override
    public float getAlpha() {
        return mAlpha;
    }

    @Override
    public void translate(float x, float y) {
        float[] m = mMatrix;
        for (int i = 0; i < 4; i++) {
            // Post-multiplies by a translation: column 3 becomes M·(x, y, 0, 1). After setSize on
            // an 800-high surface, translate(0, 10) sets m[13] to 800 - 10 = 790, moving content
            // 10 pixels down the screen.
            m[12 + i] += m[i] * x + m[4 + i] * y;
        }
    }

    @Override
    public void rotate(float angle, float x, float y, float z) {
        // A zero angle returns before the axis is normalized.
        if (angle == 0f) return;
        double r = Math.toRadians(angle);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        float nc = 1f - c;
        // Column-major axis-angle rotation. For the z axis (0,0,1) at 90 degrees, c = 0 and s = 1,
        // so the first column is (0,1,0,0) and x maps onto y.
        float[] rot = {
                x * x * nc + c, y * x * nc + z * s, x * z * nc - y * s, 0,
                x * y * nc - z * s, y * y * nc + c, y * z * nc + x * s, 0,
                x * z * nc + y * s, y * z * nc - x * s, z * z * nc + c, 0,
                0, 0, 0, 1};
        multiplyMatrix(rot, 0);
    }

    @Override
    public void multiplyMatrix(float[] m, int offset) {
        float[] a = mMatrix;
        float[] t = mTemp;
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    // Computes mMatrix × m with m on the right, as glMultMatrixf does: the new
                    // transform acts on coordinates before the existing one.
                    sum += a[k * 4 + row] * m[offset + col * 4 + k];
                }
                t[col * 4 + row] = sum;
            }
        }
        System.arraycopy(t, 0, a, 0, 16);
    }

    @Override
    public void save() {
        save(SAVE_FLAG_ALL);
    }

    @Override
    public void save(int flags) {
        mFlagStack.add(flags);
        // The matrix is cloned only when SAVE_FLAG_MATRIX is set; otherwise a null keeps the lists
        // the same length.
        mMatrixStack.add((flags & SAVE_FLAG_MATRIX) != 0 ? mMatrix.clone() : null);
        // The alpha is pushed even without SAVE_FLAG_ALPHA so the lists stay aligned; restore()
        // applies it only when the flag was given.
        mAlphaStack.add(mAlpha);
    }

    @Override
    public void restore() {
        int last = mFlagStack.size() - 1;
        if (last < 0) return;
        int flags = mFlagStack.remove(last);
        float[] matrix = mMatrixStack.remove(last);
        float alpha = mAlphaStack.remove(last);
        if ((flags & SAVE_FLAG_MATRIX) != 0 && matrix != null) {
            System.arraycopy(matrix, 0, mMatrix, 0, 16);
        }
        if ((flags & SAVE_FLAG_ALPHA) != 0) {
            mAlpha = alpha;
        }
    }

    private void loadMatrix() {
        mGL.glLoadMatrixf(mMatrix, 0);
    }

    // Color with premultiplied alpha, times the canvas alpha.
    private void setColor(int argb) {
        // >>> 24 takes the alpha byte unsigned. For 0x80FF0000 at canvas alpha 1: a = 128/255 ≈
        // 0.502, r ≈ 0.502, and g and b are 0.
        float a = ((argb >>> 24) / 255f) * mAlpha;
        float r = ((argb >> 16) & 0xff) / 255f * a;
        float g = ((argb >> 8) & 0xff) / 255f * a;
        float b = (argb & 0xff) / 255f * a;
        mGL.glColor4f(r, g, b, a);
        // Blending is turned on only for translucent colors; fully opaque draws skip it.
        if (a < 1f) {
            mGL.glEnable(GL11.GL_BLEND);
        } else {
            mGL.glDisable(GL11.GL_BLEND);
        }
    }

    private void setPaint(GLPaint paint) {
        setColor(paint.getColor());
        mGL.glLineWidth(paint.getLineWidth());
    }

    private void drawArray(int mode, float... xy) {
        // Binding buffer 0 makes glVertexPointer read the client buffer rather than an offset into
        // a bound VBO.
        mGL.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        // Texturing is turned off so the flat color from setColor is drawn.
        mGL.glDisable(GL11.GL_TEXTURE_2D);
        mVertices.clear();
        // put() leaves the position at the end, and GL reads from the current position, so it is
        // reset to 0.
        mVertices.put(xy).position(0);
        loadMatrix();
        mGL.glVertexPointer(2, GL11.GL_FLOAT, 0, mVertices);
        // The vertex count is half the float count; a rectangle's eight floats give four vertices.
        mGL.glDrawArrays(mode, 0, xy.length / 2);
    }

    @Override
    public void drawLine(float x1, float y1, float x2, float y2, GLPaint paint) {
        setPaint(paint);
        drawArray(GL11.GL_LINE_STRIP, x1, y1, x2, y2);
    }

    @Override
    public void drawRect(float x, float y, float w, float h, GLPaint paint) {
        setPaint(paint);
        // GL_LINE_LOOP adds the closing edge from the last corner back to the first.
        drawArray(GL11.GL_LINE_LOOP, x, y, x + w, y, x + w, y + h, x, y + h);
    }

    @Override
    public void drawRect(RectF rect, GLPaint paint) {
        drawRect(rect.left, rect.top, rect.width(), rect.height(), paint);
    }

    @Override
    public void fillRect(float x, float y, float w, float h, int argb) {
        setColor(argb);
        // The strip order is top-left, top-right, bottom-left, bottom-right, which forms two
        // triangles covering the rectangle.
        drawArray(GL11.GL_TRIANGLE_STRIP, x, y, x + w, y, x, y + h, x + w, y + h);
    }

    @Override
    public void fillRect(RectF rect, int argb) {
        fillRect(rect.left, rect.top, rect.width(), rect.height(), argb);
    }

    @Override
    public void drawTexture(BasicTexture texture, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        // The source is the whole image: 0,0 to getWidth() by getHeight().
        drawTexture(texture, new RectF(0, 0, texture.getWidth(), texture.getHeight()),
                new RectF(x, y, x + w, y + h));
    }

    @Override
    public void drawTexture(BasicTexture texture, RectF source, RectF target) {
        if (target.width() <= 0 || target.height() <= 0) return;
        // When onBind returns false, nothing is drawn and no GL state is changed.
        if (!texture.onBind(this)) return;
        GL11 gl = mGL;
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, texture.getId());
        float tw = texture.getTextureWidth(), th = texture.getTextureHeight();
        // Pixel source coordinates are divided by getTextureWidth/Height. A source right edge of
        // 100 in a texture 128 wide gives u1 = 100/128 = 0.78125.
        float u0 = source.left / tw, v0 = source.top / th;
        float u1 = source.right / tw, v1 = source.bottom / th;
        mTexCoords.clear();
        mTexCoords.put(new float[]{u0, v0, u1, v0, u0, v1, u1, v1}).position(0);
        mVertices.clear();
        mVertices.put(new float[]{target.left, target.top, target.right, target.top,
                target.left, target.bottom, target.right, target.bottom}).position(0);
        // Blending is skipped only when the texture is opaque and the canvas alpha is full.
        if (texture.isOpaque() && mAlpha >= 1f) {
            gl.glDisable(GL11.GL_BLEND);
        } else {
            gl.glEnable(GL11.GL_BLEND);
        }
        // The same value in all four channels scales premultiplied texels evenly by the canvas
        // alpha.
        gl.glColor4f(mAlpha, mAlpha, mAlpha, mAlpha);
        loadMatrix();
        // The texture coordinate array is enabled only for this draw and disabled afterwards, so
        // later untextured draws do not read it.
        gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, mTexCoords);
        gl.glVertexPointer(2, GL11.GL_FLOAT, 0, mVertices);
        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL11.GL_TEXTURE_2D);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, RectF dest, GLPaint paint) {
        if (bitmap == null || bitmap.isRecycled()) return;
        BitmapTexture texture = new BitmapTexture(bitmap);
        texture.setOpaque(!bitmap.hasAlpha());
        // A null dest draws the bitmap at its own size at 0,0.
        RectF target = dest != null ? dest : new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawTexture(texture, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), target);
        // The texture exists only for this one draw and is recycled straight after it.
        texture.recycle();
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        if (text == null || text.length() == 0) return;
        TextPaint textPaint = new TextPaint(paint);
        StringTexture texture = StringTexture.newInstance(text, textPaint);
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        // The ascent is negative, so the texture's top goes above the baseline. For y = 50 and
        // ascent -12, the top is at 38.
        texture.draw(this, Math.round(x), Math.round(y + metrics.ascent));
        texture.recycle();
    }

    @Override
    public void drawVertexes(BufferedFloatVertex[] vertexes) {
        if (vertexes == null) return;
        GL11 gl = mGL;
        gl.glDisable(GL11.GL_TEXTURE_2D);
        // The matrix is loaded once for every buffer in the array.
        loadMatrix();
        for (BufferedFloatVertex vertex : vertexes) {
            // Null entries and buffers whose id is 0 are skipped.
            if (vertex == null || vertex.getId() == 0) continue;
            GLPaint paint = vertex.getGLPaint();
            if (paint != null) {
                setPaint(paint);
                // The paint's line width also sets the point size, for buffers drawn as points.
                gl.glPointSize(paint.getLineWidth());
            }
            vertex.drawArray(gl, 0);
        }
        // Unbinds the last VBO so later client-array draws are not read from it.
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public boolean unloadTexture(BasicTexture texture) {
        synchronized (mUnboundTextures) {
            // A texture that is not loaded returns false and queues nothing.
            if (!texture.isLoaded()) return false;
            mUnboundTextures.add(texture.getId());
            return true;
        }
    }

    @Override
    public void deleteRecycledResources() {
        synchronized (mUnboundTextures) {
            int n = mUnboundTextures.size();
            if (n == 0) return;
            int[] ids = new int[n];
            // The names are copied into an int[] for the delete call, and the list is cleared so
            // each name is deleted only once.
            for (int i = 0; i < n; i++) ids[i] = mUnboundTextures.get(i);
            mUnboundTextures.clear();
            GLId.glDeleteTextures(mGL, n, ids, 0);
        }
    }
}
