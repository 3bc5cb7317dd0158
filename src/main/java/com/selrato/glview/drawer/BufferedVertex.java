/*
 * Stores 2D vertices as 16.16 fixed-point ints in an OpenGL ES 1.1 vertex buffer object and draws
 * them with glDrawArrays. Each constructor turns its input (floats, ints or an android Path) into
 * an int array and calls uploadBuffer. When the data fits, uploadBuffer reserves MAX_BUFFER_SIZE
 * ints so that later appends can be written in place. addVertexBuffer writes into that spare room
 * until an append would overflow it. It then creates a new BufferedVertex with the same draw mode
 * and paint and links it through nextBuffer, and drawArray and the delete methods walk that chain.
 * vertexCount counts coordinate values, not vertices.
 */
package com.selrato.glview.drawer;

import android.graphics.Path;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.GraphicsUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.gl.GLId;
import com.selrato.glview.gl.GLPaint;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

/**
 * 固定小数点の2D頂点をVBOに保持するバッファ.
 * 上限を超えた分は次のバッファに連結して保持する。
 */
public class BufferedVertex {

    public static final int SIZE_VERTEX_2D = 2; // x, y
    /**
     * A count of int values, not bytes (8192 values, i.e. 4096 vertices); it is multiplied by
     * SIZE_ELEMENT wherever GL needs a byte size.
     */
    public static final int MAX_BUFFER_SIZE = 2048 * 4; // 座標値数の上限
    /**
     * Each link in the chain owns its own VBO name and its own vertexCount.
     */
    private BufferedVertex nextBuffer = null; // バッファ数が上記上限に引っかかった場合
    /**
     * 保持している座標値の数.
     */
    int vertexCount = 0;
    /**
     * Bytes per stored value: 32 / 8 = 4. It turns value counts into byte sizes and offsets, so
     * 100 values take 400 bytes.
     */
    public static int SIZE_ELEMENT = Integer.SIZE / Byte.SIZE;
    /**
     * Zero means no VBO exists yet or it was deleted; uploadBuffer only creates one while it is
     * zero, and addVertexBuffer uses it to choose between a fresh upload and an append.
     */
    int bufferId;
    private int drawMode;
    private GLPaint paint;

    /** 動的用バッファ(GL_DYNAMIC_DRAW)を使うか. */
    boolean isDynamic = true;

    /**
     * Edge(稜線)の生成
     * 固定小数点に変換する
     *
     * @param flatPointsArray フロート値の座標値
     */
    public BufferedVertex(GL11 gl, int drawMode, float[] flatPointsArray
            , GLPaint paint, boolean isDynamic) {
        this.drawMode = drawMode;
        vertexCount = flatPointsArray.length;
        this.paint = paint;
        this.isDynamic = isDynamic;
        // The conversion keeps the array length, so vertexCount, set from the float array, matches
        // the number of uploaded ints.
        uploadBuffer(gl, IntBuffer.wrap(toFixedPoint(flatPointsArray)), flatPointsArray.length, isDynamic);
    }

    /**
     * Edge(稜線)の生成.
     * 固定小数点の整数用コンストラクタ(=変換なし)
     *
     * @param flatPointsArray 固定小数点の整数値
     */
    public BufferedVertex(GL11 gl, int drawMode, int[] flatPointsArray
            , GLPaint paint, boolean isDynamic) {
        this.drawMode = drawMode;
        vertexCount = flatPointsArray.length;
        this.paint = paint;
        this.isDynamic = isDynamic;
        uploadInts(gl, flatPointsArray, isDynamic);
    }

    /**
     * Edge(稜線) の生成 パスから<br>
     * 固定小数点に変換する
     */
    public BufferedVertex(GL11 gl, Path path, GLPaint paint, boolean isDynamic) {
        // The draw mode comes from the paint: a closed path becomes a loop that joins the last
        // point back to the first, and an open one becomes a strip.
        this.drawMode = paint.isClosedPath() ? GL11.GL_LINE_LOOP : GL11.GL_LINE_STRIP;
        // GraphicsUtil.pathToArrayInt flattens the path into an int array that is uploaded as is,
        // with no call to toFixedPoint.
        int[] flatPointsArray = GraphicsUtil.pathToArrayInt(
                path, 0.5f, paint.isClosedPath());
        vertexCount = flatPointsArray.length;
        this.paint = paint;
        this.isDynamic = isDynamic;
        uploadInts(gl, flatPointsArray, isDynamic);
    }

