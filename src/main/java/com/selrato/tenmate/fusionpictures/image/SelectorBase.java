/*
 * Base for region selectors that paint a selection into a shared two-slot mask bitmap array, where
 * slot CUR holds the working mask and slot PRE holds an undo snapshot. Touch events arrive through
 * onTouch, which marks a multi-pointer gesture as zooming and asks subclasses to drop their
 * points. Subclasses then call selectRegion, which shows a progress dialog, snapshots or restores
 * the mask, and submits the job from getMaskJob to the activity's thread pool. When that job
 * finishes, mSelectTask is cleared and the future goes to the listener from
 * setResultFutureListener, so that listener must be set before any selection starts.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

import com.selrato.common.task.Future;
import com.selrato.common.task.FutureListener;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.drawer.BufferedFloatVertex;
import com.selrato.glview.ui.CurvePathTouchListener;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;
import com.selrato.tenmate.fusionpictures.ui.Materials;

import javax.microedition.khronos.opengles.GL11;

public abstract class SelectorBase implements Materials.OnTouchMaterialListener{
	
	/**
	 * Serves as the paint's default color and as the add-mode mask color chosen in selectRegion.
	 */
	static final int highlightColor = Color.argb(255, 51, 181, 229);
	protected static final float CONTOUR_WIDTH = 5.0f;
	protected static final int CONTOUR_COLOR = Color.argb(200, 220, 160, 30);
	/**
	 * Static, so every selector instance shares this one paint, and a color or transfer mode set
	 * by one call carries over into the next.
	 */
	protected static Paint mPaint;
	static{
		mPaint = new Paint();
		mPaint.setColor(highlightColor);
		mPaint.setStrokeWidth(1.0f);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	protected long mNativeObj = 0;
	
	protected AbstractGalleryActivity mActivity;
	protected Bitmap[] mMaskImage;
	protected boolean mIsDeletion;//領域追加か領域削除か
	protected boolean mZooming = false;//ズーム操作中か
	
	protected FutureListener<Boolean> mResultFutureListener;
	protected Future<Boolean> mSelectTask;
	protected float mThreshold;
	/**
	 * Indices into mMaskImage: slot 0 is the working mask the jobs draw into, and slot 1 is the
	 * snapshot that undo restores.
	 */
	protected static final int PRE = 1, CUR = 0;
	
	/**
	 * The array is kept by reference, so entries replaced by revertToPreMask, setPreMask and undo
	 * also show up in the caller's array.
	 */
	public SelectorBase(final AbstractGalleryActivity activity,Bitmap[] maskImage) {
		mActivity = activity;
		mMaskImage = maskImage;
	}
	
	public void setDeletion(final boolean isDeletion){
		mIsDeletion = isDeletion;
	}
	
	public void setThreshold(final float threshold){
		mThreshold = threshold;
	}
	
	public void release(){
		// Only a pending task is cancelled, and waitDone blocks until it stops, so no job can
		// still be writing to the mask after release returns.
		if(mSelectTask != null && !mSelectTask.isDone()){
			mSelectTask.cancel();
			mSelectTask.waitDone();
			mSelectTask = null;
		}
	}
	
	//setColorは0を指定するとClearモードとして動作
	public void setColor(int color){
		if(color == Color.TRANSPARENT){
			mPaint.setAlpha(255);//不透明にして
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));//アルファモードを変える
		}else{
			// The transfer mode is cleared here because the shared paint may still carry CLEAR
			// from an earlier deletion draw.
			mPaint.setXfermode(null);
			mPaint.setColor(color);			
		}
	}
		
	/**
	 * 選択領域のマスク処理をする。
	 * @param canvas　:　マスク描画するビットマップに対するキャンバス
	 * @param material　:　表示されている素材のビュー
	 * @param color　:　マスクを描画する色を指定 <br>
	 * 			0を指定すると、Clearモードになる。<br>
	 * @param listener　:　描画するパスを持つリスナー<br>
	 */
	protected void drawMaskFromPoints(Canvas canvas, MaterialView material, int color, CurvePathTouchListener listener){
		if(material != null){
			setColor(color);
			canvas.save();
			canvas.concat(material.getInvertMatrix(false));//表示とマスクの座標系を合わせる
			canvas.drawPath(listener.getPath(), mPaint);//座標合わせた後、パスを描く。
			canvas.restore();
			//セットしたら最初にリセットしておく
			mPaint.setColor(highlightColor);
		}else{
			LogUtil.e("SelectorBase","Material is null!!");
		}
	}
	
	@Override
	public boolean onTouch(MaterialView material, MotionEvent event) {
		// ACTION_DOWN starts a new gesture and clears the zoom flag; any later multi-pointer event
		// sets it again, and it stays set until the next down, so subclasses can tell a pinch from
		// a stroke when the touch ends.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mZooming = false;
			break;
		}
		
		// Returning false here tells subclass onTouch overrides to skip their own handling of this
		// event.
		if(event.getPointerCount() > 1){
			resetSelectPoint();
			mZooming = true;
			return false;
		}
		return true;
	}
	
	public abstract void resetSelectPoint();
	abstract public boolean hasSelected();
	
	public void setResultFutureListener(final FutureListener<Boolean> listener){
		mResultFutureListener = listener;
	}
	
	protected abstract ThreadPool.Job<Boolean> getMaskJob(MaterialView material, Object point, Bitmap imageBuffer, int color);
	
	protected void selectRegion(MaterialView material, Object point){
		selectRegion(material, point, false);
	}

	/**
	 * With ignoreSelectedPoint true, PRE is copied back into CUR, so the new job replaces the last
	 * selection instead of adding to it; with false, CUR is first saved into PRE so undo can
	 * return to it. A null point only logs, and no dialog is shown.
	 */
	public void selectRegion(MaterialView material, Object point, boolean ignoreSelectedPoint){
		if(point != null){
			mActivity.showProgressDialog(R.string.please_wait, R.string.processing, true, false);//処理中は無効
			
			int color = mIsDeletion?Color.TRANSPARENT:highlightColor;//削除時はClearモード、追加時はハイライト色
			if(ignoreSelectedPoint){
				revertToPreMask();
			}else{
				setPreMask();
			}
			// The bitmap is read from the slot only after the snapshot or revert step, because
			// revertToPreMask puts a new bitmap object into CUR.
			ThreadPool.Job<Boolean> job = getMaskJob(material, point, mMaskImage[CUR], color);
			if(job != null){
				// The completion callback clears mSelectTask before notifying, so cancelJob and
				// release treat the task as finished.
				mSelectTask = mActivity.getThreadPool().submit(job,new FutureListener<Boolean>() {
					@Override
					public void onFutureDone(Future<Boolean> future) {
						//マスク処理の完了を結果リスナーに通知
						mSelectTask = null;
						mResultFutureListener.onFutureDone(future);
					}
				});
			}else{
				LogUtil.e("SelectorBase","MaskJob is null");
			}
		}else{
			LogUtil.w("SelectorBase","set different listener?");
		}
	}
	
	/**
	 * Returns true only when a pending task was asked to cancel; unlike release, it does not wait
	 * for the task to stop.
	 */
	public boolean cancelJob() {
		if(mSelectTask != null && !mSelectTask.isDone()){
			mSelectTask.cancel();
			return true;
		}
		return false;
	}
	
	protected void revertToPreMask(){
		// Does nothing when there is no snapshot. The current bitmap is recycled before it is
		// replaced by a mutable copy, so PRE keeps its own separate bitmap.
		if(mMaskImage[PRE] != null){
			if(mMaskImage[CUR] != null && !mMaskImage[CUR].isRecycled())mMaskImage[CUR].recycle();
			final Config config = mMaskImage[PRE].getConfig();
			mMaskImage[CUR] = mMaskImage[PRE].copy(config, true);
		}
	}
	protected void setPreMask(){
		// The true argument to copy makes the snapshot mutable, so revertToPreMask can later copy
		// from it into a drawable mask.
		if(mMaskImage[CUR] != null && !mMaskImage[CUR].isRecycled()){
			if(mMaskImage[PRE] != null && !mMaskImage[PRE].isRecycled())mMaskImage[PRE].recycle();
			final Config config = mMaskImage[CUR].getConfig();
			mMaskImage[PRE] = mMaskImage[CUR].copy(config, true);			
		}
	}
	public boolean canUndo(){
		return (mMaskImage[PRE] != null && !mMaskImage[PRE].isRecycled());
	}
	public void undo(){
		revertToPreMask();
		// The snapshot is dropped after it is restored, so canUndo stays false until the next
		// selectRegion saves a new one, which allows only one undo step.
		mMaskImage[PRE] = null;
	}
	
	public abstract ThreadPool.Job<Boolean> getPreprocessJob(final Bitmap originalBmp,final Bitmap maskBmp);
	
	public void clearMask(){
		if (mMaskImage[PRE] != null && !mMaskImage[PRE].isRecycled()) mMaskImage[PRE].recycle();
		mMaskImage[PRE] = null;
		
		// CUR is erased in place to fully transparent pixels, and the bitmap object itself is
		// kept.
		Canvas c = new Canvas(mMaskImage[CUR]);
		c.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
	}
	
	public void resetSelectPointAndMask(){
		try{
			clearMask();
			resetSelectPoint();
		}catch(Exception e){
			LogUtil.e("SelectorBase","resetSelectPointAndMask",e);
		}
	}
	
	/**
	 * The base returns null; outline selectors override this to supply their contour vertices.
	 */
	public BufferedFloatVertex[] getVertexBuffers(final GL11 gl){
		return null;
	}
}
