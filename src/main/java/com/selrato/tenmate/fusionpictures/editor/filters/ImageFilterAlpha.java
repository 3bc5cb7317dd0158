/*
 * Alpha filter with a parameter range of -200 to 200. apply passes the native code -parameter/200,
 * so 100 becomes -0.5 and -200 becomes 1.0, and the bitmap is changed in place. applyAlpha instead
 * redraws the image at paint alpha 255 minus the parameter.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class ImageFilterAlpha extends ImageFilter {

	public ImageFilterAlpha() {
		this(false);
	}

	public ImageFilterAlpha(boolean noPreview) {
		super(noPreview);
		mMinParameter = -200;
		mMaxParameter = 200;
		mDefaultParameter = 0;
		mPreviewParameter = 100;
		mParameter = mDefaultParameter;
		mName = "Alpha";
	}

	/**
	 * Takes the contents via createBitmap before the canvas clears the bitmap, then draws them
	 * back; for example, a parameter of 100 gives alpha 155.
	 */
	protected void applyAlpha(Bitmap bitmap) {
		Bitmap alpha = Bitmap.createBitmap(bitmap);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setAlpha(255 - mParameter);
		canvas.drawBitmap(alpha, 0, 0, paint);
		alpha.recycle();
	}

	native protected void nativeApplyFilter(Bitmap bitmap, int width, int height,
			float alpha);

	@Override
	public Bitmap apply(Bitmap original
			, float scaleFactor
			, boolean highQuality) {
		nativeApplyFilter(original,
				original.getWidth(),
				original.getHeight(),
				- (float) mParameter / mMaxParameter);
		return original;
	}
}
