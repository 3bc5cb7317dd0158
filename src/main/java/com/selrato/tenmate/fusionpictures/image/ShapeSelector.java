/*
 * Selector that lets the user place a regular shape using a HighlightRectangle overlay added to
 * the parent view, and writes that shape into the current mask without a background job. Both the
 * overlay's fix button and selectRegion draw the mask right away, then report to the result
 * listener with a constant future that is already done and returns true. The overlay is sized from
 * the parent's grandparent component, starts hidden, and only handles touches once setVisibility
 * shows it. release detaches and destroys it.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.app.Service;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.MotionEvent;

import com.selrato.common.graphics.RegularShape;
import com.selrato.common.task.Future;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.drawer.HighlightRectangle;
import com.selrato.glview.gl.GLView;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.FreeDivideMaterialView;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

public class ShapeSelector extends SelectorBase {
	/**
	 * No task is ever submitted, so mSelectTask stays null, and release and cancelJob have nothing
	 * to stop.
	 */
	private static final Future<Boolean> doneFuture = new Future<Boolean>() {
		public Boolean get() {
			return true;
		}
		public void cancel() {
		}
		public boolean isCancelled() {
			return false;
		}
		public boolean isDone() {
			return true;
		}
		public void waitDone() {
		}
	};
	
	private HighlightRectangle highlightRectangle;
	/**
	 * Taken from the parent at construction; the mask drawing uses this view's inverse matrix and
	 * ignores the material argument passed to selectRegion.
	 */
	private MaterialView material;
	private Vibrator vibrator;
	
	public ShapeSelector(final AbstractGalleryActivity activity, final Bitmap[] maskImage, final FreeDivideMaterialView parent){
		super(activity, maskImage);
		material = parent.getMaterial();
		vibrator = (Vibrator)mActivity.getSystemService(Service.VIBRATOR_SERVICE);
		final int width = parent.getParentComponent().getParentComponent().getWidth();
		final int height = parent.getParentComponent().getParentComponent().getHeight();
		LogUtil.i("ShapeSelector: ", width+", "+height);
		highlightRectangle = new HighlightRectangle(mActivity, width, height);
		highlightRectangle.setOnFixButtonClickListener(new GLView.OnClickListener() {
			@Override
			public void onClick(GLView view) {
				if (vibrator != null)vibrator.vibrate(30);
				// Does the same draw-then-notify steps as selectRegion, started from the overlay's
				// fix button instead.
				highlightRectangle.drawMask(mMaskImage[CUR], material.getInvertMatrix(false), mIsDeletion);
				mResultFutureListener.onFutureDone(doneFuture);
			}
		});
		highlightRectangle.setVisibility(GLView.INVISIBLE);
		parent.addComponent(highlightRectangle);
		highlightRectangle.layout(0, 0, width, height);
	}
	
	@Override
	public void release(){
		super.release();
		highlightRectangle.getParentComponent().removeComponent(highlightRectangle);
		highlightRectangle.destroy();
	}
	
	@Override
	public ThreadPool.Job<Boolean> getMaskJob(MaterialView material, Object point,
			Bitmap imageBuffer, int color) {
		// Never reached through the base selectRegion, because this class overrides selectRegion
		// with a synchronous draw.
		return null;
	}

	public void setShapeType(final RegularShape.ShapeType shapeType){
		highlightRectangle.setShapeType(shapeType);
	}
	
	public void setVisibility(final boolean visibility){
		highlightRectangle.setVisibility(visibility?GLView.VISIBLE:GLView.INVISIBLE);
		// Hiding the overlay also resets its shape type to None.
		if(!visibility){
			highlightRectangle.setShapeType(RegularShape.ShapeType.None);
		}
	}
	
    @Override
    public void selectRegion(MaterialView material, Object point, boolean ignoreSelectedPoint) {
    	// point and ignoreSelectedPoint are not used, and no PRE snapshot is taken here, so the
    	// undo state is left as it was.
    	highlightRectangle.drawMask(mMaskImage[CUR], this.material.getInvertMatrix(false), mIsDeletion);
    	mResultFutureListener.onFutureDone(doneFuture);
    }

	@Override
	public boolean onTouch(MaterialView material, MotionEvent event) {
		// Touches are consumed only while the overlay is visible and accepts them; the base
		// class's zoom tracking is not used here.
		if(highlightRectangle.isVisible()){
			if(highlightRectangle.onTouch(event))return true;
		}else{
			LogUtil.e("ShapeSelector", "highlight rectangle ontouch handling has error");
		}
		return false;
	}
	
	@Override
	public void resetSelectPoint() {
		//XXX 何したらいいか分からないので放置 highlightRectangle.否認ボタン押された場合を実行するコードを書くとか
	}
	
    @Override
    public ThreadPool.Job<Boolean> getPreprocessJob(Bitmap originalBmp, Bitmap maskBmp) {
        return null;
    }

    @Override
	public boolean hasSelected() {
		return highlightRectangle.valid();
	}

}
