/*
 * Flood-fills a mask from a touched point on a material bitmap in native code. The native object
 * handle is kept in the inherited mNativeObj field: the constructor sets it and release destroys
 * it and sets it back to 0. getMaskJob returns a FloodFillJob that, under the GL render-thread
 * lock, checks the view's bitmap, the mask and cancellation, then calls nativeFloodFill. Because
 * mThreshold is read when the job runs, a threshold change made after the job is created still
 * takes effect.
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

public class FillSelector extends SelectorFillBase {


	public FillSelector(AbstractGalleryActivity activity, Bitmap[] maskImage){
		super(activity, maskImage);
		// mNativeObj is shared with the job below, which passes it to nativeFloodFill.
		mNativeObj = nativeCreateObject();
	}
	
	@Override
	public void release(){
		super.release();
		nativeDestroyObject(mNativeObj);
		mNativeObj = 0L;
	}


	@Override
	public ThreadPool.Job<Boolean> getMaskJob(MaterialView material, Object point, Bitmap newMask, int fillValue){
		// point must be a PointF. The threshold is not captured here; mThreshold is read when the
		// job runs.
		return new FloodFillJob(material, (PointF)point, newMask, fillValue);
	}
	
	@Override
	public ThreadPool.Job<Boolean> getPreprocessJob(Bitmap material, Bitmap mask) {
		return null;
	}
	
	final class FloodFillJob implements ThreadPool.Job<Boolean> {
        float pointX, pointY;
        MaterialView view;
		Bitmap mask;
		int fillValue;

        /**
         * The point's x and y are copied here, so changing the PointF later does not move the
         * fill.
         */
        public FloodFillJob(MaterialView material, PointF point, Bitmap newMask, int fillValue) {
            pointX = point.x;
            pointY = point.y;
            this.view = material;
            this.mask = newMask;
            this.fillValue = fillValue;
        }

        @Override
        public final Boolean run(ThreadPool.JobContext jc) {
        		return floodFill(jc);
        }

        private Boolean floodFill(ThreadPool.JobContext jc){
    		mActivity.getGLRoot().lockRenderThread();
	    	try{
				if(view == null) {
					LogUtil.e("FloodFillJob", "material is null");
				} else {
					final float[] points = new float[]{pointX, pointY};
					final Bitmap material = view.getBitmap();
					if (material == null) {
						mActivity.showCrouton(Style.ALERT, R.string.failed_to_process_image);
						return false;
					}
					if(mask == null){
						return false;		
					}
					// Unlike FillColorAlphaJob, cancellation is checked after the bitmap and mask
					// checks.
					if (jc.isCancelled()) return false;
					int[] rect = null;
					// Fill only when the point lies inside the material.
					if (material != null && points[0] >= 0.0f && points[1] >= 0.0f 
							&& points[0] < material.getWidth() && points[1] < material.getHeight()){
						rect = nativeFloodFill(mNativeObj, material, points[0], points[1], mask, mThreshold, fillValue);
					}
					
					// mask was already checked above, so this returns true even when the point was
					// out of bounds and no fill ran.
					return mask != null;
				}
	    	}catch(Throwable e){
	    		// Any Throwable is logged, the job returns false, and the finally block still
	    		// releases the render lock.
	    		LogUtil.e("FloodFillJob", "onTouch up auto:", e);
	    	} finally {
	    		mActivity.getGLRoot().unlockRenderThread();
	    	}
	    	return false;
        }
	}
	
	
	private static native long nativeCreateObject();
	private static native void nativeDestroyObject(long nativeHandle);
	public static native int[] nativeFloodFill(long nativeHandle, Bitmap material, float x, float y, Bitmap mask, float threshold, int fillValue);
}
