/*
 * Converts the bitmap to black and white in place with native code and returns that same bitmap;
 * scaleFactor and highQuality are ignored.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

public class ImageFilterBW extends ImageFilter {

    public ImageFilterBW() {
        mName = "Black & White";
    }

	native protected void nativeApplyFilter(Bitmap bitmap, int w, int h);

	@Override
	public Bitmap apply(Bitmap original, float scaleFactor, boolean highQuality) {
		nativeApplyFilter(original, original.getWidth(), original.getHeight());
		return original;
	}
}
