/*
 * Turns a touch gesture into a polyline and OpenGL vertex buffers by pairing the path tracking of
 * CurvePathTouchListener with a SimpleClippableVertex. touch_start clears all stored state. After
 * that, each accepted touch_move flattens mPath into x,y floats and skips a leading pair equal to
 * the last stored point. It queues the rest with addPoints and then calls reset at the touch
 * position. The buffers come from getVertexBuffers, and getPath rebuilds an android Path from
 * getPoints.
 */
package com.selrato.glview.drawer;

import android.graphics.Path;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.util.GraphicsUtil;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLPaint;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.ui.CurvePathTouchListener;

import java.util.Iterator;

import javax.annotation.Nullable;
import javax.microedition.khronos.opengles.GL11;

/**
 * Path領域(曲線)モデル
 */
public class CurvePathTouchVertex extends CurvePathTouchListener {
    GLPaint paint;
    GL11 gl;
    private SimpleClippableVertex clippableVertex;
    @Nullable
    OnTouchEndRunnable mOnTouchEndRunnable;

    public CurvePathTouchVertex(GL11 gl, GLPaint paint) {
        this.gl = gl;
        setPaint(paint);
        clippableVertex = new SimpleClippableVertex(this.gl);
        // The same paint is used for both the normal and the alternate paint.
        clippableVertex.setPaint(this.paint, this.paint);
    }

    public void setPaint(GLPaint paint) {
        this.paint = paint;
    }

    public int getPointCount() {
        // getPointSize counts float values, so halving it gives points.
        return clippableVertex.getPointSize() / 2;
    }

    public boolean hasPoints() {
        // More than 5 values means at least three x,y pairs.
        return clippableVertex.getPointSize() > 5;
    }

    public void clearPoints() {
        clippableVertex.clearPoints();
        clearVertexBuffers();
        // Clears the stored points and the GL buffers before the inherited clear().
        clear();
    }

    public void clearVertexBuffers() {
        if (clippableVertex != null) {
            clippableVertex.clearVertexBuffers();
        }
    }

    public BufferedFloatVertex[] getVertexBuffers(GL11 gl) {
        this.gl = gl;
        return clippableVertex == null
                ? null
                : clippableVertex.getVertexBuffers(gl);
    }

    public void destroy() {
        clearPoints();
        if (clippableVertex != null) {
            clippableVertex.destroy();
        }
        clippableVertex = null;
    }

    @Override
    protected boolean touch_start(float x, float y) {
        clearPoints();
        return super.touch_start(x, y);
    }

    @Override
    protected boolean touch_move(float x, float y) {
        boolean result = super.touch_move(x, y);
        if (result) {
            if (mPath != null && !mPath.isEmpty()) {
                // mPathから頂点列を取り出してclippableVertexに追加
                float[] array = GraphicsUtil.pathToArrayFloat(mPath, 0.9f, false);
                MyArrayList<Float> add_arr = MyArrayList.getFromFloat(array);

                MyArrayList<Float> strip_arr = clippableVertex.getPoints();

                int strip_array_length = strip_arr.size();
                // Needs at least one x,y pair on each side before the ends can be compared.
                if (strip_array_length > 1 && add_arr != null && add_arr.size() > 1) {
                    // 末尾と先頭が同じ点かチェック
                    if (strip_arr.get(strip_array_length - 2).equals(add_arr.get(0))
                            && strip_arr.get(strip_array_length - 1).equals(add_arr.get(1))) {
                        // 重複を排除してつなげる
                        add_arr.removePartial(0, 2);
                    }
                }

                clippableVertex.addPoints(add_arr);

            }
            // Called only when the move was accepted.
            reset(x, y);
        }
        return result;
    }

    @Override
    protected boolean touch_up(GLView view) {
        boolean result = super.touch_up(view);
        // super.touch_up always runs; when a callback is set, its result replaces the superclass
        // result.
        return mOnTouchEndRunnable == null ? result : mOnTouchEndRunnable.onTouchEnd(view);
    }


    @Override
    public Path getPath() {
        Path path = new Path();
        MyArrayList<Float> strip_arr = clippableVertex.getPoints();

        // An empty or odd-length list gives an empty Path and a warning.
        if (strip_arr.size() <= 0 || strip_arr.size() % 2 != 0) {
            LogUtil.w("CurvePathTouchVertex", "empty strip points");
        } else {
            Iterator<Float> iterator = strip_arr.iterator();
            path.moveTo(iterator.next(), iterator.next());
            while (iterator.hasNext()) {
                path.lineTo(iterator.next(), iterator.next());
            }
        }
        return path;
    }

    @Override
    protected boolean drawPath(GLView view, Path path) {
        // Nothing is drawn here; drawPath reports true and drawPoint reports false to the
        // superclass.
        return true;
    }

    @Override
    protected boolean drawPoint(GLView view, float x, float y) {
        return false;
    }

    public void setOnTouchEndRunnable(OnTouchEndRunnable onTouchEndRunnable) {
        mOnTouchEndRunnable = onTouchEndRunnable;
    }

    /**
     * @see ClippableVertex
     */
    public MyArrayList<Float> getPoints() {
        // Returns the list held by the clippable vertex itself.
        return clippableVertex.getPoints();
    }

    public interface OnTouchEndRunnable {
        public boolean onTouchEnd(GLView view);
    }
}
