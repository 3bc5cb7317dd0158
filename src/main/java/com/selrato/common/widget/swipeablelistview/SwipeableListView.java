package com.selrato.common.widget.swipeablelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows follow a horizontal drag (fading out as they go) and slide back when
 * released. Swiping can be turned off, leaving a plain ListView.
 */
public class SwipeableListView extends ListView {
    private boolean mSwipeEnabled = true;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private View mSwipedView;
    private boolean mSwiping;

    public SwipeableListView(Context context) {
        this(context, null);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void enableSwipe(boolean enable) {
        if (!enable) {
            resetSwipe();
        }
        mSwipeEnabled = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mSwipeEnabled) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                final int position = pointToPosition((int) mDownX, (int) mDownY);
                mSwipedView = (position == INVALID_POSITION) ? null
                        : getChildAt(position - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                if (isSwipeStart(ev)) {
                    mSwiping = true;
                    return true;
                }
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mSwipeEnabled && mSwipedView != null) {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && isSwipeStart(ev)) {
                    mSwiping = true;
                }
                if (mSwiping) {
                    final float dx = ev.getX() - mDownX;
                    mSwipedView.setTranslationX(dx);
                    mSwipedView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / Math.max(1, getWidth())));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    resetSwipe();
                    return true;
                }
                mSwipedView = null;
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private boolean isSwipeStart(MotionEvent ev) {
        final float dx = Math.abs(ev.getX() - mDownX);
        return mSwipedView != null && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    private void resetSwipe() {
        if (mSwipedView != null) {
            mSwipedView.animate().translationX(0).alpha(1f);
        }
        mSwipedView = null;
        mSwiping = false;
    }
}
