/*
 * Works like the float variant but stores coordinates as rounded shorts, which halves the bytes
 * per vertex. Each java.nio wrapper passed to GL is also kept in a list that is cleared when
 * buffers are deleted. Appends either go into this buffer's room, are passed on to next, or start
 * a new next. The static deleteBuffers gathers every id of each chain into one glDeleteBuffers
 * call.
 */
package com.selrato.glview.drawer;

import android.graphics.Path;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.GraphicsUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.gl.GLId;
import com.selrato.glview.gl.GLPaint;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

import static javax.microedition.khronos.opengles.GL11.*;

/**
 * Using short array to draw instead of float array.
 */
public class BufferedShortVertex {
    public static final int SIZE_VERTEX_2D = 2;
    /**
     * 2 bytes per value; the field is not final, so changing it alters the byte math of every
     * instance.
     */
    public static int SIZE_ELEMENT = Short.SIZE / 8;
    /**
     * Counted in shorts: 8192 shorts is 4096 points, or 16384 bytes.
     */
    public static final int MAX_BUFFER_SIZE = 8192;
    /**
     * Holds every wrapper added through this object, including wrappers for data that went on to
     * next.
     */
    ArrayList<Buffer> buffers = new ArrayList<Buffer>();
    int id;
    private BufferedShortVertex next = null;

    /**
     * Counts shorts in this buffer only.
     */
    int length = 0;
    boolean dynamic = true;
    private GLPaint paint;
    private int drawMode;

    public BufferedShortVertex(GL11 gl, int drawMode, float[] vertices, GLPaint paint) {
        this(gl, drawMode, vertices, paint, true);
    }

    public BufferedShortVertex(GL11 gl, int drawMode, short[] shortVertices, GLPaint paint) {
        this(gl, drawMode, shortVertices, paint, true);
    }

    public BufferedShortVertex(GL11 gl, Path path, GLPaint paint) {
        this(gl, path, paint, true);
    }

    public BufferedShortVertex(GL11 gl, Path path, GLPaint paint, boolean dynamic) {
        drawMode = (paint.isClosedPath() ? GL_LINE_LOOP : GL_LINE_STRIP);
        short[] shortVertices = GraphicsUtil.pathToArrayShort(path, 0.5f, paint.isClosedPath());
        length = shortVertices.length;
        this.paint = paint;
        this.dynamic = dynamic;
        upload(gl, shortVertices, dynamic);
    }

    public BufferedShortVertex(GL11 gl, int drawMode, float[] vertices, GLPaint paint, boolean dynamic) {
        this.drawMode = drawMode;
        this.length = vertices.length;
        this.paint = paint;
        this.dynamic = dynamic;
        allocateBuffer(gl, ShortBuffer.wrap(toShortArray(vertices)), vertices.length, dynamic);
    }

