package com.selrato.tenmate.fusionpictures.data.net;

import android.os.Bundle;

import com.selrato.common.preference.MultiPreferences;
import com.selrato.tenmate.R;
import com.selrato.webapi.service.OAuth2Client;

/**
 * Runs after authorization. It picks the upload folder from cached ids or by finding or creating
 * it, then hands off to FolderIdListener.
 */
final class AuthorizedCallback implements OAuth2Client.OnAuthorizedCallback {

	final GoogleDriveOperation operation;
	final Bundle bundle;
	final boolean usePublic;

	AuthorizedCallback(final GoogleDriveOperation __operation,
			final boolean __usePublic, final Bundle __bundle) {
		this.operation = __operation;
		usePublic = __usePublic;
		this.bundle = __bundle;
	}

	@Override
	public final void onAuthorized(final String idToken,
			final String authToken) {
		// A null idToken means no usable account, so the dialog is closed, a toast shown and the
		// save reported as failed.
		if (idToken == null) {
			operation.mActivity.dismissProgressDialogIfShown();
			operation.mActivity.runOnUiThread(new AccountNullToast(this));
			if (operation.resultHandler != null) {
				operation.resultHandler.onErrorResult(null);
			}

		} else {
			// on authorized
			operation.mActivity.showProgressDialog(0, R.string.in_progress,
					true, true);
			// Preferences are keyed by idToken here, which replaces the store chosen in
			// initClient.
			operation.preferences = MultiPreferences.getSharedPreference(
					operation.mActivity, idToken);

			final OAuth2Client.OnResultEventListener listener = new FolderIdListener(this);
			// create folder or get ID of default folder
			final String id = operation.preferences.getString(
					GoogleDriveOperation.PREF_KEY_PRIVATE_FOLDER_ID, null);
			final String publicIdDir = operation.preferences.getString(
					GoogleDriveOperation.PREF_KEY_PUBLIC_FOLDER_ID, null);
			// The cache is used only when both ids exist. If either is missing, both folders are
			// looked up again.
			if (id != null && publicIdDir != null) {
				if (!usePublic) {
					listener.onResult(id);
				} else if (usePublic) {
					listener.onResult(publicIdDir);
				}
			} else {
				final Bundle _args = new Bundle();
				_args.putString("title",
						GoogleDriveOperation.STORE_PRIVATE_FOLDER_NAME);
				operation.syncClient
						.getService(GoogleDriveOperation.sServiceType)
						.request("findOrCreateFolder", _args,
								new FindOrCreateFolderListener(operation, _args,
										usePublic, listener));
			}
		}
	}
}
