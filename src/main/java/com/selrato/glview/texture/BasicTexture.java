package com.selrato.glview.texture;

import com.selrato.glview.gl.GLCanvas;

/**
 * A GL texture of a given content size. Its GL name is created on first bind by the canvas that
 * draws it; recycle() and yield() give the name back to that canvas.
 */
public abstract class BasicTexture {
    protected static final int UNSPECIFIED = -1;

    protected int mId = -1;
    protected int mWidth = UNSPECIFIED;
    protected int mHeight = UNSPECIFIED;
    protected int mTextureWidth;
    protected int mTextureHeight;
    private GLCanvas mCanvasRef;

    /** Content size; the texture is the next power of two up. */
    protected void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mTextureWidth = nextPowerOf2(width);
        mTextureHeight = nextPowerOf2(height);
    }

    private static int nextPowerOf2(int n) {
        int p = 1;
        while (p < n) p <<= 1;
        return p;
    }

    public int getId() {
        return mId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getTextureWidth() {
        return mTextureWidth;
    }

    public int getTextureHeight() {
        return mTextureHeight;
    }

    public boolean isLoaded() {
        return mId != -1;
    }

    public boolean isOpaque() {
        return true;
    }

    protected void setAssociatedCanvas(GLCanvas canvas) {
        mCanvasRef = canvas;
    }

    public void draw(GLCanvas canvas, int x, int y) {
        canvas.drawTexture(this, x, y, getWidth(), getHeight());
    }

    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        canvas.drawTexture(this, x, y, w, h);
    }

    /**
     * Makes sure the texture is loaded on the canvas; false when it cannot be drawn.
     */
    public abstract boolean onBind(GLCanvas canvas);

    /** Frees the GL texture for good. */
    public void recycle() {
        freeResource();
    }

    /** Frees the GL texture; it is uploaded again when next drawn. */
    public void yield() {
        freeResource();
    }

    private void freeResource() {
        GLCanvas canvas = mCanvasRef;
        if (canvas != null && mId != -1) {
            canvas.unloadTexture(this);
        }
        mId = -1;
        mCanvasRef = null;
    }
}
