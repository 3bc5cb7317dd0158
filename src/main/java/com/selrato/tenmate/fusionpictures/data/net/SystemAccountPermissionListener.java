/*
 * Middle step of a shared upload, run after the system account's permission request. On success it
 * requests an anyone permission with the reader role, flagged withLink and comment-role, on the
 * uploaded file, and hands the answer to PublicPermissionListener. A missing Permission or an
 * exception is reported to the operation's resultHandler as an error.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import android.os.Bundle;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;
import com.selrato.common.util.LogUtil;
import com.selrato.webapi.service.OAuth2Client;

final class SystemAccountPermissionListener implements
		OAuth2Client.OnResultEventListener {
	final GoogleDriveOperation operation;
	final File file;

	SystemAccountPermissionListener(
			final GoogleDriveOperation googleDriveOperation,
			final File mdFile) {
		this.operation = googleDriveOperation;
		file = mdFile;
	}

	@Override
	public final <T> void onResult(final T result) {
		final Permission mdPermission = (Permission) result;
		if (mdPermission == null) {
			LogUtil.e(GoogleDriveOperation.TAG, "Can't insert Permission");
			operation.resultHandler.onErrorResult(file);
		} else {
			try {
				new StringBuilder().append("insert Permission:")
						.append(mdPermission.toPrettyString());
				final Bundle bundle = new Bundle();
				if (!file.getOwners().isEmpty()) {
					final User mdUser = file.getOwners().get(0);
					mdUser.getPermissionId();
				}
				// The same file id from the upload result is the target of both permission
				// requests.
				bundle.putString(GoogleDriveOperation.KEY_FILE_ID,
						file.getId());
				bundle.putString("type", "anyone");
				bundle.putString("role", "reader");
				bundle.putBoolean("comment-role", true);
				bundle.putBoolean("withLink", true);
				operation.syncClient
						.getService(GoogleDriveOperation.sServiceType)
						.request("insertPermission", bundle,
								new PublicPermissionListener(operation, file));
			} catch (final Exception e) {
				LogUtil.e(GoogleDriveOperation.TAG, "onResult of shareToSystem",
						e);
				operation.resultHandler.onErrorResult(file);
			}
		}
	}
}
