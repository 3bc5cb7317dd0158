/*
 * Queues raw touch points in pointXs and pointYs and turns them, four at a time with shared ends,
 * into cubic Bézier segments. Those segments are tessellated into line points appended to inPoints
 * and mirrored into a BufferedFloatVertex drawn as a line strip. updateIfNecessary does the
 * conversion once four raw points exist and is also run by getVertexBuffers. It then appends only
 * the new points to the first vertex buffer. Indices in setPoint and findNeighborPoint count x,y
 * pairs in inPoints, and the GL context last passed in is kept for deleting buffers.
 */
package com.selrato.glview.drawer;

import android.graphics.RectF;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.glview.gl.GLPaint;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL11;

/**
 * タッチ点をベジェ曲線化して頂点バッファに保持する頂点クラス
 */
public class ClippableVertex implements ClippablePointBuffer {

    /**
     * findNeighborPoint compares squared distances against 30 * 30 = 900, so the search radius is
     * 30 coordinate units.
     */
    protected static final float POINT_SIZE = 30f; // 頂点探索範囲 Math.pow(POINT_SIZE,2)
    /**
     * pointXs and pointYs are parallel lists: the same index in both is one pending raw point.
     */
    MyArrayList<Float> pointXs = new MyArrayList<>();
    MyArrayList<Float> pointYs = new MyArrayList<>();
    RectF boundaryRect;
    MyArrayList<Float> inPoints = new MyArrayList<>(); // ベジェ曲線化後の頂点
    ArrayList<BufferedFloatVertex> vertexBuffers = new ArrayList<>();
    GL11 gl;

    GLPaint paint;
    GLPaint altPaint;

    public ClippableVertex(GL11 gl, RectF boundaryRect) {
        this.gl = gl;
        setBoundaryRect(boundaryRect);
        BezierCurveBuilder.setThreshold(0.5f);
    }

    @Override
    public void setBoundaryRect(RectF boundaryRect) {
        this.boundaryRect = boundaryRect;
    }

    @Override
    public void setPaint(GLPaint paint, GLPaint altPaint) {
        this.paint = paint;
        this.altPaint = altPaint;
    }

    @Override
    public int getPointSize() {
        // Returns the number of float values, which is twice the number of points.
        return inPoints.size();
    }

    @Override
    public int getInPointSize() {
        return inPoints.size();
    }

    @Override
    public boolean hasInPoints() {
        return inPoints.size() > 0;
    }


    @Override
    public void addPoint(float touchX, float touchY) {
        pointXs.add(touchX);
        pointYs.add(touchY);
    }

    public void addPoints(MyArrayList<Float> points) {
        // Expects flat x,y pairs; an odd-length list makes the second next() throw
        // NoSuchElementException.
        for (Iterator<Float> iterator = points.iterator(); iterator.hasNext(); ) {
            pointXs.add(iterator.next());
            pointYs.add(iterator.next());
        }
    }


    @Override
    public boolean setPoint(int index, float x, float y) {
        // Example: index 2 needs at least 6 values (x at 4, y at 5); otherwise nothing changes and
        // false is returned. Only inPoints is edited, not the vertex buffers.
        if (inPoints.size() < (index + 1) * 2) {
            return false;
        }
        inPoints.set(index * 2, x);
        inPoints.set(index * 2 + 1, y);
        return true;
    }

    @Override
    public void replacePoints(float[] points) {
        inPoints.clear();
        // inPoints becomes a new list built from the array, and the first vertex buffer is emptied
        // and then given the same points.
        inPoints = MyArrayList.getFromFloat(points);
        BufferedFloatVertex vertexElement = vertexBuffers.get(0);
        if (vertexElement != null) {
            vertexElement.deleteBuffer(gl);
            vertexElement.addVertexBuffer(gl, points);
        }
    }

    @Override
    public MyArrayList<Float> getPoints() {
        return inPoints;
    }

    @Override
    public void clearPoints() {
        // Drops both the processed points and the pending raw ones, but leaves the vertex buffers.
        inPoints.clear();
        clearPointBuffer();
    }

    /**
     * 頂点リアルタイム頂点計算バッファクリア
     */
    protected void clearPointBuffer() {
        pointXs.clear();
        pointYs.clear();
    }


    @Override
    public void clearVertexBuffers() {
        // The list keeps its entries, unlike destroy, which also empties it.
        BufferedFloatVertex.deleteBuffers(gl, vertexBuffers);
    }

    @Override
    public BufferedFloatVertex[] getVertexBuffers(GL11 gl) {
        updateIfNecessary(gl);
        return vertexBuffers.toArray(new BufferedFloatVertex[vertexBuffers.size()]);
    }

    @Override
    public void destroy() {
        if (vertexBuffers != null && vertexBuffers.size() > 0) {
            BufferedFloatVertex.deleteBuffers(gl, vertexBuffers);
            vertexBuffers.clear();
        }
    }

