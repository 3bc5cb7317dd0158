/*
 * Draws finger strokes onto a caller-supplied Bitmap through a Canvas, using the path tracking in
 * CurvePathTouchListener, and keeps a one-step undo. Each touch_start first drops the old
 * snapshot, then copies the bitmap before the new stroke is drawn; undo paints that copy back.
 * onTouch forwards move and up events to an optional listener and invalidates the GLView.
 */
package com.selrato.tenmate.fusionpictures.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.selrato.common.util.LogUtil;
import com.selrato.glview.gl.GLView;
import com.selrato.glview.ui.CurvePathTouchListener;

import javax.annotation.Nullable;

/**
 * タッチイベントを処理してカーブを描画するクラス
 */
public class DrawCurveTouchListener extends CurvePathTouchListener {
	/** カーブを描画するためのPaint */
	private Paint strokePaint;
	/** Bitmap上にカーブを描画するためのCaonvas */
	private final Canvas canvas;
	/** カーブの変化前の状態を記録しておくためのBitmap */
	@Nullable
	private Bitmap mPreImage;
	/** Undo時に再描画するView */
	private GLView view;
	/** カーブを描画するBitmap */
	private Bitmap bitmap;
	/** コピー用Paint */
	static final Paint copyPaint = new Paint();
	
	static {
		// SRC replaces pixels outright, so restoring the snapshot also brings back transparent
		// areas instead of blending over the stroke.
		copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		copyPaint.setAlpha(0xff);
	}


	/** タッチ操作時のコールバックリスナー */
	@Nullable
	private GLView.OnTouchListener mOnTouchUpListener;
	
	public DrawCurveTouchListener(final GLView view, final Bitmap bitmap) {
		super();
		this.view = view;
		canvas = new Canvas(bitmap);
		this.bitmap = bitmap;
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(Color.RED);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeJoin(Join.ROUND);
		strokePaint.setStrokeCap(Cap.ROUND);
	}
	
	public void setOnTouchUpListener(final GLView.OnTouchListener listener) {
		mOnTouchUpListener = listener;
	}

	
	/** カーブの描画色をセット(0なら消しゴム) */
	public void setColor(final int color) {
		strokePaint.setColor(color);
		// Color 0 means eraser: CLEAR turns stroked pixels transparent, and alpha is reset because
		// color 0 has zero alpha.
		if (color == 0) {
			strokePaint.setAlpha(0xff);
			strokePaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		} else {
			// Null restores normal blending after the eraser was in use.
			strokePaint.setXfermode(null);
		}
	}
	/** カーブの幅をセット */
	public void setStrokeWidth(final float width) {
		strokePaint.setStrokeWidth(width);
	}

	@Override
	protected boolean touch_start(final float x, final float y) {
		// Discards the previous snapshot, so only the latest stroke can be undone.
		clear();
		super.touch_start(x, y);
		// Taken after clear() and before any segment of this stroke is drawn, so it holds the
		// bitmap as it was before the stroke.
		mPreImage = bitmap.copy(bitmap.getConfig(), true);
		return true;
	}
	
	@Override
	protected boolean touch_move(final float x, final float y) {
		if (super.touch_move(x, y)) {
			canvas.drawPath(getPath(), strokePaint);
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean touch_up(final GLView view) {
		return super.touch_up(view);
	}

	@Override
	protected boolean drawPath(final GLView view, final Path path) {
		canvas.drawPath(path, strokePaint);
		// An empty path is reported as nothing drawn.
		return !path.isEmpty();
	}

	@Override
	protected boolean drawPoint(final GLView view, final float x, final float y) {
		canvas.drawPoint(x, y, strokePaint);
		return true;
	}
	
	/**
	 * 変更前の状態が残っていればUndoできる
	 */
	public boolean canUndo() {
		return mPreImage != null;
	}

	/**
	 * 直前のカーブ変更操作を取り消す
	 */
	public void undo() {
		try {
	    	if ((mPreImage != null) && !mPreImage.isRecycled()) {
				canvas.drawBitmap(mPreImage, 0.0f, 0.0f, copyPaint);
	    		// The snapshot is used once; canUndo stays false until the next touch_start.
	    		mPreImage.recycle();
	        	mPreImage = null;
	        	view.invalidate();
	    	}
		} catch (final Exception e) {
			LogUtil.e("DrawCurveTouchListener", "undo", e);
		}
	}


	@Override
	public boolean onTouch(final GLView view, final MotionEvent event) {
		super.onTouch(view, event);
		// ACTION_DOWN only goes to the base class; move and up also notify the listener and redraw
		// the view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE :
		case MotionEvent.ACTION_UP: {
			if (mOnTouchUpListener != null) {
				mOnTouchUpListener.onTouch(view, event);
			}
			view.invalidate();
			break;
		}
		}
		return true;
	}

	@Override
	public void clear() {
		super.clear();
		if ((mPreImage != null) && !mPreImage.isRecycled()) {
    		// Frees the snapshot's pixel memory right away instead of waiting for garbage
    		// collection.
    		mPreImage.recycle();
		}
    	mPreImage = null;
	}
}