    public BufferedShortVertex(GL11 gl, int drawMode, short[] shortVertices, GLPaint paint, boolean dynamic) {
        this.drawMode = drawMode;
        this.length = shortVertices.length;
        this.paint = paint;
        this.dynamic = dynamic;
        upload(gl, shortVertices, dynamic);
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

    private void upload(GL11 gl, short[] vertices, boolean dynamic) {
        allocateBuffer(gl, ShortBuffer.wrap(vertices), vertices.length, dynamic);
    }

    private static short[] toShortArray(float[] vertices) {
        short[] out = new short[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            // Math.round rounds halves upward, so 3.5 becomes 4 and -2.5 becomes -2, and the int
            // is then narrowed to 16 bits.
            out[i] = (short) Math.round(vertices[i]);
        }
        return out;
    }

    private void allocateBuffer(GL11 gl, Buffer vertices, int elementLength, boolean dynamic) {
        MyDebugUtils.assertTrue(id == 0);
        // Allocation runs only while id is 0, and the wrapper is recorded before the upload.
        if (id == 0) {
            int[] idBuf = new int[1];

            gl.glEnableClientState(GL_VERTEX_ARRAY);

            GLId.glGenBuffers(1, idBuf, 0);
            gl.glBindBuffer(GL_ARRAY_BUFFER, idBuf[0]);
            buffers.add(vertices);

            // For example, 1000 shorts get a 16384-byte store with the first 2000 bytes written,
            // while 9000 shorts get exactly 18000 bytes.
            if (elementLength < MAX_BUFFER_SIZE) {
                gl.glBufferData(GL_ARRAY_BUFFER, SIZE_ELEMENT * MAX_BUFFER_SIZE, null, dynamic ? GL_DYNAMIC_DRAW : GL_STATIC_DRAW);
                gl.glBufferSubData(GL_ARRAY_BUFFER, 0, SIZE_ELEMENT * elementLength, vertices);
            } else {
                gl.glBufferData(GL_ARRAY_BUFFER, SIZE_ELEMENT * elementLength, vertices, dynamic ? GL_DYNAMIC_DRAW : GL_STATIC_DRAW);
            }

            id = idBuf[0];
        }
    }

    public void addVertexBuffer(GL11 gl, float[] vertices) {
        addVertexBuffer(gl, toShortArray(vertices));
    }

    /**
     * Once this buffer has a next or lacks room, the data goes to next, which repeats the check,
     * so only the last buffer takes data. Because the test is strict, a buffer never fills to
     * exactly MAX_BUFFER_SIZE. The wrapper is recorded here even when next takes the data.
     */
    public void addVertexBuffer(GL11 gl, short[] vertices) {

        if (id == 0) {
            // The first data is allocated as dynamic and sets length directly.
            upload(gl, vertices, true);
            length = vertices.length;
        } else {
            ShortBuffer buf = ShortBuffer.wrap(vertices);
            buffers.add(buf);

            // This buffer is bound even when the data goes to next; next's own calls bind its id.
            gl.glBindBuffer(GL_ARRAY_BUFFER, id);
            // For example, 8000 stored plus 192 new equals 8192, which is not greater, so those
            // 192 go to a new buffer.
            if (next == null && MAX_BUFFER_SIZE > length + vertices.length) {
                gl.glBufferSubData(GL_ARRAY_BUFFER, length * SIZE_ELEMENT, SIZE_ELEMENT * vertices.length, buf);

                length += vertices.length;
            } else if (next != null) {
                next.addVertexBuffer(gl, vertices);
            } else {
                // The new buffer takes this buffer's draw mode, paint and dynamic flag.
                next = new BufferedShortVertex(gl, this.drawMode, vertices, this.paint, this.dynamic);
            }
        }

    }

    private void clearBuffers() {
        for (Buffer buf : buffers) {
            // Buffer.clear only resets position and limit; the array contents stay.
            buf.clear();
        }
        buffers.clear();
    }

    public void deleteBuffer(GL11 gl) {
        if (id != 0) {
            gl.glDeleteBuffers(1, new int[]{id}, 0);
            id = 0;
        }
        clearBuffers();
        length = 0;
        if (next != null) {
            next.deleteBuffer(gl);
            next = null;
        }
    }

    public static void deleteBuffers(GL11 gl, ArrayList<BufferedShortVertex> pointList) {
        deleteBuffers(gl, pointList.toArray(new BufferedShortVertex[pointList.size()]));

    }

    /**
     * Only the head of each chain has its id, length, link and wrappers reset. Later nodes are
     * unlinked but keep their own fields.
     */
    public static void deleteBuffers(GL11 gl, BufferedShortVertex[] deletePointList) {
        MyArrayList<Integer> idList = new MyArrayList<Integer>();
        for (BufferedShortVertex head : deletePointList) {
            BufferedShortVertex walker = head;
            while (true) {
                // Zero ids are skipped, so the count passed to GL matches the real buffers.
                if (walker.id != 0) {
                    idList.add(walker.id);
                }
                if (walker.next != null) {
                    walker = walker.next;
                } else {
                    break;
                }
            }
            head.next = null;
            head.length = 0;
            head.id = 0;
            head.clearBuffers();
        }
        if (!idList.isEmpty()) {
            gl.glDeleteBuffers(idList.size(), idList.toIntArray(), 0);
        }
    }

    public int getId() {
        return id;
    }


    /**
     * Reads two shorts per vertex; posVertex skips vertices only in this buffer, and chained
     * buffers draw from 0.
     */
    public void drawArray(GL11 gl, int posVertex) {

        gl.glBindBuffer(GL_ARRAY_BUFFER, id);

        gl.glVertexPointer(2, GL_SHORT, 0, 0);
        gl.glDrawArrays(this.drawMode, posVertex, this.count() - posVertex);

        if (next != null) {
            next.drawArray(gl, 0);
        }
    }
}
