/*
 * Border filter that draws a Drawable over the whole bitmap. It counts as nil, and apply leaves
 * the bitmap unchanged, when no drawable is set. same() compares drawables by reference.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ImageFilterBorder extends ImageFilter {

	Drawable drawable = null;

	public ImageFilterBorder(Drawable d) {
		setFilterType(TYPE_BORDER);
		mName = "Border";
		drawable = d;
	}

	public ImageFilter clone() throws CloneNotSupportedException {
		// The clone keeps a reference to the same Drawable and does not copy it.
		ImageFilterBorder filter = (ImageFilterBorder) super.clone();
		filter.setDrawable(drawable);
		return filter;
	}

	@Override
	public boolean isNil() {
		return drawable == null;
	}

	@Override
	public boolean same(ImageFilter filter) {
		if (super.same(filter)) {
			ImageFilterBorder b = (ImageFilterBorder) filter;
			return (drawable == b.drawable);
		}
		return false;
	}

	public void setDrawable(Drawable d) {
		drawable = d;
	}

	@Override
	public Bitmap apply(Bitmap bitmap, float scaleFactor, boolean highQuality) {
		if (drawable != null) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// The rect is divided by the same factor the canvas is scaled by, so the drawable
			// always covers the full bitmap. With w=1000 and scaleFactor 2, the rect is 250 wide
			// and is scaled by 4 to give 1000.
			Rect rect = new Rect(0, 0, (int) (w / (2 * scaleFactor)),
					(int) (h / (2 * scaleFactor)));
			Canvas canvas = new Canvas(bitmap);
			canvas.scale(2 * scaleFactor, 2 * scaleFactor);

			drawable.setBounds(rect);
			drawable.draw(canvas);
		}
		return bitmap;
	}

}
