/*
 * Extracts contours from a material bitmap and builds masks from a drawn point list, all through a
 * native object. The two-argument constructor creates that object. The no-argument constructor
 * passes nulls to the base class and creates no native object, leaving only the static helpers
 * usable. The preprocess job runs extractContour with mThreshold, and the results can be read back
 * with getContourCount and getContour. The mask job maps view points into image space under the GL
 * render-thread lock and has nativeFitLines2 draw into newMask according to drawMode.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.graphics.Bitmap;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

public class RegionExtractor extends SelectorContourBase {
	
	/**
	 * No native object is created here, and mActivity is null, so the jobs, which use one or both,
	 * are for the two-argument constructor.
	 */
	public RegionExtractor(){
		super(null, null);		
	}
	
	public RegionExtractor(AbstractGalleryActivity activity, Bitmap[] maskImage) {
		super(activity, maskImage);
		mNativeObj = nativeCreateObject();
	}
	

	@Override
	public void release(){
		super.release();
		nativeDestroyObject(mNativeObj);
		mNativeObj = 0L;
	}
	

	@Override
	public ThreadPool.Job<Boolean> getMaskJob(final MaterialView material, final Object points, final Bitmap newMask, final int drawMode) {
		// Unchecked cast: the points argument must be a MyArrayList<Float>.
		final MyArrayList<Float> pointList = (MyArrayList<Float>)points;
		return new ThreadPool.Job<Boolean>(){
			@Override
			public final Boolean run(ThreadPool.JobContext jc){
				return fitLines();
			}
			/**
			 *  Fit the cut area top & bottom.
			 */
			private Boolean fitLines(){
	    		mActivity.getGLRoot().lockRenderThread();
				try {
					if(material == null) {
						LogUtil.e("RegionExtractor", "material is null");
					} else if(pointList.size() >= 3) {
						// Map the point on view to the point on image.
						final float[] ps = pointList.toFloatArray();
						// The points are converted to image coordinates in place before they are
						// passed to native code.
						material.getInvertMatrix(false).mapPoints(ps);
						nativeFitLines2(mNativeObj, ps, newMask, drawMode);
						return true;
					}
				} catch (Throwable e) {
					LogUtil.e("RegionExtractor", "onTouch up auto:", e);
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
				return runExtraction();
			}
			
			// Unlike the mask job, this job takes no render lock and never checks cancellation. It
			// returns true unless the material is null or an Exception is thrown.
			private Boolean runExtraction(){
				try{
					Boolean result = true;
					if(material == null){
						LogUtil.w("RegionExtractor", "ExtractContourJob: material is empty");
						result = false;
					}else{
						extractContour(material, mask, mThreshold);
					}
					return result;
				}catch(Exception e){
		    		LogUtil.e("RegionExtractor", "Error on ExtractContour", e);
		    		return false;
				}
			}
		};
	}

	@Override
	public void setThreshold(float value) {
		// The slider value is inverted, e.g. 0.3f gives an mThreshold of 0.7f.
		mThreshold = 1.0f-value;
	}

	public void extractContour(Bitmap bitmap, Bitmap mask, float threshold){
		// The extract mode is always 3 on this path.
		nativeExtractContour(mNativeObj, bitmap, mask, threshold, 3);
	}
	public int getContourCount(){
		return nativeGetContourCount(mNativeObj);
	}
	/**
	 * i is passed straight to native code; getContourCount gives the number of contours to index.
	 */
	public float[] getContour(int i){
		return nativeGetContour(mNativeObj, i);
	}
	public float[] extractByMask(Bitmap bitmap, Bitmap mask, Bitmap newmask){
		// The smoothing argument is always 0 on this path.
		return nativeExtractByMask(mNativeObj, bitmap, mask, newmask, 0);
	}
	private static native long nativeCreateObject();
	private static native void nativeDestroyObject(long object);
	public static native void nativeExtractContour(long object, Bitmap bitmap, Bitmap mask, float threshold, int extractMode);
	public static native int nativeGetContourCount(long object);
	public static native float[] nativeGetContour(long object, int i);
	public static native float[] nativeExtractByMask(long object, Bitmap bitmap, Bitmap mask, Bitmap newmask, int smoothing);
	
	public static native float[] nativeGetBoundarySize(float[] points);
	public static native int[] nativeGetMaskBoundarySize(Bitmap mask);
	public static native void nativeFitLines2(long object, float[] points, Bitmap newMask, int drawMode);
	
	/**
	 * Static, so it needs no native object and works on an instance from the no-argument
	 * constructor.
	 */
	public static float[] getBoundarySize(float[] points){
		return nativeGetBoundarySize(points);
	}
	public static int[] getMaskBoundarySize(Bitmap mask){
		// Elements 2 and 3 are each increased by 2 when there are at least four of them, e.g. {10,
		// 20, 50, 40} becomes {10, 20, 52, 42}. A null or shorter array is returned unchanged.
		final int[] rect = nativeGetMaskBoundarySize(mask);
		if(rect != null && rect.length>3){
			rect[2]+=2;
			rect[3]+=2;
		}
		return rect;
	}
	
	

}
