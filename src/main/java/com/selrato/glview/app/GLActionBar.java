/*
 * Wraps the support ActionBar taken from the activity and forwards title, display-option,
 * visibility and menu-listener calls to it. Each forwarding call first checks that the bar exists,
 * so an activity with no action bar gets no-ops and a height of 0. It also inflates an options
 * menu through the activity's menu inflater and keeps that menu for later lookup. The base
 * navigation callback only logs an error and reports the event as unhandled.
 */
package com.selrato.glview.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;

import com.selrato.common.util.LogUtil;

import java.util.ArrayList;

public class GLActionBar implements ActionBar.OnNavigationListener {
	public ActionBar mActionBar;
	public Context mContext;
	public LayoutInflater mInflater;
	public AbstractGLActivity mActivity;

	public ArrayList<Integer> mActions;
	public int mCurrentIndex;
	public CharSequence[] mTitles;
	private Menu menu;

	public void setHomeAsUpIndicator(int drawableResId) {
		if (mActionBar != null) {
			mActionBar.setHomeAsUpIndicator(drawableResId);
		}
	}


	public void setHomeAsUpIndicator(Drawable indicator){
		if (mActionBar != null) {
			mActionBar.setHomeAsUpIndicator(indicator);
		}
	}

	/**
	 * The activity may return a null action bar, which is why every forwarding method tests
	 * mActionBar first.
	 */
	public GLActionBar(AbstractGLActivity activity) {
		mActionBar = activity.getSupportActionBar();
		mContext = activity.getAndroidContext();
		mActivity = activity;
		mInflater = mActivity.getLayoutInflater();

		mCurrentIndex = 0;
	}

	/**
	 * Returns 0 both when there is no bar and when the bar reports no height yet.
	 */
	public int getHeight() {
		return mActionBar != null ? mActionBar.getHeight() : 0;
	}

	public void onConfigurationChanged() {
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setHomeButtonEnabled(boolean enabled) {
		if (mActionBar != null) {
			mActionBar.setHomeButtonEnabled(enabled);
		}
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		if (mActionBar != null) {
			mActionBar.setDisplayUseLogoEnabled(useLogo);
		}
	}

	/**
	 * Rebuilds four display bits from the three flags.
	 */
	public void setDisplayOptions(boolean enableHome,
			boolean showHomeAsUp, boolean showTitle) {
		if (mActionBar != null) {
			int options = 0;
			if (showHomeAsUp) {
				options |= ActionBar.DISPLAY_HOME_AS_UP;
			}
			if (showTitle) {
				options |= ActionBar.DISPLAY_SHOW_TITLE;
			}

			// One flag turns on both the custom-view bit and the home bit.
			if (enableHome) {
				options |= ActionBar.DISPLAY_SHOW_CUSTOM
						| ActionBar.DISPLAY_SHOW_HOME;
			}
			// The mask covers all four bits, so any bit not requested is cleared and other display
			// bits stay as they are. For example, enableHome=false, showHomeAsUp=true,
			// showTitle=false sets HOME_AS_UP and clears SHOW_HOME, SHOW_TITLE and SHOW_CUSTOM.
			int mask = ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE
					| ActionBar.DISPLAY_SHOW_CUSTOM;
			mActionBar.setDisplayOptions(options, mask);
		}
	}

	public void setTitle(String title) {
		if (mActionBar != null) {
			mActionBar.setTitle(title);
		}
	}

	public void setTitle(int resId) {
		if (mActionBar != null) {
			// The string is resolved through the stored context before it is handed to the bar.
			mActionBar.setTitle(mContext.getString(resId));
		}
	}

	public void setSubtitle(String str) {
		if (mActionBar != null) {
			mActionBar.setSubtitle(str);
		}
	}

	public void show() {
		if (mActionBar != null) {
			mActionBar.show();
		}
	}

	public void hide() {
		if (mActionBar != null) {
			mActionBar.hide();
		}
	}

	public void addOnMenuVisibilityListener(
			ActionBar.OnMenuVisibilityListener listener) {
		if (mActionBar != null) {
			mActionBar.addOnMenuVisibilityListener(listener);
		}
	}

	public void removeOnMenuVisibilityListener(
			ActionBar.OnMenuVisibilityListener listener) {
		if (mActionBar != null) {
			mActionBar.removeOnMenuVisibilityListener(listener);
		}
	}

	/**
	 * Always returns false here, so no action counts as selected.
	 */
	public boolean setSelectedAction(int action) {
		return false;
	}

	/**
	 * Bundles the settings of one action; visible starts true in both constructors.
	 */
	public static class ActionItem {
		public int action;
		public int clusterBy;
		public boolean enabled;
		public int dialogTitle;
		public boolean selectable;
		public int spinnerTitle;
		public boolean visible;

		public ActionItem(int action, boolean selectable, boolean enabled,
				int spinnerTitle, int clusterBy) {
			// The spinner title is reused as the dialog title.
			this(action, selectable, enabled, spinnerTitle, spinnerTitle,
					clusterBy);
		}

		public ActionItem(int action, boolean selectable, boolean enabled,
				int spinnerTitle, int dialogTitle, int clusterBy) {
			super();
			this.action = action;
			this.enabled = enabled;
			this.selectable = selectable;
			this.spinnerTitle = spinnerTitle;
			this.dialogTitle = dialogTitle;
			this.clusterBy = clusterBy;
			this.visible = true;
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		LogUtil.e("GLActionBar","must implement in child!");
		return false;
	}

	/**
	 * Inflates into the menu the caller supplies and keeps a reference to it; getMenu returns null
	 * until this has run.
	 */
	public void createActionBarMenu(int resId,Menu menu) {
		this.mActivity.getMenuInflater().inflate(resId, menu);
		this.menu = menu;
	}
	
	public Menu getMenu(){
		return this.menu;
	}

}
