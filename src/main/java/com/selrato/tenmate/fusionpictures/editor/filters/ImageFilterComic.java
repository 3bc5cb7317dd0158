/*
 * Cartoon-style filter run by native code, with a strength from 0 to 100 (25 by default). Images
 * under 32 pixels on either side are returned untouched.
 */
package com.selrato.tenmate.fusionpictures.editor.filters;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageFilterComic extends ImageFilter {

    public ImageFilterComic(Context context) {
		super(context);
        mName = "AnimeLike";
		mMaxParameter = 100;
		mMinParameter = 0;
		mDefaultParameter = 25;
		mPreviewParameter = 25;
		mParameter = mDefaultParameter;
	}

	@Override
	public Bitmap apply(Bitmap original, float scaleFactor, boolean highQuality) {
		int w = original.getWidth();
		int h = original.getHeight();
		if (w < 32 || h < 32) {
			return original;
		}
		// All native settings come from ratio; the default 25 gives 0.25, one blur pass,
		// flattening 1 and edge width 1.
		float ratio = (float) mParameter / mMaxParameter;
		int[] bounds =
				nativeApplyFilter(original, w, h,
						ratio,
						Math.round(ratio * 3),
						Math.round(ratio) + 1,
						Math.round(ratio * 3));
		// The native code returns x, y, width and height; a new cropped bitmap is made only when
		// these differ from the full image.
		if (bounds[0] != 0 || bounds[1] != 0
				|| bounds[2] != original.getWidth()
				|| bounds[3] != original.getHeight()) {
			original = Bitmap.createBitmap(original,
					bounds[0], bounds[1],
					bounds[2], bounds[3]);
		}
		return original;
	}

	native protected void nativeAddTextureRepeatedly(Bitmap bitmap,
			Bitmap texture, int count);

	native protected int[] nativeApplyFilter(Bitmap bitmap, int width, int height,
			float alpha, int blurPasses, int flattening, int edgeWidth);
}
