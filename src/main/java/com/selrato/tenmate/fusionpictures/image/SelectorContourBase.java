/*
 * Selector base for tracing a free-form outline: touches go to a CurvePathTouchVertex, which
 * records the points and supplies the GL vertex buffers used to draw the contour. When the stroke
 * ends, the end callback either discards the points, if the gesture became a zoom, or passes them
 * to selectRegion when there are at least three, so the subclass's mask job can fill the outline.
 */
package com.selrato.tenmate.fusionpictures.image;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.selrato.glview.drawer.BufferedFloatVertex;
import com.selrato.glview.drawer.CurvePathTouchVertex;
import com.selrato.glview.gl.GLPaint;
import com.selrato.glview.gl.GLView;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.fusionpictures.ui.MaterialView;

import javax.microedition.khronos.opengles.GL11;

public abstract class SelectorContourBase extends SelectorBase {
	protected CurvePathTouchVertex mListener;
	private GLPaint contourPaint = new GLPaint();
	
	public SelectorContourBase(final AbstractGalleryActivity activity,Bitmap[] maskImage) {
		super(activity, maskImage);
		contourPaint.setColor(CONTOUR_COLOR);
		contourPaint.setLineWidth(CONTOUR_WIDTH);
		mListener = new CurvePathTouchVertex(activity.getGLInstance(), contourPaint);
		// mOnTouchEndRunnable is a field initializer, so it has already been assigned when the
		// constructor body runs this line.
		mListener.setOnTouchEndRunnable(mOnTouchEndRunnable);
	}

	private CurvePathTouchVertex.OnTouchEndRunnable mOnTouchEndRunnable = new CurvePathTouchVertex.OnTouchEndRunnable() {
	    @Override
	    public boolean onTouchEnd(GLView view) {
	        if (mZooming) {
	        	resetSelectPoint();
	            view.invalidate();
	            return false;
	        }
	        // Fewer than three points cannot enclose an area, so a short stroke is accepted
	        // without starting a selection.
	        if (mListener.getPointCount() >= 3) {
	            selectRegion((MaterialView) view, mListener.getPoints());
	        }
	        return true;
	    }
	};
	
	@Override
	public BufferedFloatVertex[] getVertexBuffers(final GL11 gl){
		return mListener.getVertexBuffers(gl);
	}
	
	@Override
	public void release(){
		super.release();
		// The listener is destroyed only after super.release has cancelled any job and waited for
		// it to stop.
		mListener.destroy();
	}

	@Override
	public boolean onTouch(MaterialView material, MotionEvent event) {
	    // Multi-pointer events are not forwarded, so the contour listener never records points
	    // during a zoom.
	    if (super.onTouch(material, event)) {
		    return mListener.onTouch(material, event);
	    }
	    return false;
	}

	@Override
	public void resetSelectPoint() {
		mListener.clearPoints();
	}

	@Override
	public boolean hasSelected(){
		return mListener.hasPoints();
	}

}
