/*
 * Stores 2D float vertices in GL vertex buffer objects and links extra buffers through next when
 * one has no room. An input below MAX_BUFFER_SIZE floats gets a buffer preallocated to that size,
 * so later appends go in with glBufferSubData. A larger input gets a buffer of exactly its own
 * size. drawArray binds and draws each buffer of the chain in turn with the shared draw mode, and
 * deleteBuffer or the static deleteBuffers free the whole chain.
 */
package com.selrato.glview.drawer;

import android.graphics.Path;

import com.selrato.common.util.GraphicsUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.gl.GLId;
import com.selrato.glview.gl.GLPaint;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import static javax.microedition.khronos.opengles.GL11.*;

public class BufferedFloatVertex {
    public static final int SIZE_VERTEX_2D = 2;
    public static final int SIZE_FLOAT = 4;

    /**
     * Counted in floats: 20480 floats is 10240 points, or 81920 bytes.
     */
    public static final int MAX_BUFFER_SIZE = 20480;
    int id;
    BufferedFloatVertex next;


    /**
     * Counts floats in this buffer only, not in the whole chain.
     */
    int length;
    boolean dynamic;
    private GLPaint paint;
    private int drawMode;

    public BufferedFloatVertex(GL11 gl, int drawMode, float[] vertices, GLPaint paint) {
        this(gl, drawMode, vertices, paint, true);
    }

    public BufferedFloatVertex(GL11 gl, Path path, GLPaint paint) {
        this(gl, path, paint, true);
    }

    public BufferedFloatVertex(GL11 gl, Path path, GLPaint paint, boolean dynamic) {
        // A closed paint draws a line loop, otherwise a line strip, and the path is flattened with
        // a tolerance argument of 0.5f.
        drawMode = (paint.isClosedPath() ? GL_LINE_LOOP : GL_LINE_STRIP);
        float[] vertices = GraphicsUtil.pathToArrayFloat(path, 0.5f, paint.isClosedPath());
        this.next = null;

        this.length = vertices.length;
        this.paint = paint;
        this.dynamic = dynamic;
        allocateBuffer(gl, vertices, dynamic);
    }

    public BufferedFloatVertex(GL11 gl, int drawMode, float[] vertices, GLPaint paint, boolean dynamic) {
        this.next = null;

        this.drawMode = drawMode;
        this.length = vertices.length;
        this.paint = paint;

        this.dynamic = dynamic;
        allocateBuffer(gl, vertices, dynamic);

    }

    public boolean isPoint() {
        return (drawMode == GL_POINTS);
    }

    public int count() {
        return length / SIZE_VERTEX_2D;
    }

    public void printDump() {
        int[] color = paint.getColor4x();
        String buf = String.format("ID: %d, POINT COUNT: %d, color:(%d,%d,%d,%d)",
                id, count(), color[0], color[1], color[2], color[3]);
    }

    public GLPaint getGLPaint() {
        return paint;
    }

    public void setGLPaint(GLPaint paint) {
        this.paint = paint;
    }

    private void allocateBuffer(GL11 gl, float[] vertices, boolean dynamic) {
        MyDebugUtils.assertTrue(id == 0);
        // Allocation runs only while id is 0, so one object never gets a second GL buffer.
        if (id == 0) {
            int[] idBuf = new int[1];

            gl.glEnableClientState(GL_VERTEX_ARRAY);

            GLId.glGenBuffers(1, idBuf, 0);
            gl.glBindBuffer(GL_ARRAY_BUFFER, idBuf[0]);
            FloatBuffer fvb = FloatBuffer.wrap(vertices);

            // For example, 1000 floats get an 81920-byte store with the first 4000 bytes filled.
            // 30000 floats get exactly 120000 bytes, which leaves no room, so the next append
            // starts a new chained buffer.
            if (vertices.length < MAX_BUFFER_SIZE) {
                gl.glBufferData(GL_ARRAY_BUFFER, SIZE_FLOAT * MAX_BUFFER_SIZE, null, dynamic ? GL_DYNAMIC_DRAW : GL_STATIC_DRAW);
                gl.glBufferSubData(GL_ARRAY_BUFFER, 0, SIZE_FLOAT * vertices.length, fvb);
            } else {
                gl.glBufferData(GL_ARRAY_BUFFER, SIZE_FLOAT * vertices.length, FloatBuffer.wrap(vertices), dynamic ? GL_DYNAMIC_DRAW : GL_STATIC_DRAW);
            }

            // A nonzero id is what marks the buffer as allocated for addVertexBuffer and
            // deleteBuffer.
            id = idBuf[0];
        }
    }

