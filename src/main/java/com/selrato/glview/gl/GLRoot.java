package com.selrato.glview.gl;

import com.selrato.common.ui.OrientationManager;

import javax.microedition.khronos.opengles.GL11;

/**
 * The GL surface that lays out, draws and feeds touch events to a tree of GLViews.
 */
public interface GLRoot {

    public int getWidth();

    public int getHeight();

    public void setContentPane(GLView content);

    public GLView getContentPane();

    public void requestRender();

    public void requestLayoutContentPane();

    /** Keeps the renderer out; calls nest and must be paired with unlockRenderThread. */
    public void lockRenderThread();

    public void unlockRenderThread();

    /** Stops drawing until unfreeze(). */
    public void freeze();

    public void unfreeze();

    /** The content is turned by the source's compensation; null turns nothing. */
    public void setOrientationSource(OrientationManager source);

    /** The GL of the surface, null before the surface is created. */
    public GL11 getGLInstance();
}
