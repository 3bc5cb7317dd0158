/*
 * Prepares the two Drive folders an upload can go into, once the private folder has been found or
 * created. It caches the private folder's id, then finds or creates the public folder inside it,
 * caches that id and grants anyone read access to it. The chosen folder is handed to the
 * FolderIdListener passed in as listener, which uploads into it. The state shared across these
 * steps is the operation's preferences, which hold both cached ids, and one Bundle reused by all
 * three requests.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import android.os.Bundle;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.selrato.common.util.LogUtil;
import com.selrato.webapi.service.OAuth2Client;

final class FindOrCreateFolderListener implements
		OAuth2Client.OnResultEventListener {
	final GoogleDriveOperation operation;
	final Bundle bundle;
	final boolean usePublic;
	final OAuth2Client.OnResultEventListener listener;

	FindOrCreateFolderListener(final GoogleDriveOperation operation,
			final Bundle args, final boolean usePublic,
			final OAuth2Client.OnResultEventListener listener) {
		this.operation = operation;
		// args is the Bundle sent with the private-folder request. It is rewritten in place for
		// the later requests, so keys set earlier, such as parent_id, stay in it.
		this.bundle = args;
		this.usePublic = usePublic;
		this.listener = listener;
	}

	@Override
	public final <T> void onResult(final T result) {
		final File targetFolder = (File) result;
		// With no folder or no id, the progress dialog is closed and a log is written. Neither the
		// listener nor the result handler is called.
		if (targetFolder == null) {
			LogUtil.e(GoogleDriveOperation.TAG,
					"findOrCreateMaterialFolder(onResult): can't get file");
			operation.mActivity.dismissProgressDialogIfShown();
		} else {
			// file-id of material folder
			final String privateFolderId = targetFolder.getId();
			if (privateFolderId == null) {
				LogUtil.e(GoogleDriveOperation.TAG,
						"findOrCreateMaterialFolder(onResult): can't get file id:"
								+ targetFolder);
				operation.mActivity.dismissProgressDialogIfShown();
			} else {
				// Caching the id lets a later save skip the lookup, but only once the public id is
				// stored too, since AuthorizedCallback needs both.
				operation.preferences
						.edit()
						.putString(
								GoogleDriveOperation.PREF_KEY_PRIVATE_FOLDER_ID,
								privateFolderId)
						.commit();
				// create public directory
				bundle.putString("title",
						GoogleDriveOperation.STORE_PUBLIC_FOLDER_NAME);
				// The public folder is looked up or created as a child of the private folder.
				bundle.putString("parent_id", privateFolderId);
				try {
					new StringBuilder().append("targetFolder:")
							.append(targetFolder.toPrettyString());

					operation.syncClient
							.getService(GoogleDriveOperation.sServiceType)
							.request(
									"findOrCreateFolder",
									bundle,
									new OAuth2Client.OnResultEventListener() {

										@Override
										public <T> void onResult(final T result) {
											final String publicFolderId;
											final File publicFolder = (File) result;
											if (publicFolder == null) {
												publicFolderId = null;
											} else {
												publicFolderId = publicFolder
														.getId();
											}
											// The id is cached and anyone is given reader access
											// only when a public id came back. Otherwise only the
											// private id is cached, so the next save runs this
											// lookup again.
											if (publicFolderId != null) {
												operation.preferences
														.edit()
														.putString(
																GoogleDriveOperation.PREF_KEY_PUBLIC_FOLDER_ID,
																publicFolderId)
														.commit();
												bundle.putString(
														GoogleDriveOperation.KEY_FILE_ID,
														publicFolderId);
												bundle.putString("type",
														"anyone");
												bundle.putString("role",
														"reader");
												bundle.putString("value",
														"default");

												operation.syncClient
														.getService(GoogleDriveOperation.sServiceType)
														.request(
																"insertPermission",
																bundle,
																new OAuth2Client.OnResultEventListener() {
																	@Override
																	public <T> void onResult(
																			final T result) {
																		final Permission permission = (Permission) result;
																		if (permission == null) {
																			LogUtil.e(GoogleDriveOperation.TAG,
																					"Can't insert Permission");
																		} else {
																			// A shared upload is released only here, after the
																			// public folder's permission is in place. A null
																			// Permission is only logged.
																			if (usePublic
																					&& listener != null) {
																				listener.onResult(publicFolder);
																			}
																		}
																	}
																});
											} else if (usePublic) {
												// A null here makes FolderIdListener report failure; a
												// private upload has gone on with the private folder.
												listener.onResult(null);
											}
										}
									});
				} catch (final Exception e) {
					LogUtil.e(GoogleDriveOperation.TAG,
							"findOrCreateMaterialFolder(onResult):", e);
				}

				// A private upload goes on into the private folder once the public-folder request
				// has been issued, even if issuing it threw. It does not wait for that request's
				// result.
				if (!usePublic && listener != null) {
					listener.onResult(targetFolder);
				}

			}
		}
	}

}