    public BufferedVertex(GL11 gl, Path path, GLPaint paint) {
        this(gl, path, paint, true);
    }

    public BufferedVertex(GL11 gl, int drawMode, int[] flatPointsArray
            , GLPaint paint) {
        this(gl, drawMode, flatPointsArray, paint, true);
    }

    public BufferedVertex(GL11 gl, int drawMode, float[] flatPointsArray
            , GLPaint paint) {
        this(gl, drawMode, flatPointsArray, paint, true);
    }

    public boolean isPoint() {
        return drawMode == GL11.GL_POINTS;
    }


    public int count() {
        // Each 2D vertex takes two values, so 10 stored values give 5 vertices; integer division
        // drops an odd trailing value.
        return vertexCount / 2;
    }

    public void printDump() {
        int[] color = paint.getColor4x();
        String vertexString = String.format("ID: %d, POINT COUNT: %d, color:(%d,%d,%d,%d)",
                bufferId, count(), color[0], color[1], color[2], color[3]);
    }

    public GLPaint getGLPaint() {
        return paint;
    }

    /**
     * 頂点用座標値をバッファにセット.
     *
     * @param pointsArray intフォーマットの座標値
     * @param isDynamic   動的用にバッファ作成:true, 静的用のバッファ:false。
     */
    private void uploadInts(GL11 gl, int[] pointsArray, boolean isDynamic) {
        uploadBuffer(gl, IntBuffer.wrap(pointsArray), pointsArray.length, isDynamic);
    }

    private static int[] toFixedPoint(float[] floatPointsArray) {
        int[] result = new int[floatPointsArray.length];
        for (int i = 0; i < floatPointsArray.length; i++) {
            // Scales by 65536 for GL_FIXED and rounds to the nearest value, e.g. 1.5f becomes
            // 98304.
            result[i] = Math.round(floatPointsArray[i] * (1 << 16));
        }
        return result;
    }