    @Override
    public int findNeighborPoint(float x, float y) {
        // Returns the first point in list order that lies within the radius, not the nearest one,
        // or -1 if there is none.
        int index = 0;
        for (Iterator<Float> iterator = inPoints.iterator(); iterator.hasNext(); ) {
            final float oldX = iterator.next();
            final float oldY = iterator.next();
            float distanceSquared = (oldY - y) * (oldY - y) + (oldX - x) * (oldX - x);
            if (distanceSquared < POINT_SIZE * POINT_SIZE) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    public void updateIfNecessary(GL11 gl) {
        this.gl = gl;
        // A cubic segment needs a start point, two control points and an end point.
        if (pointXs.size() >= 4) {
            MyArrayList<Float> strip_arr = updateBezierCurve();
            updateVertexElement(gl, strip_arr);
        }
    }

    /**
     * 現在の頂点リアルタイムバッファをベジェ曲線の頂点列に変換する.
     *
     * @return 新たに追加された頂点列
     */
    protected MyArrayList<Float> updateBezierCurve() {
        MyArrayList<Float> newTouchPoints = new MyArrayList<>();
        // Example: with 7 raw points, i=0 uses points 0 to 3 and i=1 uses points 3 to 6, sharing
        // point 3. With 6 points, i=1 fails because 6 > 6 is false, so only points 0 to 3 are
        // used.
        for (int i = 0; i < (pointXs.size() / 3) && pointXs.size() > i * 3 + 3; i++) {
            float[] points = {
                    pointXs.get(i * 3), pointYs.get(i * 3),
                    pointXs.get(i * 3 + 1), pointYs.get(i * 3 + 1),
                    pointXs.get(i * 3 + 2), pointYs.get(i * 3 + 2),
                    pointXs.get(i * 3 + 3), pointYs.get(i * 3 + 3)};
            BezierCurveModel bezierCurve = new BezierCurveModel(points);
            // The result is a flat x,y array of points along the segment.
            float[] tessellates = bezierCurve.tessellate();
            // 先頭ポイントの重複チェック
            if (newTouchPoints.size() >= 2 && tessellates.length >= 2
                    && tessellates[0] == newTouchPoints.get(newTouchPoints.size() - 2)
                    && tessellates[1] == newTouchPoints.get(newTouchPoints.size() - 1)) {
                // 重複している場合は先頭を除いて追加
                boolean result = newTouchPoints
                        .addPartial(
                                MyArrayList.getFromFloat(tessellates), 2, tessellates.length - 2);
                MyDebugUtils.assertTrue(result);
            } else {
                // When the segment does not start at the previous end point, all of it is kept.
                newTouchPoints.addAll(tessellates);
            }
        }

        //　calc 処理済みの座標値はクリアする
        // Each built segment takes three points; its end point stays as the next one's start.
        pointXs.removePartial(0, (pointXs.size() - 1) / 3 * 3);
        // Example: 7 pending points remove 6 and keep the last one; 6 pending points remove 3 and
        // keep points 3 to 5 for a later segment.
        pointYs.removePartial(0, (pointYs.size() - 1) / 3 * 3);

        // ベジェ曲線の間の～をつなげる
        if (inPoints.size() >= 2 && newTouchPoints.size() >= 2
                && newTouchPoints.get(0).equals(inPoints.get(inPoints.size() - 2))
                && newTouchPoints.get(1).equals(inPoints.get(inPoints.size() - 1))) {
            // 重複チェック
            newTouchPoints = newTouchPoints.subList(2, newTouchPoints.size());
        }

        // inPointsにベジェ曲線化された頂点値を追記する。
        if (newTouchPoints.size() > 0) {
            // Only the increment is returned, so the caller uploads just these points.
            inPoints.addAll(newTouchPoints);
        }
        return newTouchPoints;
    }

    /**
     * The first call creates a line-strip buffer from all of inPoints with paint; later calls
     * append only strip_arr to that same first buffer.
     */
    protected void updateVertexElement(GL11 gl, MyArrayList<Float> strip_arr) {
        if (vertexBuffers.isEmpty()) {
            // 初期点セット
            float[] array = inPoints.toFloatArray();
            vertexBuffers.add(new BufferedFloatVertex(gl, GL11.GL_LINE_STRIP, array, paint));
        } else if (strip_arr.size() > 0) {
            float[] array = strip_arr.toFloatArray();
            if (array.length >= 2) {
                vertexBuffers.get(0).addVertexBuffer(gl, array);
            } else {
                LogUtil.w("ClippableVertex", "strip_arr is empty!");
            }
        }
    }

    /**
     * ベジェ曲線の制御点列から端点のみを抽出する
     *
     * @return 端点の座標値
     */
    protected float[] getRealPoints(ArrayList<Float> pointsList) {
        // i counts points, and the points where i % 4 is 0 or 3 are kept; e.g. points 0 to 7 keep
        // 0, 3, 4 and 7.
        int i = 0;
        MyArrayList<Float> resultFloatArray = new MyArrayList<>();
        for (Iterator<Float> iterator = pointsList.iterator(); iterator.hasNext(); ) {
            Float x = iterator.next();
            Float y = iterator.next();

            if (i % 4 == 0 || i % 4 == 3) {
                // 4で割って0の場合=指で触った点。
                // 4 index in a loop, 3 is end of control point
                resultFloatArray.add(x);
                resultFloatArray.add(y);
            }
            i++;
        }
        return resultFloatArray.toFloatArray();
    }

}
