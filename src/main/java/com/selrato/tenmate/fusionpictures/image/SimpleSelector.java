/*
 * Outline selector whose mask job draws the traced contour path straight into the mask bitmap,
 * filling it with the highlight color or clearing it in deletion mode. getPreprocessJob returns
 * null.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

public class SimpleSelector extends SelectorContourBase{
	
	public SimpleSelector(final AbstractGalleryActivity activity, final Bitmap[] maskImage) {
		super(activity, maskImage);
	}
	
	@Override
    public void release() {
		super.release();
    }
	
	@Override
    public ThreadPool.Job<Boolean> getMaskJob(final MaterialView material,final Object point,final Bitmap imageBuffer,final int color) {
        return new ThreadPool.Job<Boolean>() {
            @Override
            public Boolean run(ThreadPool.JobContext jc) {
                // The job context is not checked, so cancelling the future does not stop a draw
                // that has already started.
                return runMask();
            }

            private Boolean runMask() {
            	// Drawing runs while the GL render thread is locked, and the finally block
            	// releases the lock even when drawing throws.
            	mActivity.getGLRoot().lockRenderThread(); //描画スレッドをロックしてマスクを描く
                try {
                	// imageBuffer is the mMaskImage[CUR] bitmap that selectRegion passed to
                	// getMaskJob.
                	Canvas c = new Canvas(imageBuffer);
                    drawMaskFromPoints(c, material,color, mListener);
                } catch (Exception e) {
                	LogUtil.e("SimpleSelector", "SimpleSelector.run", e);
                	// an incomplete mask is a failure for the caller
                	return false;
                } finally{
                    mActivity.getGLRoot().unlockRenderThread();
                }
                // This result reaches the result listener through the future given to
                // onFutureDone.
                return true;
            }
        };
	}

	@Override
	public ThreadPool.Job<Boolean> getPreprocessJob(Bitmap originalBmp, Bitmap maskBmp) {
		return null;
	}
	
}