    private void uploadBuffer(GL11 gl, Buffer buffer, int pointsLength, boolean isDynamic) {
        // Uploading only starts from the empty state, so an existing VBO is never overwritten
        // here.
        MyDebugUtils.assertTrue(bufferId == 0);
        if (bufferId == 0) {
            int[] buf = new int[1];
            // glVertexPointer in drawArray needs the vertex array client state enabled.
            gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
            GLId.glGenBuffers(1, buf, 0);
            // The new name in buf[0] is bound as the array buffer, so the data calls below target
            // it.
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, buf[0]);
            // バッファ領域切れ分割用チェック付
            if (pointsLength < MAX_BUFFER_SIZE) {
                // Example: with 100 values (fewer than the cap), 8192 * 4 = 32768 bytes are
                // reserved with no contents, and the 400 bytes of data are then written at offset
                // 0, leaving room for appends.
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, MAX_BUFFER_SIZE * SIZE_ELEMENT
                        , null
                        , isDynamic ? GL11.GL_DYNAMIC_DRAW : GL11.GL_STATIC_DRAW);
                //  追加の場合は　サブデータにしてバッファを維持する
                gl.glBufferSubData(GL11.GL_ARRAY_BUFFER, 0, SIZE_ELEMENT * pointsLength, buffer);
            } else {
                // At or above the cap, the buffer is sized exactly to the data, e.g. 8192 values
                // give 32768 bytes. vertexCount is then at least the cap, so any later append goes
                // to a chained buffer.
                gl.glBufferData(GL11.GL_ARRAY_BUFFER
                        , SIZE_ELEMENT * pointsLength, buffer
                        , isDynamic ? GL11.GL_DYNAMIC_DRAW : GL11.GL_STATIC_DRAW);
            }
            // The id is recorded only after the data is in place.
            bufferId = buf[0];
        }
    }

    /**
     * 頂点の追加座標値用バッファ作成.
     * バッファを作り直さず既存バッファに追記するため、
     * もはや"add"ではなく、"append"になっている。
     *
     * @param pointsArray 上乗せ用の座標値
     */
    public void addVertexBuffer(GL11 gl, float[] pointsArray) {
        // Converts to fixed point first, then takes the int path below.
        addVertexBuffer(gl, toFixedPoint(pointsArray));
    }

    /**
     * 頂点の追加座標値用バッファ作成.
     * バッファを作り直さず既存バッファに追記するため、
     * もはや"add"ではなく、"append"になっている。
     *
     * @param pointsArray 上乗せ用の座標値
     */
    public void addVertexBuffer(GL11 gl, int[] pointsArray) {
        // With no VBO yet, the points are uploaded with the dynamic usage hint and vertexCount is
        // replaced by their length.
        if (bufferId == 0) {
            // 初期化されていない場合
            uploadInts(gl, pointsArray, true);
            vertexCount = pointsArray.length;
        } else {
            // バインド→既存バッファ更新
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferId);
            // The chained buffer takes the same draw mode and paint. It is attached at the end
            // of the chain, and this buffer's vertexCount stays unchanged. Chained strips are
            // drawn by separate calls, so they are not joined by a line.
            if (nextBuffer != null) {
                // Once chained, appends go to the last buffer so the points stay in order.
                nextBuffer.addVertexBuffer(gl, pointsArray);
            } else if (MAX_BUFFER_SIZE < vertexCount + pointsArray.length) {
                // バッファ分のサイズ上限を超える場合
                BufferedVertex newBuffer = new BufferedVertex(gl, drawMode, pointsArray, paint, isDynamic);
                // Example: with 8000 values stored, appending 300 gives 8300 > 8192, so all 300 go
                // into a fresh buffer of their own rather than being split.
                BufferedVertex buffer = this;
                while (buffer.nextBuffer != null) buffer = buffer.nextBuffer;
                buffer.nextBuffer = newBuffer; // 新しいバッファーを次にセットする.
            } else {
                // バッファが上限サイズに達していない場合は、サブデータとして追加
                IntBuffer buffer = IntBuffer.wrap(pointsArray);
                // The byte offset follows the stored values, e.g. 100 values give offset 400. The
                // buffer bound above is the target.
                gl.glBufferSubData(GL11.GL_ARRAY_BUFFER
                        , vertexCount * SIZE_ELEMENT
                        , pointsArray.length * SIZE_ELEMENT
                        , buffer);
                // Advancing the count after the write makes the next append start past these
                // values.
                vertexCount += pointsArray.length;
            }
        }
    }

    /**
     * Frees this VBO and then, recursively, each chained one. The object ends empty with bufferId
     * 0, so a later addVertexBuffer uploads anew.
     */
    public void deleteBuffer(GL11 gl) {
        if (bufferId != 0) {
            gl.glDeleteBuffers(1, new int[]{bufferId}, 0);
            bufferId = 0;
        }
        vertexCount = 0;
        if (nextBuffer != null) {
            nextBuffer.deleteBuffer(gl);
            nextBuffer = null;
        }
    }

    public static void deleteBuffers(GL11 gl, ArrayList<BufferedVertex> edgeBuffers) {
        deleteBuffers(gl, edgeBuffers.toArray(new BufferedVertex[edgeBuffers.size()]));
    }

    /**
     * Gathers every non-zero id across all chains and frees them with one glDeleteBuffers call.
     * Only the head of each chain has its fields reset and its chain detached.
     */
    public static void deleteBuffers(GL11 gl, BufferedVertex[] edgeElementArray) {
        MyArrayList<Integer> bufferIds = new MyArrayList<>();
        for (BufferedVertex edgeElement : edgeElementArray) {
            BufferedVertex elementBuffer = edgeElement;
            while (true) {
                if (elementBuffer.bufferId != 0) bufferIds.add(elementBuffer.bufferId);
                if (elementBuffer.nextBuffer == null) break;
                elementBuffer = elementBuffer.nextBuffer;
            }
            edgeElement.nextBuffer = null;
            edgeElement.vertexCount = 0;
            edgeElement.bufferId = 0;
        }
        if (!bufferIds.isEmpty()) {
            gl.glDeleteBuffers(bufferIds.size(), bufferIds.toIntArray(), 0);
        }
    }

    public int getId() {
        return bufferId;
    }

    /**
     * startIndex counts vertices and applies to this buffer only, e.g. a count of 100 and
     * startIndex 10 draws 90; chained buffers are drawn from 0. The pointer reads 2 GL_FIXED
     * values per vertex, tightly packed from offset 0 of the bound VBO.
     */
    public void drawArray(GL11 gl, int startIndex) {
        gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, bufferId);
        gl.glVertexPointer(SIZE_VERTEX_2D, GL11.GL_FIXED, 0, 0); // VBO
        gl.glDrawArrays(drawMode, startIndex, count() - startIndex);
        if (nextBuffer != null) {
            nextBuffer.drawArray(gl, 0);
        }
    }

}
