package com.selrato.tenmate.state;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.selrato.common.util.LogUtil;

import java.util.ArrayList;

/**
 * A row of bottom controls inflated into the activity's root layout. The delegate decides whether
 * the row and each control are shown, and receives the clicks.
 */
public class PhotoPageBottomControls implements View.OnClickListener {
    private static final String TAG = "PhotoPageBottomControls";

    public interface Delegate {
        boolean canDisplayBottomControls();

        boolean canDisplayBottomControl(int control);

        boolean onBottomControlClicked(int control);

        void refreshBottomControlsWhenReady();
    }

    private final Delegate mDelegate;
    private final ViewGroup mParentLayout;
    private final View mContainer;
    private final ArrayList<View> mControls = new ArrayList<View>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Animation mAnimationIn;
    private Animation mAnimationOut;

    public PhotoPageBottomControls(Delegate delegate, Context context, RelativeLayout root, int layoutRes) {
        mDelegate = delegate;
        mParentLayout = root;
        mContainer = LayoutInflater.from(context).inflate(layoutRes, root, false);
        mParentLayout.addView(mContainer);
        collectControls(mContainer);
        for (View control : mControls) {
            control.setOnClickListener(this);
        }
        // hidden until the first refresh asks the delegate
        mContainer.setVisibility(View.GONE);
    }

    /**
     * Controls are the clickable views and seek bars with an id (a page's own views, like a
     * details text, are not); a group with an id counts as one control only when nothing inside
     * it is one.
     */
    private boolean collectControls(View v) {
        boolean found = false;
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                found |= collectControls(group.getChildAt(i));
            }
        }
        if (!found && v != mContainer && v.getId() != View.NO_ID
                && (v.isClickable() || v instanceof SeekBar)) {
            mControls.add(v);
            found = true;
        }
        return found;
    }

    public View getControlLayout() {
        return mContainer;
    }

    public void setAnimations(Animation in, Animation out) {
        mAnimationIn = in;
        mAnimationOut = out;
    }

    @Override
    public void onClick(View view) {
        if (mContainer.getVisibility() == View.VISIBLE && mControls.contains(view)) {
            mDelegate.onBottomControlClicked(view.getId());
        }
    }

    /** Shows or hides the row and each control as the delegate says; runs on the UI thread. */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return;
        }
        try {
            boolean visible = mDelegate.canDisplayBottomControls();
            // compared with the view itself, which owners may also show or hide directly
            if (visible != (mContainer.getVisibility() == View.VISIBLE)) {
                Animation anim = visible ? mAnimationIn : mAnimationOut;
                if (anim != null) {
                    anim.reset();
                    anim.setDuration(200);
                    mContainer.startAnimation(anim);
                }
                mContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            if (visible) {
                for (View control : mControls) {
                    control.setVisibility(mDelegate.canDisplayBottomControl(control.getId())
                            ? View.VISIBLE : View.GONE);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "refresh", e);
        }
    }

    /** Same as refresh(); the context is not needed as refresh moves itself to the UI thread. */
    public void refresh(Context context) {
        refresh();
    }

    public void cleanup() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cleanup();
                }
            });
            return;
        }
        mContainer.clearAnimation();
        mParentLayout.removeView(mContainer);
        mControls.clear();
    }
}
