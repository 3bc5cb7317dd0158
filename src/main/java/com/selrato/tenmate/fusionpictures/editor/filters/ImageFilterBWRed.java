/*
 * Applies a red-channel black-and-white conversion in place through native code and returns the
 * same bitmap; scaleFactor and highQuality are ignored.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;

public class ImageFilterBWRed extends ImageFilter {

    public ImageFilterBWRed() {
        mName = "B&W - Red";
    }

	native protected void nativeApplyFilter(Bitmap bitmap, int width, int height);

	@Override
	public Bitmap apply(Bitmap original, float scaleFactor, boolean highQuality) {
		nativeApplyFilter(original, original.getWidth(), original.getHeight());
		return original;
	}
}
