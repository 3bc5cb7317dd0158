/*
 * Draws a preview made from the loader's original bitmap, scaled to fit inside the margins and run
 * once through a clone of the filter. The result is cached against that source bitmap until the
 * filter or loader changes or release is called. Margins, text margin and background colour are
 * static, so setting them affects every button. Size is measured from fixed dp values. A tap is
 * handed to the controller, which receives either this button or the null-filter button together
 * with its filter.
 */
package com.selrato.tenmate.fusionpictures.editor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.fusionpictures.editor.UIController;
import com.selrato.tenmate.fusionpictures.editor.cache.ImageLoader;
import com.selrato.tenmate.fusionpictures.editor.filters.ImageFilter;
import com.selrato.tenmate.fusionpictures.editor.imageshow.GeometryMath;

/**
 * A button showing the picture with its filter applied, and the filter's name under it. A tap
 * applies the filter through the controller; a tap on the selected button goes back to the
 * "none" button given by setNulfilter. In a layout, the name comes from android:text or
 * android:contentDescription.
 */
public class FilteredImageButton extends View implements View.OnClickListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static int sDefaultBackgroundColor = Color.BLACK;
    private static int sMargin = 6;
    private static int sTextMargin = 8;
    private static final int PREVIEW_SIZE_DP = 64;
    private static final int TEXT_SIZE_DP = 12;

    private ImageFilter mImageFilter = null;
    private UIController mController = null;
    private ImageLoader mImageLoader = null;
    private FilteredImageButton mNullFilterButton = null;
    private boolean mShowTitle = true;
    private String mName = null;
    private Bitmap mPreview = null;
    private Bitmap mPreviewSource = null;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public FilteredImageButton(Context context) {
        this(context, null);
    }

    public FilteredImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            int res = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
            // A resource reference in android:text wins over a literal value. Without either,
            // mName stays null.
            mName = (res != 0) ? context.getString(res) : attrs.getAttributeValue(ANDROID_NS, "text");
        }
        // The content description is used only when android:text gave nothing.
        if (mName == null && getContentDescription() != null) {
            mName = getContentDescription().toString();
        }
        setClickable(true);
        setOnClickListener(this);
    }

    public static void setDefaultBackgroundColor(int color) {
        sDefaultBackgroundColor = color;
    }

    public static void setMargin(int margin) {
        sMargin = margin;
    }

    public static void setTextMargin(int margin) {
        sTextMargin = margin;
    }

    /** The name given in the layout, else the filter's name. */
    public String getName() {
        // With neither a layout name nor a filter, the name is the empty string.
        if (mName != null) {
            return mName;
        }
        return (mImageFilter != null) ? mImageFilter.getName() : "";
    }

    public ImageFilter getImageFilter() {
        return mImageFilter;
    }

    public void setImageFilter(ImageFilter filter) {
        mImageFilter = filter;
        clearPreview();
        invalidate();
    }

    public void setController(UIController controller) {
        mController = controller;
    }

    public void setImageLoader(ImageLoader loader) {
        mImageLoader = loader;
        clearPreview();
        invalidate();
    }

    public void setNulfilter(FilteredImageButton nullButton) {
        mNullFilterButton = nullButton;
    }

    public void setShowTitle(boolean show) {
        mShowTitle = show;
        requestLayout();
        invalidate();
    }

    /** Frees the preview; the button draws it again if it is shown later. */
    public void release() {
        clearPreview();
    }

    private void clearPreview() {
        // The loader's own bitmap is never recycled, only a preview built from it.
        if (mPreview != null && mPreview != mPreviewSource) {
            mPreview.recycle();
        }
        mPreview = null;
        mPreviewSource = null;
    }

    @Override
    public void onClick(View v) {
        if (mController == null) {
            return;
        }
        // A tap on the selected button applies the null button's filter on its behalf. A button
        // that is its own null button, or that has none set, reapplies its own filter.
        if (isSelected() && mNullFilterButton != null && mNullFilterButton != this) {
            mController.useImageFilter(mNullFilterButton, mNullFilterButton.getImageFilter());
        } else {
            mController.useImageFilter(this, mImageFilter);
        }
    }

    private float dp(int dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 with margin 6, the width is 128 + 12 = 140. With a title the height adds 24
        // + 8, giving 172.
        int size = (int) dp(PREVIEW_SIZE_DP) + 2 * sMargin;
        int h = size + (mShowTitle ? (int) dp(TEXT_SIZE_DP) + sTextMargin : 0);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    /** The loader's preview picture, scaled into the button and filtered once. */
    private Bitmap getPreview(int w, int h) {
        // No loader, no source bitmap or a non-positive area gives no preview, and only the
        // background and title are drawn.
        Bitmap source = (mImageLoader != null) ? mImageLoader.getOriginalBitmap() : null;
        if (source == null || w <= 0 || h <= 0) {
            return null;
        }
        // The cache is keyed only by the source bitmap's identity, so a call with a different w
        // and h returns the preview already built.
        if (mPreview != null && mPreviewSource == source) {
            return mPreview;
        }
        clearPreview();
        float s = GeometryMath.scale(source.getWidth(), source.getHeight(), w, h);
        // s is the factor from GeometryMath.scale. Each side is at least 1 pixel, and the copy is
        // a mutable ARGB_8888 bitmap for the filter to work on.
        Bitmap preview = Bitmap.createScaledBitmap(source, Math.max(1, (int) (source.getWidth() * s)),
                Math.max(1, (int) (source.getHeight() * s)), true).copy(Bitmap.Config.ARGB_8888, true);
        if (mImageFilter != null && mImageFilter.hasPreview()) {
            try {
                // The filter gets the scale factor s. If it throws, the error is logged and the
                // unfiltered scaled preview is kept.
                preview = mImageFilter.clone().apply(preview, s, false);
            } catch (Throwable t) {
                LogUtil.e("FilteredImageButton", "preview of " + getName(), t);
            }
        }
        mPreview = preview;
        mPreviewSource = source;
        return preview;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(isSelected() ? Color.DKGRAY : sDefaultBackgroundColor);
        // The title band, when shown, is taken from the bottom of the preview area.
        int textHeight = mShowTitle ? (int) dp(TEXT_SIZE_DP) + sTextMargin : 0;
        int w = getWidth() - 2 * sMargin;
        int h = getHeight() - 2 * sMargin - textHeight;
        Bitmap preview = getPreview(w, h);
        if (preview != null) {
            // Centres the preview inside the area left by the margins and the title band.
            float left = sMargin + (w - preview.getWidth()) / 2f;
            float top = sMargin + (h - preview.getHeight()) / 2f;
            canvas.drawBitmap(preview, new Rect(0, 0, preview.getWidth(), preview.getHeight()),
                    new RectF(left, top, left + preview.getWidth(), top + preview.getHeight()), mPaint);
        }
        if (mShowTitle) {
            String title = getName();
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(dp(TEXT_SIZE_DP));
            float tw = mPaint.measureText(title);
            // The text is centred horizontally, with its baseline sTextMargin above the bottom
            // edge.
            canvas.drawText(title, (getWidth() - tw) / 2, getHeight() - sTextMargin, mPaint);
        }
    }
}
