/*
 * Contract for a store that collects raw touch points, keeps a processed flat list of x,y values
 * and hands them out as OpenGL vertex buffers. In ClippableVertex, adding points only queues them,
 * and the buffers are built when getVertexBuffers or updateIfNecessary is called.
 */
package com.selrato.glview.drawer;

import android.graphics.RectF;

import com.selrato.common.data.MyArrayList;
import com.selrato.glview.gl.GLPaint;

import javax.microedition.khronos.opengles.GL11;

public interface ClippablePointBuffer {
    int getPointSize();

    int getInPointSize();

    boolean hasInPoints();

    void setBoundaryRect(RectF boundaryRect);

    void setPaint(GLPaint paint, GLPaint paintHighLight);

    boolean setPoint(int selectedIndex, float x, float y);

    void addPoint(float touchX, float touchY);

    void replacePoints(float[] array);

    void clearPoints();

    MyArrayList<Float> getPoints();

    BufferedFloatVertex[] getVertexBuffers(GL11 gl);

    void updateIfNecessary(GL11 gl);

    void clearVertexBuffers();

    void destroy();

    int findNeighborPoint(float x, float y);
}
