/*
 * Collects x, y pairs into a point list and mirrors them into one GL line-strip vertex buffer. New
 * points wait in pendingPoints until updateIfNecessary appends them to points and uploads them;
 * getVertexBuffers always flushes first. setPoint and findNeighborPoint work on the flushed list
 * only.
 */
package com.selrato.glview.drawer;

import android.graphics.RectF;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLPaint;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL11;

public class SimpleClippableVertex implements ClippablePointBuffer {
    protected static final float POINT_SIZE = 30;

    MyArrayList<Float> pendingPoints = new MyArrayList<>();
    /**
     * Size is counted in floats, so both size getters return twice the number of points.
     */
    MyArrayList<Float> points = new MyArrayList<>();  // x, y pairs
    ArrayList<BufferedFloatVertex> vertexBuffers = new ArrayList<BufferedFloatVertex>();
    RectF boundaryRect;
    GLPaint pointPaint;
    GLPaint linePaint;
    GL11 gl;
    public SimpleClippableVertex(GL11 gl) {
        this.gl = gl;
    }
    public void setBoundaryRect(RectF boundaryRect) {
        this.boundaryRect = boundaryRect;
    }
    public void setPaint(GLPaint pointPaint, GLPaint linePaint) {
        this.pointPaint = pointPaint;
        this.linePaint = linePaint;
    }
    public int getPointSize() {
        return points.size();
    }

    public int getInPointSize() {
        return points.size();
    }

    public boolean hasInPoints() {
        return points.size() > 0;
    }

    public void addPoint(float x, float y) {
        pendingPoints.add(x);
        pendingPoints.add(y);
    }

    public void addPoints(MyArrayList<Float> newPoints) {
        pendingPoints.addAll(newPoints);
    }

    /**
     * Changes only the in-memory list, not the uploaded vertex buffer.
     */
    public boolean setPoint(int idx, float x, float y) {
        if (points.size() < (idx+1)*2) {
            return false;
        }
        points.set(idx*2, x);
        points.set(idx*2+1, y);
        return true;
    }

    /**
     * Needs a vertex buffer from an earlier flush; ArrayList.get(0) throws when the list is empty.
     */
    public void replacePoints(float[] pts) {
        points.clear();
        points = MyArrayList.getFromFloat(pts);

        BufferedFloatVertex v = vertexBuffers.get(0);
        if (v != null) {
            v.deleteBuffer(gl);
            v.addVertexBuffer(gl, pts);
        }
    }
    public MyArrayList<Float> getPoints() {
        return points;
    }

    public void clearPoints() {
        points.clear();
        clearPointBuffer();
    }

    protected void clearPointBuffer() {
        pendingPoints.clear();
    }
    /**
     * Unlike destroy, this does not clear the vertexBuffers list itself.
     */
    public void clearVertexBuffers(){
        BufferedFloatVertex.deleteBuffers(gl, vertexBuffers);
    }

    public BufferedFloatVertex[] getVertexBuffers(GL11 gl11) {
        // flush pending points first
        updateIfNecessary(gl11);
        return vertexBuffers.toArray(new BufferedFloatVertex[vertexBuffers.size()]);

    }
    public void destroy() {
        if (vertexBuffers != null && vertexBuffers.size() > 0) {
            BufferedFloatVertex.deleteBuffers(gl, vertexBuffers);
            vertexBuffers.clear();
        }
    }

    /**
     * Returns the index of the first point, counted in pairs, lying strictly within 30 units; e.g.
     * points (0,0) and (100,0) with (90,10) give 1.
     */
    public int findNeighborPoint(float x, float y) {
        Iterator<Float> it = points.iterator();
        int i = 0;
        while(it.hasNext()) {
            float px = it.next();
            float py = it.next();
            if ((px-x)*(px-x) + (py-y)*(py-y) < POINT_SIZE*POINT_SIZE) {
                return i;
            } else {
                i++;
            }
        }
        return -1;
    }

    public void updateIfNecessary(GL11 gl) {
        // The stored context is what replacePoints and the clear methods use later.
        this.gl = gl;
        if (this.pendingPoints.size() > 0) {
            if (pendingPoints.size() > 0) {
                points.addAll(pendingPoints);
            }

            // The first flush builds the strip from the whole list, pendingPoints included; later
            // flushes append only the new pending values to that buffer.
            if (vertexBuffers.isEmpty()) {
                float[] strip_arr = points.toFloatArray();
                vertexBuffers.add(new BufferedFloatVertex(gl, GL11.GL_LINE_STRIP, strip_arr, pointPaint));
            } else if (pendingPoints.size() > 0) {
                float[] strip_arr = pendingPoints.toFloatArray();
                if (strip_arr.length >= 2) {
                    vertexBuffers.get(0).addVertexBuffer(gl, strip_arr);
                } else {
                    LogUtil.w("ClippableVertex", "strip_arr is empty!");
                }
            }
            pendingPoints.clear();
        }

    }
    // keeps the first and the fourth point of every group of four
    protected float[] getRealPoints(ArrayList<Float> pointsList) {
        // Example: pairs p0 to p7 give p0, p3, p4 and p7.
        Iterator<Float> it = pointsList.iterator();
        MyArrayList<Float> out_points = new MyArrayList<Float>();
        int i =0;
        while(it.hasNext()){
            Float x = it.next();
            Float y = it.next();

            if (i%4 == 0 || i%4 == 3) {
                out_points.add(x);
                out_points.add(y);
            }
            i++;
        }
        return out_points.toFloatArray();
    }
}
