/*
 * Flood-fills a mask from one seed point on a material bitmap, using a colour and alpha threshold
 * computed in native code. The constructor creates the native object, and release destroys it and
 * resets the handle to 0, so release must be the last call. getMaskJob builds a FillColorAlphaJob
 * that stores the point, threshold and fill value at creation time. When the job runs, it holds
 * the GL render-thread lock, checks its inputs and cancellation, then calls
 * fillColorAlphaWithMask. getPreprocessJob returns null, so this selector has no preprocessing
 * stage.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

import de.keyboardsurfer.android.widget.crouton.Style;

import javax.annotation.Nullable;

public class FillAllSelector extends SelectorFillBase {
	/**
	 * Handle of the native fill object, passed to each native call; it is 0 after release.
	 */
	private long nativeHandle = 0L;

	public FillAllSelector(AbstractGalleryActivity activity, Bitmap[] maskImage){
		super(activity, maskImage);
		nativeHandle = nativeCreateObject();
	}
	
	public void fillColorAlpha(Bitmap material, float startx, float starty, Bitmap mask, float threshold){
		// return if there is no material or the point is outside of the material region.
		if(material == null || startx < 0 || starty < 0 || startx > material.getWidth() || starty > material.getHeight()) return;
		
		// The mask may be null here, as the native declaration allows.
		nativeColorAlpha(nativeHandle, material, startx, starty, mask, threshold);
	}

	public void fillColorAlphaWithMask(Bitmap material, float startx, float starty, Bitmap mask, float threshold, int fillValue){
		// return if there is no material or the point is outside of the material region.
		if(material == null || startx < 0 || starty < 0 || startx > material.getWidth() || starty > material.getHeight()) return;
		
		nativeColorAlphaWithMask(nativeHandle, material, startx, starty, mask, threshold, fillValue);
	}
	
	@Override
	public void release(){
		super.release();
		// Runs after the base class release; setting the handle to 0 afterwards means later calls
		// pass 0 rather than a destroyed handle.
		nativeDestroyObject(nativeHandle);
		nativeHandle = 0L;
	}

	@Override
	public ThreadPool.Job<Boolean> getMaskJob(MaterialView material, Object point, Bitmap newMask, int fillValue){
		// point must be a PointF or the cast throws. mThreshold is captured here, so a later
		// setThreshold does not change a job already created.
		return new FillColorAlphaJob(material, (PointF)point, newMask, mThreshold, fillValue);
	}

	@Override
	public void setThreshold(float value) {
		// Only a quarter of the given value is stored, e.g. setThreshold(0.8f) sets mThreshold to
		// 0.2f.
		mThreshold = value/4;
	}

	@Override
	public ThreadPool.Job<Boolean> getPreprocessJob(Bitmap material, Bitmap mask) {
		return null;
	}
	
	private static native long nativeCreateObject();
	private static native void nativeDestroyObject(long nativeHandle);
	public static native void nativeColorAlpha(long nativeHandle, Bitmap material, float startx, float starty, @Nullable Bitmap mask, float threshold);
	public static native void nativeColorAlphaWithMask(long nativeHandle, Bitmap material, float startx, float starty, Bitmap mask, float threshold, int fillValue);
	
	/**
	 * Takes its own copy of the point coordinates, threshold, view, mask and fill value, so later
	 * changes to the selector or the PointF do not reach a job that already exists.
	 */
	final class FillColorAlphaJob implements ThreadPool.Job<Boolean> {
        private float pointX, pointY;
        private float threshold;
        private MaterialView view;
		private Bitmap mask;
		private int fillValue;

        public FillColorAlphaJob(MaterialView material, PointF point, Bitmap newMask, float threshold, int fillValue) {
            pointX = point.x;
            pointY = point.y;
            this.threshold = threshold;
            this.view = material;
            mask = newMask;
            this.fillValue = fillValue;
        }

        @Override
        public final Boolean run(ThreadPool.JobContext jc) {
        		return fillWithMask(jc);
        }
        
        private Boolean fillWithMask(ThreadPool.JobContext jc){
    		// The lock is held for the whole fill; the finally block releases it on every path,
    		// early returns included.
    		mActivity.getGLRoot().lockRenderThread();
	    	try{
				if(view == null) {
					LogUtil.e("FillColorAlphaJob", "material is null");
				} else {
					final float[] points = new float[]{pointX, pointY};
					final Bitmap material = view.getBitmap();
					if (material == null) {
						// If the view has no bitmap, an alert crouton is shown and the job fails.
						mActivity.showCrouton(Style.ALERT, R.string.failed_to_process_image);
						return false;
					}

					// Cancellation is only checked before the native fill starts, not during it.
					if (jc.isCancelled()) return false;
					
					if(mask == null){
						return false;		
					}
					
					// If the point falls outside the material, fillColorAlphaWithMask returns
					// without filling, yet the job still reports true.
					fillColorAlphaWithMask(material, points[0], points[1], mask, threshold, fillValue);
					return true;
				}
				
	    	}catch(Throwable e){
	    		// Any Throwable, native errors included, is logged and the job returns false. A
	    		// null view also falls through to false.
	    		LogUtil.e("FillColorAlphaJob", "onTouch up auto:", e);
	    	} finally {
	    		mActivity.getGLRoot().unlockRenderThread();
	    	}
	    	return false;
        }
	}
}
