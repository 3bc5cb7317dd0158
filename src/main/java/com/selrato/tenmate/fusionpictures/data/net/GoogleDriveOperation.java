/*
 * Uploads a PNG file to Google Drive and deletes Drive files for a gallery activity.
 * saveToGoogleDrive makes sure the client is authorized, builds the upload Bundle and hands it to
 * AuthorizedCallback. From there, FindOrCreateFolderListener and FolderIdListener pick the folder
 * and upload into it. The listener from createResultListener then finishes the save, adding
 * permissions when the upload is shared. These classes share this object's syncClient, its
 * resultHandler and its preferences, which cache the folder ids. delete runs a deleteFile job on
 * the activity's thread pool, blocking until it ends, in up to two passes.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import android.accounts.Account;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.json.GenericJson;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.User;
import com.selrato.common.ApiHelper;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.ui.SynchronizedHandler;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.tenmate.app.Constant;
import com.selrato.webapi.service.GoogleDrive;
import com.selrato.webapi.service.OAuth2Client;
import com.selrato.webapi.service.SyncOAuth2Client;

import java.util.List;
import java.util.Map;

public class GoogleDriveOperation {
	protected AbstractGalleryActivity mActivity;
	public static final String TAG = "GoogleDriveOperation";
	/**
	 * Holds the Drive service registered under sServiceType. That same string is the key for every
	 * getService, canUse, invalidateAuthToken and getCurrentAccount call.
	 */
	SyncOAuth2Client syncClient;
	/**
	 * Store for the cached folder ids. initClient sets it, and AuthorizedCallback then replaces it
	 * with the store keyed by the signed-in account's name.
	 */
	SharedPreferences preferences;
	private Handler glHandler;
	/**
	 * Keys of the cached private and public folder ids. A save whose result is null removes both.
	 */
	public static final String PREF_KEY_PRIVATE_FOLDER_ID = "pref_key_basic_folder_id";
	public static final String PREF_KEY_PUBLIC_FOLDER_ID = "pref_key_public_folder_id";
	/**
	 * Key under which a private upload's File gets the current account name before it reaches
	 * OnResultHandler.onResult.
	 */
	public static final String KEY_OPERATION_ACCOUNT = "operation-account";

	public static final String STORE_PRIVATE_FOLDER_NAME = "com.selrato.tenmate";
	public static final String STORE_PUBLIC_FOLDER_NAME = "public";
	public static final String KEY_OUTPUTFILE = "output_file";
	public static final String KEY_TITLE = "output_title";
	public static final String KEY_DESCRIPTION = "output_description";
	public static final String KEY_IS_SHARED = "output_is_shared";
	public static final String KEY_FILE_ID = "file_id";

	public static final String sServiceType = "oauth2:https://www.googleapis.com/auth/drive";

	public GoogleDriveOperation(final AbstractGalleryActivity activity) {
		syncClient = new SyncOAuth2Client(activity);
		syncClient.addService(GoogleDrive.class, sServiceType);
		setActivity(activity);
	}

	/**
	 * Replaces the activity used for dialogs, toasts, the thread pool and the listeners, and
	 * builds a new handler on that activity's GL root.
	 */
	public void setActivity(AbstractGalleryActivity activity) {
		mActivity = activity;
		glHandler = new SynchronizedHandler(mActivity.getGLRoot()) {
			@Override
			public final void handleMessage(final Message msg) {
				switch (msg.what) {
				default:
				}
			}
		};
	}

	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		syncClient.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An authorization failure is only logged and reported, and the account lookup still runs. With
	 * no account for the scope a toast is shown on the UI thread, and the default preferences are
	 * used.
	 */
	private void initClient() {
		try {
			syncClient.authorize();
		} catch (final Exception e) {
			LogUtil.e(TAG, "initClient:", e);
			mActivity.sendException("GoogleDriveOperationinitClient", e, true);
		}
		final Account account = SyncOAuth2Client.getCurrentAccount(mActivity,
				sServiceType);
		if(account == null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							mActivity.getApplicationContext(),
							mActivity.getString(R.string.account_is_null),
							Toast.LENGTH_LONG).show();
				}
			});
		}
		preferences = MultiPreferences
				.getSharedPreference(mActivity, account != null ? account.name : null);
	}

	public void pause() {
	}

	public boolean canUseClient() {
		return syncClient != null
				&& syncClient.canUse(sServiceType);
	}

	/**
	 * Ensures an authorized client first. Any exception, including one from initClient, turns into
	 * false.
	 */
	public boolean delete(Bundle args) {
		try {
			if (!canUseClient()) {
				initClient();
			}
			return deleteWithRetry(args);
		} catch (Exception e) {
			LogUtil.e(TAG, "delete:", e);
		}
		return false;
	}

	/**
	 * Each pass blocks on the thread pool's Future, and only the last pass's code decides the
	 * result. Every pass except one coded 3 counts as an attempt, so a first success is followed
	 * by a second pass. Example: a 401 on pass one gives 2 and the token is invalidated; pass two
	 * then gives 0, and the method returns true.
	 */
	private boolean deleteWithRetry(final Bundle bundle) {
		int errCode = -2;
		int attempt = 0;

		// execute deleting operation (up to 2 attempts)
		while (attempt < 2) {
			try {
				// run the operation job and wait for it to finish
				final List<GenericJson> response = (List<GenericJson>) mActivity
						.getThreadPool()
						.submit(syncClient.getService(sServiceType)
								.getOperationJob("deleteFile", bundle))
						.get();
				// Only the first element of the response is checked. An empty list throws here,
				// which returns false below.
				errCode = resolveErrorCode(response != null ? response.get(0) : null, "deleteFile");
				switch (errCode) {
				// The token is invalidated so that the next pass does not reuse the one that was
				// refused.
				case 2:
					// auth failed(401/403)
					syncClient
							.invalidateAuthToken(sServiceType,
									true);
					attempt++;
					break;
				case 3:
					break;
				default:
					attempt++;
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "deleteTransaction::onAuthorized", e);
				// An exception from the job or from the wait ends the loop at once with false,
				// with no further attempt.
				return false;
			}
		}

		return errCode == 0;
	}

	/**
	 * Maps a response to 0 (not an error json, or a 404 on "deleteFile"), 2 (401/403, retry with a
	 * new token) or -1 (no response, or any other error).
	 */
	private static int resolveErrorCode(final GenericJson json,
			final String operation) {
		// A null json starts at -1 and any other at 0; only a GoogleJsonError can change that
		// value.
		int errCode = json != null ? 0 : -1;
		if (json instanceof GoogleJsonError) {
			GoogleJsonError error = (GoogleJsonError) json;
			int errorCode = (Integer) error.get("code");
			switch (errorCode) {
			case 404:
				if (operation.equals("deleteFile")) {
					LogUtil.w(TAG, "deleteFile: already deleted");
					errCode = 0;
				} else {
					LogUtil.e(TAG, "in doInBackground:error");
					errCode = -1;
				}
				break;
			// In case of access denied, try again.
			case 403:
			case 401:
				errCode = 2;
				try {
					LogUtil.e(TAG, "need retry: " + json.toPrettyString());
				} catch (Exception e) {
					LogUtil.e(TAG, "in doInBackground::print json:", e);
				}
				break;
			default:
				LogUtil.e(TAG, "in doInBackground::default:" + json);
				errCode = -1;
			}
		}

		return errCode;
	}

	/**
	 * onResult gets the uploaded Drive File, which is a Map. onErrorResult gets that File when the
	 * upload returned one, and null otherwise.
	 */
	public interface OnResultHandler {
		public abstract void onResult(Map<String, Object> result);

		public abstract void onErrorResult(Map<String, Object> result);
	}

	/**
	 * Set by each save and read by every listener of that save, so a later save replaces the
	 * handler of one still running.
	 */
	OnResultHandler resultHandler;

	/**
	 * With no output file in args, nothing is sent and neither handler method is called. The
	 * progress dialog, folder lookup and upload all start from AuthorizedCallback, which is called
	 * directly with the current account's name and a null token.
	 */
	public void saveToGoogleDrive(final Bundle args,
			final OnResultHandler onResultHandler) {
		resultHandler = onResultHandler;
		try {
			if (!canUseClient()) {
				initClient();
			}
			final java.io.File fileToSave = (java.io.File) args
					.getSerializable(KEY_OUTPUTFILE);
			if (fileToSave != null) {
				String title = args.getString(KEY_TITLE);
				if (title == null) {
					title = mActivity.getString(R.string.no_title);
				}
				String description = args.getString(KEY_DESCRIPTION);
				if (description == null) {
					description = "";
				}
				final boolean usePublic = args.getBoolean(KEY_IS_SHARED, false);
				final Bundle bundle = new Bundle();
				bundle.putString("title", title);
				bundle.putString("description", description);
				bundle.putString("mime_type", "image/png");
				bundle.putString("filename", fileToSave.getAbsolutePath());
				bundle.putBoolean("shared", usePublic);

				// Below API 17, HTTP keep-alive is turned off for the upload; the result
				// listener's finally block turns it back on.
				if (!ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
					System.setProperty("http.keepAlive", "false");
				}

				if (!syncClient.hasAuthToken()) {
					syncClient.authorize();
				}

				// A missing account is passed on as a null name, which AuthorizedCallback reports
				// as an error.
				final Account account = SyncOAuth2Client.getCurrentAccount(mActivity, sServiceType);
				new AuthorizedCallback(this, usePublic, bundle)
						.onAuthorized(account != null ? account.name : null, null);
			}
		} catch (final Exception e) {
			LogUtil.e(TAG, "saveToGoogleDrive:", e);
			if (onResultHandler != null) {
				onResultHandler.onErrorResult(null);
			}
		}
	}

	/**
	 * Builds the last step of a save. A null result clears both cached folder ids, so the next
	 * save looks them up again, and reports an error. A result whose text contains a 401 code
	 * invalidates the token and reports an error. A shared upload goes on to permission requests,
	 * and a private one is reported as a success with the account name added.
	 */
	final OAuth2Client.OnResultEventListener createResultListener(
			final boolean usePublic) {
		return new OAuth2Client.OnResultEventListener() {
			@Override
			public <T> void onResult(final T result) {
				final File file = (File) result;
				try {
					if (result == null) {
						preferences.edit()
								.remove(PREF_KEY_PRIVATE_FOLDER_ID)
								.remove(PREF_KEY_PUBLIC_FOLDER_ID)
								.commit();
						if (resultHandler != null) {
							resultHandler.onErrorResult(file);
						}
					} else if (result.toString().contains("\"code\":401")) {
						// access denied error , Re-authorization is needed.
						LogUtil.e(TAG, "onResult:" + "failed to get json\uff08authorization error\uff09"
								+ " discard AuthToken and get authtoken again");
						syncClient.invalidateAuthToken(sServiceType,
								true);
						if (resultHandler != null) {
							resultHandler.onErrorResult(file);
						}
					} else if (usePublic) {
						Bundle bundle = new Bundle();
						if (!file.getOwners().isEmpty()) {
							User user = file.getOwners().get(0);
							user.getPermissionId();
						}
						bundle.putString(KEY_FILE_ID, file.getId());
						bundle.putString("type", "user");
						bundle.putString("role", "reader");
						bundle.putBoolean("comment-role", true);
						bundle.putString("value",
								Constant.GOOGLE_API_SYSTEM_ACCOUNT);
						syncClient.getService(sServiceType).request(
								"insertPermission", bundle,
								new SystemAccountPermissionListener(
										GoogleDriveOperation.this, file));
					} else if (resultHandler != null) {
						final Account operationAccount = SyncOAuth2Client
								.getCurrentAccount(mActivity, sServiceType);
						if (operationAccount != null) {
							file.put(KEY_OPERATION_ACCOUNT,
									operationAccount.name);
						}
						resultHandler.onResult(file);
					}
				} catch (final Exception e) {
					// Any exception is logged, sent through the activity and reported to the
					// handler as an error.
					LogUtil.e(TAG, "OnResultEventListener", e);
					mActivity
							.sendException(
									"GoogleDriveOperation::saveGoogleDriveTransaction",
									e, true);
					if (resultHandler != null) {
						resultHandler.onErrorResult(file);
					}
				} finally {
					if (!ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
						System.setProperty("http.keepAlive", "true");
					}
				}
			}
		};
	}
}