    /**
     * Appends to the last buffer of the chain if it has room, or to a new one at the end. Because
     * the test is <=, a buffer never fills to exactly MAX_BUFFER_SIZE: 20000 stored plus 480 new
     * moves on. Without a buffer yet, the data is allocated here.
     */
    public void addVertexBuffer(GL11 gl, float[] vertices) {
        BufferedFloatVertex last = this;
        if (id != 0) {
            // Walk the chain to its last buffer, and append a new one if that has no room
            while (last.next != null || MAX_BUFFER_SIZE <= last.length + vertices.length) {
                if (last.next != null) {
                    last = last.next;
                } else {
                    // The new buffer takes the last buffer's draw mode and paint and is always
                    // dynamic.
                    last.next = new BufferedFloatVertex(gl, last.drawMode, vertices, last.paint);
                    return;
                }
            }

            FloatBuffer fvb = FloatBuffer.wrap(vertices);
            gl.glBindBuffer(GL_ARRAY_BUFFER, last.id);
            // The byte offset is the floats already stored times 4.
            gl.glBufferSubData(GL_ARRAY_BUFFER, last.length * SIZE_FLOAT, SIZE_FLOAT * vertices.length, fvb);
            last.length += vertices.length;
        } else {
            // The first data is always allocated as dynamic, whatever the dynamic field holds.
            allocateBuffer(gl, vertices, true);
            length = vertices.length;
        }

    }

    public void deleteBuffer(GL11 gl) {
        if (id != 0) {
            gl.glDeleteBuffers(1, new int[]{id}, 0);
            id = 0;
        }
        // Length is reset even when no buffer exists, and the rest of the chain is then freed
        // recursively.
        length = 0;
        if (next != null) {
            next.deleteBuffer(gl);
            next = null;
        }
    }

    public static void deleteBuffers(GL11 gl, ArrayList<BufferedFloatVertex> pointList) {
        for (BufferedFloatVertex vertex : pointList) {
            deleteBufferToNext(gl, vertex);
        }
    }

    public static void deleteBuffers(GL11 gl, BufferedFloatVertex[] deletePointList) {
        for (BufferedFloatVertex vertex : deletePointList) {
            deleteBufferToNext(gl, vertex);
        }
    }

    /**
     * Frees the tail of the chain before this node; GL ignores an id of 0 passed to
     * glDeleteBuffers.
     */
    public static void deleteBufferToNext(GL11 gl, BufferedFloatVertex vertex) {
        if (vertex.next != null) {
            deleteBufferToNext(gl, vertex.next);
        }
        gl.glDeleteBuffers(1, new int[]{vertex.id}, 0);
        vertex.length = 0;
        vertex.id = 0;
        vertex.next = null;
    }

    public int getId() {
        return id;
    }


    /**
     * posVertex counts vertices and applies only to this buffer, while chained buffers draw from
     * 0. With 100 points and posVertex 10, 90 points are drawn here.
     */
    public void drawArray(GL11 gl, int posVertex) {

        gl.glBindBuffer(GL_ARRAY_BUFFER, id);

        // Two floats per vertex with stride 0; offset 0 points into the bound buffer, not into
        // client memory.
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, 0);
        gl.glDrawArrays(this.drawMode, posVertex, this.count() - posVertex);
        if (next != null) {
            next.drawArray(gl, 0);
        }
    }
}
