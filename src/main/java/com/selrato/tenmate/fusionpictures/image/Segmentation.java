/*
 * Crops a region from a material bitmap, bounded by a drawn polygon, through a native object sized
 * to the target mask. The constructor creates no native object. Instead, each SegmentationJob
 * constructor destroys the current mNativeObj and creates a new one with the mask's width and
 * height. Creating a job therefore replaces the shared handle even before that job runs, and any
 * older job still pending will use the new one. When the job runs, it holds the GL render-thread
 * lock, maps the polygon into image coordinates and calls nativeCrop with mThreshold. release
 * destroys whichever object the latest job created.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.selrato.common.data.MyArrayList;
import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

public class Segmentation extends SelectorContourBase {

	public Segmentation(AbstractGalleryActivity activity, Bitmap[] maskImage) {
		super(activity, maskImage);
	}
	@Override
	public void release(){
		super.release();
		// The handle destroyed here is the one created by the most recent SegmentationJob.
		nativeDestroyObject(mNativeObj);
		mNativeObj = 0L;
	}
	
	@Override
	public ThreadPool.Job<Boolean> getMaskJob(MaterialView material, Object points, Bitmap newMask, int drawMode) {
		return new SegmentationJob(material, points, newMask);
	}

	@Override
	public ThreadPool.Job<Boolean> getPreprocessJob(Bitmap material, Bitmap mask) {
		return null;
	}
	
	
	final class SegmentationJob implements ThreadPool.Job<Boolean> {
		Bitmap bitmap;
		MyArrayList<Float> points;
		MaterialView view;

        public SegmentationJob(MaterialView material, Object points, Bitmap newMask) {
            this.view = material;
            this.points = (MyArrayList<Float>)points;
            this.bitmap = newMask;
            // Recreate the native object for the size of the new mask.
            if(mNativeObj != 0L) {
            	nativeDestroyObject(mNativeObj);
            }
            // newMask must be non-null here, since its width and height size the native object.
            mNativeObj = nativeCreateObject(bitmap.getWidth(), bitmap.getHeight());
        }

        @Override
        public final Boolean run(ThreadPool.JobContext jc) {
        		return segment(jc);
        }

        private Boolean segment(ThreadPool.JobContext jc){
    		mActivity.getGLRoot().lockRenderThread();
			try {
				if(view == null) {
					LogUtil.e("SegmentationJob", "SegmentationJob::run", new NullPointerException("Material is null"));
					return false;
				} else if(view.getBitmap() == null) {
					mActivity.runOnUiThread(new Runnable(){
						@Override
						public final void run() {
							Toast.makeText(mActivity, R.string.failed_to_process_image, Toast.LENGTH_LONG).show();
						}
					});
					return null;
				} else {
					// Three or more Float entries are needed, counted as floats rather than
					// points.
					if(points.size()<3) return false;
					// Map the point on view to the point on image.
					final float[] ps = points.toFloatArray();
					view.getInvertMatrix(false).mapPoints(ps);
					
					if (jc.isCancelled()) return false;
					
					if(bitmap == null){
						return false;		
					}
					// The mapped polygon, the view's bitmap as source, the job's mask bitmap as
					// target and the threshold read at run time are all passed to nativeCrop.
					nativeCrop(mNativeObj, ps, view.getBitmap(), bitmap, mThreshold);
					return true;
				}
			} catch (Throwable e) {
				// Any Throwable is logged and the job returns false; the render lock is still
				// released in finally.
				LogUtil.e("SegmentationJob", "onTouch up auto:", e);
			} finally {
	    		mActivity.getGLRoot().unlockRenderThread();
			}
			return false;
		}
	}

	private static native long nativeCreateObject(int w, int h);
	private static native void nativeDestroyObject(long object);
	private static native void nativeCrop(long object, float[] polygon, Bitmap source, Bitmap crop, float threshold);
}
