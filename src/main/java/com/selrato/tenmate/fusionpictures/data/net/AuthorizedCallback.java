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

	AuthorizedCallback(final GoogleDriveOperation operation,
			final boolean usePublic, final Bundle bundle) {
		this.operation = operation;
		this.usePublic = usePublic;
		this.bundle = bundle;
	}

	@Override
	public final void onAuthorized(final String accountName,
			final String authToken) {
		// A null accountName means no usable account, so the dialog is closed, a toast shown and the
		// save reported as failed.
		if (accountName == null) {
			operation.mActivity.dismissProgressDialogIfShown();
			operation.mActivity.runOnUiThread(new AccountNullToast(this));
			if (operation.resultHandler != null) {
				operation.resultHandler.onErrorResult(null);
			}

		} else {
			// on authorized
			operation.mActivity.showProgressDialog(0, R.string.in_progress,
					true, true);
			// Preferences are keyed by accountName here, which replaces the store chosen in
			// initClient.
			operation.preferences = MultiPreferences.getSharedPreference(
					operation.mActivity, accountName);

			final OAuth2Client.OnResultEventListener listener = new FolderIdListener(this);
			// create folder or get ID of default folder
			final String privateFolderId = operation.preferences.getString(
					GoogleDriveOperation.PREF_KEY_PRIVATE_FOLDER_ID, null);
			final String publicFolderId = operation.preferences.getString(
					GoogleDriveOperation.PREF_KEY_PUBLIC_FOLDER_ID, null);
			// The cache is used only when both ids exist. If either is missing, both folders are
			// looked up again.
			if (privateFolderId != null && publicFolderId != null) {
				if (!usePublic) {
					listener.onResult(privateFolderId);
				} else if (usePublic) {
					listener.onResult(publicFolderId);
				}
			} else {
				final Bundle args = new Bundle();
				args.putString("title",
						GoogleDriveOperation.STORE_PRIVATE_FOLDER_NAME);
				operation.syncClient
						.getService(GoogleDriveOperation.sServiceType)
						.request("findOrCreateFolder", args,
								new FindOrCreateFolderListener(operation, args,
										usePublic, listener));
			}
		}
	}
}
