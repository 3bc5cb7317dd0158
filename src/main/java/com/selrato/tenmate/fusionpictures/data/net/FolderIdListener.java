/*
 * Takes the target folder, either as a Drive File from FindOrCreateFolderListener or as a cached
 * id String, and uploads the prepared file into it with insertFile. The upload result goes to the
 * operation's result listener.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import com.google.api.services.drive.model.File;
import com.selrato.webapi.service.OAuth2Client;

final class FolderIdListener implements OAuth2Client.OnResultEventListener {

	final AuthorizedCallback callback;

	FolderIdListener(final AuthorizedCallback callback) {
		this.callback = callback;
	}

	@Override
	public final <T>  void onResult(final T result) {
		final String id;
		if (result instanceof File) {
			// result is mdFile
			id = ((File) result).getId();
		} else {
			id = (String) result;
		}
		if (id != null) {
			// put parent folder Id
			callback.bundle.putString("parent_id", id);
			callback.operation.syncClient
					.getService(GoogleDriveOperation.sServiceType)
					.request("insertFile", callback.bundle,
							callback.operation.createResultListener(callback.usePublic));
		} else {
			// A null id, as when the public folder could not be set up, reaches the result
			// listener as null. That listener clears both cached folder ids and reports an error.
			callback.operation.createResultListener(callback.usePublic)
					.onResult(null);
		}
	}
}
