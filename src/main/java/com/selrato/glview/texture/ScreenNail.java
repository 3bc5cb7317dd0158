package com.selrato.glview.texture;

import com.selrato.glview.gl.GLCanvas;

/**
 * A full-view image that can draw itself on a GL canvas.
 */
public interface ScreenNail {
    public int getWidth();

    public int getHeight();

    public void draw(GLCanvas canvas, int x, int y, int width, int height);

    /** Frees the GL resources. */
    public void recycle();
}
