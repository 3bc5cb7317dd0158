/*
 * Selects image regions in two native stages that share one native object. The preprocess job
 * passes the whole material, its mask and mThreshold to nativeSegmentImage; it does not take the
 * render lock. The mask job casts its points to a float list and maps them from view to image
 * coordinates. It then draws a stroke mask into a temporary bitmap the size of newMask, and has
 * nativeGetSegments write the result into newMask. That work runs while the GL render-thread lock
 * is held.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

public class ImageSegment extends SelectorContourBase {
	
	public ImageSegment(AbstractGalleryActivity activity, Bitmap[] maskImage) {
		super(activity, maskImage);
		mNativeObj = nativeCreateObject();
	}
	

	@Override
	public void release(){
		super.release();
		// The zero check means a second release does not hand 0 to nativeDestroyObject.
		if(mNativeObj != 0L)
			nativeDestroyObject(mNativeObj);
		mNativeObj = 0L;
	}
	

	@Override
	public ThreadPool.Job<Boolean> getMaskJob(final MaterialView material, final Object points, final Bitmap newMask, final int drawMode) {
		// The unchecked cast means callers must pass a MyArrayList<Float>; any other type throws
		// ClassCastException when getMaskJob is called.
		final MyArrayList<Float> pointList = (MyArrayList<Float>)points;
		return new ThreadPool.Job<Boolean>(){
			@Override
			public final Boolean run(ThreadPool.JobContext jc){
				return segmentMask();
			}

			private Boolean segmentMask(){
	    		mActivity.getGLRoot().lockRenderThread();
				try {
					if(material == null) {
						LogUtil.e("ImageSegment", "material is null");
					} else if(pointList.size() >= 3) {
						// Map the point on view to the point on image.
						final float[] ps = pointList.toFloatArray();
						// mapPoints overwrites ps in place with image coordinates.
						material.getInvertMatrix(false).mapPoints(ps);
						// The temporary mask has the same width, height and config as newMask and
						// is recycled straight after the native call.
						Bitmap strokeMask = Bitmap.createBitmap(newMask.getWidth(), newMask.getHeight(), newMask.getConfig());
						Canvas canvas = new Canvas(strokeMask);
						drawMaskFromPoints(canvas, material, drawMode, mListener);
						nativeGetSegments(mNativeObj, strokeMask, newMask);
						strokeMask.recycle();
						if(newMask == null){
							LogUtil.e("ImageSegment", "result is null");
							return true;
						}
						return true;
					}
				} catch (Throwable e) {
					LogUtil.e("ImageSegment", "onTouch up auto:", e);
				} finally {
					mActivity.getGLRoot().unlockRenderThread();
				}
				return false;
			}
		};
	}

	@Override
	public ThreadPool.Job<Boolean> getPreprocessJob(final Bitmap material, final Bitmap mask){
		return new ThreadPool.Job<Boolean>(){
			@Override
			public final Boolean run(ThreadPool.JobContext jc){
				return segmentImage(jc);
			}
			
			// Only Exception is caught here, not Error. A cancelled job or a null material returns
			// false without calling native code.
			private Boolean segmentImage(ThreadPool.JobContext jc){
				try{
					Boolean result = false;
					if(material == null){
						LogUtil.w("ImageSegment", "SegmentImageJob: material is empty");
						result = false;
					}else if(jc.isCancelled()){
						result = false;
					}else{
						nativeSegmentImage(mNativeObj, material, mask, mThreshold);
						result = true;
					}
					return result;
				}catch(Exception e){
		    		LogUtil.e("ImageSegment", "Error on SegmentImageJob", e);
		    		return false;
				}
			}
		};
	}

	private static native long nativeCreateObject();
	private static native void nativeDestroyObject(long object);
	private static native void nativeSegmentImage(long object, Bitmap bitmap, Bitmap mask, float threshold);
	private static native void nativeGetSegments(long object, Bitmap mask, Bitmap newMask);
}
