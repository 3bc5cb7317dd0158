/*
 * Last step of a shared upload, run after the anyone permission request. It reports the uploaded
 * file to the operation's resultHandler: as an error when no Permission came back, and as a
 * success otherwise.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.selrato.common.util.LogUtil;
import com.selrato.webapi.service.OAuth2Client;

final class PublicPermissionListener implements
		OAuth2Client.OnResultEventListener {
	final GoogleDriveOperation operation;
	final File file;

	PublicPermissionListener(
			final GoogleDriveOperation googleDriveOperation, final File file) {
		this.operation = googleDriveOperation;
		this.file = file;
	}

	@Override
	public final <T> void onResult(final T result) {
		final Permission mdPermission = (Permission) result;
		if (mdPermission == null) {
			LogUtil.e(GoogleDriveOperation.TAG, "Can't insert Permission:");
			operation.resultHandler.onErrorResult(file);
		} else {
			try {
				new StringBuilder().append("insert Permission:").append(
						mdPermission.toPrettyString());
				operation.resultHandler.onResult(file);
			} catch (final Exception e) {
				// An exception from toPrettyString or from the handler is only logged, and no
				// error result follows.
				LogUtil.e(GoogleDriveOperation.TAG, "onResult of shareToSystem",
						e);
			}
		}
	}
}
