/*
 * Black-and-white conversion tinted by a hue taken from the parameter (-180 to 180), which is
 * converted to RGB and passed to the native code to modify the bitmap in place.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageFilterBwFilter extends ImageFilter {

    public ImageFilterBwFilter() {
        mName = "BW Filter";
		mMaxParameter = 180;
		mMinParameter = -180;
    }

	@Override
	public ImageFilter clone() throws CloneNotSupportedException {
		return super.clone();
	}

	native protected void nativeApplyFilter(Bitmap bitmap, int width, int height, int r, int g, int b);

	@Override
	public Bitmap apply(Bitmap original, float scaleFactor, boolean highQuality) {
		int w = original.getWidth();
		int h = original.getHeight();
		// Shifting the parameter by 180 gives a hue from 0 to 360; a parameter of 0 gives hue 180,
		// which is cyan (0, 255, 255).
		int color = Color.HSVToColor(new float[]{mParameter + 180, 1f, 1f});
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = (color >> 0) & 0xff;
		nativeApplyFilter(original, w, h, r, g, b);
		return original;
	}
}
