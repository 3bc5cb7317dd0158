package com.selrato.tenmate.ui.view;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.selrato.glview.gl.GLView;
import com.selrato.tenmate.app.AbstractGalleryActivity;

/**
 * Shows the current photo of a page fitted to the view. A horizontal swipe asks the listener for
 * the next or previous photo, a tap is reported as such.
 */
public class PhotoView extends GLView {
    public interface Listener {
        void onSingleTapUp(int x, int y);

        /** @param offset +1 for the next photo, -1 for the previous one. */
        void onSwitchPhoto(int offset);
    }

    private final TileImageView mTileView = new TileImageView();
    private final int mTouchSlop;
    private Listener mListener;
    private boolean mSwipingEnabled = false;
    private float mDownX, mDownY;
    private int mScrollX = 0;
    private boolean mMoved;

    public PhotoView(AbstractGalleryActivity activity) {
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        addComponent(mTileView);
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    public void setSwipingEnabled(boolean enabled) {
        mSwipingEnabled = enabled;
    }

    public void setModel(TileImageView.Model model, int rotation) {
        mTileView.setModel(model, rotation);
        mScrollX = 0;
        layoutTile();
        invalidate();
    }

    public TileImageView.Model getModel() {
        return mTileView.getModel();
    }

    /** This view deletes nothing, so there is nothing to undo. */
    public boolean canUndo() {
        return false;
    }

    /** The film strip is not offered; the view always shows one photo full size. */
    public boolean getFilmMode() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutTile();
    }

    private void layoutTile() {
        mTileView.layout(mScrollX, 0, mScrollX + getWidth(), getHeight());
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop) mMoved = true;
                if (mSwipingEnabled) {
                    mScrollX = Math.round(x - mDownX);
                    layoutTile();
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                int dx = Math.round(x - mDownX);
                mScrollX = 0;
                layoutTile();
                invalidate();
                if (mListener != null) {
                    if (!mMoved) {
                        mListener.onSingleTapUp(Math.round(x), Math.round(y));
                    } else if (mSwipingEnabled && Math.abs(dx) > getWidth() / 4) {
                        // dragging to the left brings the next photo
                        mListener.onSwitchPhoto(dx < 0 ? 1 : -1);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mScrollX = 0;
                layoutTile();
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }
}
