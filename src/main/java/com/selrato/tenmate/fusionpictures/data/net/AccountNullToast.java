/*
 * Shows the account-is-null message as a long toast through the callback's activity;
 * AuthorizedCallback posts it with runOnUiThread so the toast is created on the UI thread.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import android.widget.Toast;

import com.selrato.tenmate.R;

final class AccountNullToast implements Runnable {

	final AuthorizedCallback callback;

	AccountNullToast(final AuthorizedCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		Toast.makeText(callback.operation.mActivity.getApplicationContext(),
				callback.operation.mActivity
						.getString(R.string.account_is_null), Toast.LENGTH_LONG)
				.show();
	}

}
