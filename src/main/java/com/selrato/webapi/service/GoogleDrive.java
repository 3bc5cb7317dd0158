/*
 * Wraps the Drive API behind WebServiceClient: init builds a Drive service around a credential
 * holding the access token, and callers then run named operations. Both request and OperationJob
 * look up a public method of Operations by name through reflection, pass it a Bundle keyed by the
 * KEY_ constants, and interpret the Drive JSON error of a failed call. The async path hands its
 * result to a listener and, on 401 or 403, asks the OAuth2Client to invalidate its token once,
 * guarded by the shared retrying flag. The job path returns results as a list of GenericJson.
 * driveService stays null until init receives a name and a token.
 */
package com.selrato.webapi.service;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.Drive.Files;
import com.google.api.services.drive.Drive.Permissions;
import com.google.api.services.drive.DriveRequestInitializer;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.selrato.common.Utils;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.data.MyArrayList.Op;
import com.selrato.common.data.Single;
import com.selrato.common.task.ThreadPool.Job;
import com.selrato.common.task.ThreadPool.JobContext;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.webapi.service.OAuth2Client.OnResultEventListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class GoogleDrive implements WebServiceClient {
	/**
	 * Token type strings, each the oauth2: prefix followed by a Drive scope URL.
	 */
	public static final String AUTH_TOKEN_TYPE_DRIVE = "oauth2:https://www.googleapis.com/auth/drive.file";
	public static final String AUTH_TOKEN_TYPE_DRIVE_APP = "oauth2:https://www.googleapis.com/auth/drive.appdata";
	public static final String AUTH_TOKEN_TYPE_DRIVE_ALL = "oauth2:https://www.googleapis.com/auth/drive";

	/**
	 * Bundle keys read by the Operations methods; KEY_QUERY is read by listAllFiles, KEY_IS_SHARED
	 * and KEY_IS_HIDDEN by insertFile, both defaulting to false.
	 */
	public static final String KEY_FILENAME = "filename";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_FILE_ID = "file_id";
	public static final String KEY_PARENT_ID = "parent_id";
	public static final String KEY_MIME_TYPE = "mime_type";
	public static final String KEY_QUERY = "query";
	public static final String KEY_IS_SHARED = "shared";
	public static final String KEY_IS_HIDDEN = "hidden";
	public static final String KEY_CONTENT = "content";

	/**
	 * Keys read by insertPermission, which falls back to type anyone, role reader and an empty
	 * target value when they are absent.
	 */
	public static final String KEY_PERMISSION_TYPE = "type";
	public static final String KEY_PERMISSION_ROLE = "role";
	public static final String KEY_PERMISSION_ROLE_CAN_COMMENT = "comment-role";
	public static final String KEY_PERMISSION_TARGET = "value";
	public static final String KEY_PERMISSION_NEED_LINK = "withLink";

	public static final String KEY_SEND_NOTIFICATION_EMAIL = "send_note_email";

	/**
	 * createFolder stamps this type onto its bundle, and insertFile then always sends in-memory
	 * content instead of a file.
	 */
	public static final String MIME_FOLDER = "application/vnd.google-apps.folder";
	public static final String MIME_TXT = "text/plain";
	public static final String MIME_BINARY = "application/octet-stream";
	public static final String MIME_JPEG = "image/jpeg";
	public static final String MIME_PNG = "image/png";

	/**
	 * Lets listAllFiles start from a prepared Files.List; param is the same Bundle given to
	 * listAllFiles, and a KEY_QUERY in it replaces whatever query the builder set.
	 */
	public interface ListRequestBuilder {
		Files.List build(Drive drive, Bundle param) throws IOException;
	}
	// フォルダを指定して一覧を取得する場合のリクエストビルダ
	public static class ListRequestInFolderBuilder implements ListRequestBuilder {
		@Override
		public Files.List build(final Drive service, Bundle param) throws IOException {
			final Files.List request = service.files().list();
			// Each element is joined to the query with "or", so files in any of the folders are listed.
			new MyArrayList<String>(param.getStringArray("parent_ids")).map(new Op<Object, Object>() {
				@Override
				public Object Do(Object elm) {
					// The first id starts from an empty query, so ids a and b give the query 'a'
					// in parents or 'b' in parents; map is used only for this side effect.
					request.setQ((request.getQ() == null ? "" : request.getQ() + " or ")
							+ "'"+elm+"' "+ "in parents");
					return null;
				}
			});
			return request;
		}
	}
	// テキストファイルだけを取得するリクエストビルダ
	public static class TextListRequestBuilder implements ListRequestBuilder {
		@Override
		public Files.List build(final Drive service, Bundle param) throws IOException {
			return service.files().list().setQ("mimeType = '"+MIME_TXT+"'");
		}
	}
	public Drive getDriveService() {
		return driveService;
	}
	Drive driveService;	// must initialize in init()
	/**
	 * Scope from init, returned by getCurrentScope and passed to invalidateAuthToken after a 401
	 * or 403.
	 */
	String scope;
	Operations operations = new Operations();
	/**
	 * Held weakly; when the referent is gone, or the client was null from the start, auth failures
	 * are only logged.
	 */
	WeakReference<OAuth2Client> clientRef;
	/**
	 * Shared by AsyncOperationRequest and OperationJob: set when an invalidation was requested and
	 * cleared after any successful call, so a second auth failure in a row logs instead of
	 * invalidating again.
	 */
	boolean retrying = false;
	/**
	 * Holds the token set in createDriveService and authorizes the built Drive service; getToken
	 * and isAuthorized read it.
	 */
	GoogleCredential credential = new GoogleCredential();
	public GoogleDrive(OAuth2Client client) {
		this.clientRef = new WeakReference<OAuth2Client>(client);
	}
	// for SyncOAuth2Client.addService, which retries by itself
	public GoogleDrive(SyncOAuth2Client client) {
		this((OAuth2Client) null);
	}

	@Override
	public void init(String name, String token, String scope) {
		// the access token is not logged
		LogUtil.v("GoogleDrive", "init: "+Utils.join(", ", name, scope));
		// Without a name or token the earlier driveService, possibly null, is kept, while scope is
		// still replaced.
		if(name != null && token != null){
			driveService = createDriveService(name, token);
		}
		this.scope = scope;
	}

	@Override
	public String getToken() {
		return credential.getAccessToken();
	}

	@Override
	public String getCurrentScope() {
		return scope;
	}

	@Override
	public boolean isAuthorized(){
		MyDebugUtils.checkNotNull(credential);
		// A null expiry counts as valid; otherwise more than 60 seconds must remain, so 45 seconds
		// left gives false.
		Long expires = credential.getExpiresInSeconds();
		return driveService != null &&
				credential.getAccessToken() != null &&
				(expires == null || expires > 60);
	}

	protected Drive createDriveService(String name, String token) {
		credential.setAccessToken(token);
		// The tenmate.drive_root_url system property can redirect requests; without it the library
		// default root URL is used.
		return new Drive.Builder(
				AndroidHttp.newCompatibleTransport(),
				new GsonFactory(),
				credential
		).setApplicationName("TenMate")
				.setRootUrl(System.getProperty("tenmate.drive_root_url", Drive.DEFAULT_ROOT_URL))
				.setDriveRequestInitializer(new DriveRequestInitializer())
				.build();
	}

	public GenericJson getAbout(){
		GenericJson json = null;
		try {
			// Any failure, including a NullPointerException when driveService is still null, is
			// logged and gives null.
			json = driveService.about().get().execute();
		} catch (Exception e) {
			LogUtil.e("GoogleDrive", "", e);
		}
		return json;
	}

	/**
	 * Runs one named Operations method on an AsyncTask worker thread and hands the result, or null
	 * on failure, to the listener on the UI thread.
	 */
	public class AsyncOperationRequest extends AsyncTask<Bundle, Void, Object> {
		public static final String OPERATION_KEY = "__operation";
		protected OnResultEventListener mListener;
		public AsyncOperationRequest(OnResultEventListener listener) {
			this.mListener = listener;
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Object doInBackground(Bundle... params) {
			Object ret = null;
			if(params[0] == null) LogUtil.e("GoogleDrive", "bundle not found");
			else {
				// OPERATION_KEY is put by request; without it nothing runs and the listener
				// receives null.
				String operation = params[0].getString(OPERATION_KEY);
				if(operation != null) {
					try {
						// Only a public Operations method taking one Bundle matches; an unknown
						// name throws NoSuchMethodException, which is logged below.
						Method op = Operations.class.getMethod(operation, Bundle.class);
						ret = op.invoke(operations, params[0]);
						retrying = false;
					} catch (Exception e){
						// An exception thrown inside the operation arrives wrapped in
						// InvocationTargetException, so the Drive error is found as its cause.
						Throwable cause = e.getCause();
						if(cause != null && cause instanceof GoogleJsonResponseException){
							switch(((GoogleJsonResponseException) cause).getDetails().getCode()){
								case 401:
								case 403:	// Forbidden
									try{
										OAuth2Client client = clientRef.get();
										// Only the first auth failure after a success invalidates
										// the token; the listener still receives null, so the
										// caller must issue the request again.
										if(client != null && retrying == false) {
											retrying = true;
											client.invalidateAuthToken(scope, true);
										}else{
											LogUtil.e("GoogleDrive", "can't retry: client is null: in:", e);
											retrying = false;
										}
									}catch(Exception e1){
										LogUtil.e("GoogleDrive", "in doInBackground::retry:", e1);
									}
									break;
								case 404:
									// A missing file counts as already deleted, so deleteFile
									// reports true instead of null.
									if(operation.equals("deleteFile")){
										LogUtil.w("GoogleDrive", "deleteFile: already deleted");
										ret = true;
									}else
										LogUtil.e("GoogleDrive", "in doInBackground:", e);
									break;
								default:
									LogUtil.e("GoogleDrive", "in doInBackground::default", e);
									break;
							}
						} else{
							LogUtil.e("GoogleDrive", "in doInBackground:", e);
						}
					}
				}
			}
			return ret;
		}
		@Override
		protected void onPostExecute(Object result) {
			if(mListener != null) mListener.onResult(result);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		public void setListener(OnResultEventListener listener){
			this.mListener = listener;
		}
	}
	public Operations operations(){
		return operations;
	}
	@Override
	public void request(String operation, Bundle bundle, OnResultEventListener listener) {
		// A null operation is ignored without calling the listener; a given bundle is modified to
		// carry the operation name.
		if(operation != null) try{
			if(bundle == null) bundle = new Bundle();
			bundle.putString( AsyncOperationRequest.OPERATION_KEY, operation);
			new AsyncOperationRequest(listener).execute(bundle);
		} catch (Exception e){
			LogUtil.e("GoogleDrive", "request:", e);
		}
	}
	@Override
	public OperationJob getOperationJob(String operation, Bundle bundle){
		return new OperationJob(operation, bundle);
	}

	/**
	 * Synchronous counterpart of AsyncOperationRequest for a ThreadPool: results become a list of
	 * GenericJson, and a Drive error response also returns a non-null result wrapped in a Single,
	 * so callers must inspect the json to tell failure apart.
	 */
	public class OperationJob implements Job<List<GenericJson>> {
		public static final String TAG = "OperationJob";
		private final String operation;
		private final Bundle bundle;
		public OperationJob(String operation, Bundle bundle) {
			this.operation = operation;
			this.bundle = bundle;
		}
		@Override
		public List<GenericJson> run(JobContext jc) {
			List<GenericJson> ret = null;
			if(bundle == null) LogUtil.e("GoogleDrive", "bundle not found");
			else {
				try {
					if(operation != null) {
						Method op = Operations.class.getMethod(operation, Bundle.class);
						Object response = op.invoke(operations, bundle);
						// Unlike the async path, auth failures are not retried here; only the flag
						// is cleared on success.
						retrying = false;
						if(response instanceof List){
							// The cast is unchecked; lists from listAllFiles or listPermissions
							// hold File or Permission items, both GenericJson subclasses.
							ret = (List<GenericJson>) response;
						}else if(Boolean.TRUE.equals(response)){
							// a done delete: an empty json, as null means the operation failed
							ret = new Single<GenericJson>(new GenericJson());
						}else if(response instanceof GenericJson){
							ret = new Single<GenericJson>((GenericJson) response);
						} else if (response == null){
							LogUtil.e(TAG, "run: response is null");
						} else {
							LogUtil.e(TAG, "run: illegal response:"+response);
						}
					}
				} catch (Exception e){
					Throwable cause = e.getCause();
					if(cause != null && cause instanceof GoogleJsonResponseException){
						// The error details replace the result; any other failure leaves ret null.
						ret = new Single<GenericJson>(((GoogleJsonResponseException) cause).getDetails());
					} else{
						LogUtil.e(TAG, "run:", e);
					}
				}
			}
			return ret;
		}
	}
	/**
	 * A method reached by name must be public and take exactly one Bundle; Drive failures are
	 * thrown as IOException so both callers can read the error.
	 */
	public class Operations {
		public File createFolder(Bundle bundle) throws IOException{
			// Modifies the caller's bundle to carry the folder MIME type.
			bundle.putString(KEY_MIME_TYPE, GoogleDrive.MIME_FOLDER);
			return insertFile(bundle);
		}

		public File insertFile(Bundle bundle) throws IOException {
			String title = bundle.getString(KEY_TITLE);
			String description = bundle.getString(KEY_DESCRIPTION);
			String parentId = bundle.getString(KEY_PARENT_ID);
			String mimeType = bundle.getString(KEY_MIME_TYPE);
			String filename = bundle.getString(KEY_FILENAME);
			byte[] content = bundle.getByteArray(KEY_CONTENT);
			boolean shared = bundle.getBoolean(KEY_IS_SHARED, false);
			boolean hidden = bundle.getBoolean(KEY_IS_HIDDEN, false);

			AbstractInputStreamContent mediaContent;
			// A folder always gets in-memory content even when a filename is set; mimeType must be
			// set whenever filename is given, as it is dereferenced here.
			if(filename == null || mimeType.equals(GoogleDrive.MIME_FOLDER)) {
				// folder or in-memory content
				if(content == null) {
					LogUtil.w("GoogleDrive", "insertFile: content not found. create empty file");
					content = new byte[0];
				}
				mediaContent = new ByteArrayContent(mimeType, content);
			} else {
				// file
				java.io.File uploadFile = new java.io.File(filename);
				// A missing file is only warned about, not rejected before the insert.
				mediaContent = new FileContent(mimeType, uploadFile);
				if(!uploadFile.exists())
					LogUtil.w("GoogleDrive", "insertFile: content not found:'"+uploadFile+"'. Maybe not create file");
			}

			File body = new File();
			body.setTitle(title);
			if(description != null) body.setDescription(description);
			body.setMimeType(mimeType);
			body.setShared(shared);
			// Hidden travels as a label, while shared is a field of the file body.
			File.Labels labels = new File.Labels();
			labels.setHidden(hidden);
			body.setLabels(labels);

			// An empty parent id is treated like none, so no parent reference is sent.
			if(parentId != null && parentId.length() > 0)
				body.setParents(Arrays.asList(new ParentReference().setId(parentId)));

			File res = driveService.files().insert(body, mediaContent).execute();

			LogUtil.v("GoogleDrive", "insertFile: result: id:"+res.getId()+", title:"+res.getTitle());
			return res;
		}

		public List<Permission> listPermissions(Bundle bundle) throws IOException{
			String fileId = bundle.getString(KEY_FILE_ID);
			// Without a file id nothing is requested and null is returned, which OperationJob logs
			// as a null response.
			if(fileId == null) return null;
			PermissionList permissions = driveService.permissions().list(fileId).execute();
			LogUtil.v("GoogleDrive", "permissions:" + permissions.getItems().toString());
			return permissions.getItems();
		}

		public Permission insertPermission(Bundle param) throws IOException{
			String fileId = param.getString(KEY_FILE_ID);
			String type = param.getString(KEY_PERMISSION_TYPE);
			if(type == null) type = "anyone";
			String role = param.getString(KEY_PERMISSION_ROLE);
			if(role == null) role = "reader";
			boolean isCommentAllowed = param.getBoolean(KEY_PERMISSION_ROLE_CAN_COMMENT);
			boolean needLink = param.getBoolean(KEY_PERMISSION_NEED_LINK);
			String target = param.getString(KEY_PERMISSION_TARGET);
			// The empty target is what goes out for the default type anyone, which names no user.
			if(target == null) target = "";
			boolean sendNotificationMail = param.getBoolean(KEY_SEND_NOTIFICATION_EMAIL, false);
			Permission newPermission = new Permission();
			newPermission.setType(type);
			newPermission.setRole(role);
			newPermission.setValue(target);
			// Comment access is requested as the additional role commenter on top of the base
			// role.
			if(isCommentAllowed) newPermission.setAdditionalRoles(new MyArrayList<String>(new String[]{"commenter"}));
			if(needLink) newPermission.setWithLink(needLink);
			Permissions.Insert insert = driveService.permissions().insert(fileId, newPermission);
			insert.setSendNotificationEmails(sendNotificationMail);
			// The permission Drive returns replaces the local one, so the caller gets the fields
			// Drive filled in.
			newPermission = insert.execute();
			LogUtil.v("GoogleDrive", "permission req:"+insert.toString());
			LogUtil.v("GoogleDrive", "permission res:"+insert.getLastResponseHeaders());
			return newPermission;
		}

		public MyArrayList<File> listAllFiles() throws IOException {
			return this.listAllFiles((Bundle) null);
		}

		public MyArrayList<File> listAllFiles(Bundle param) throws IOException {
			// With a null builder the listing is unfiltered unless param carries a query.
			return listAllFiles(null, param);
		}

		/**
		 * A null builder lists without a filter. A query in param replaces whatever query the
		 * builder set. A failed request is thrown, so callers see the Drive error.
		 */
		public MyArrayList<File> listAllFiles(ListRequestBuilder builder, Bundle param) throws IOException {
			MyArrayList<File> result = new MyArrayList<File>();
			try{
				Files.List request = builder == null
						? driveService.files().list()
						: builder.build(driveService, param);
				// initialize query
				if(param != null && param.containsKey(KEY_QUERY)){
					request.setQ(param.getString(KEY_QUERY));
					LogUtil.v("GoogleDrive", "listAllFiles: setQueries:"+request.toString());
				}
				// Each page adds its items and hands on the next page token; a null or empty token
				// ends the loop, so three pages mean three requests with items kept in page order.
				do {
					try {
						FileList files = request.execute();
						result.addAll(files.getItems());
						request.setPageToken(files.getNextPageToken());
					} catch (IOException e) {
						LogUtil.e("GoogleDrive", "listAllFiles: ", e);
						throw e;
					}
				} while (request.getPageToken() != null &&
						request.getPageToken().length() > 0);
			} catch(Exception e){
				LogUtil.e("GoogleDrive", "", e);
				throw e;
			}
			LogUtil.v("GoogleDrive", "listAllFiles result ["+result.size()+"]:"+(
					result.map(new Op() {
						@Override
						public Object Do(Object o) {
							File elm = (File) o;
							return String.format("id:%s, name:%s", elm.getId(), elm.getTitle());
						}
					}).join(".\n")));
			return result;
		}

		// escapes a value for use inside a single-quoted Drive query string
		private String escapeQueryValue(String value) {
			if(value == null) return null;
			return value.replace("\\", "\\\\").replace("'", "\\'");
		}

		public MyArrayList<File> findFolders(Bundle param) throws IOException{
			LogUtil.v("GoogleDrive", "findFolders:"+param);
			// make query
			String title = param.getString(KEY_TITLE);
			String parent = param.getString(KEY_PARENT_ID);
			MyArrayList<File> result = new MyArrayList<File>();
			// For title a'b and parent p the query becomes mimeType = '…folder' and title = 'a\'b'
			// and 'p' in parents.
			String query = "mimeType = '"+ MIME_FOLDER +"'" +
					(" and title = '" + escapeQueryValue(title) + "'");
			if(parent != null)
				query += " and '" + escapeQueryValue(parent) + "' in parents";
			Files.List request = driveService.files().list().setQ(query);
			LogUtil.v("GoogleDrive", "request:"+request);
			do {
				FileList files = request.execute();
				// A page without items ends paging and keeps what was already collected.
				if(files != null && files.getItems() != null) {
					result.addAll(files.getItems());
					request.setPageToken(files.getNextPageToken());
				} else{
					// can not convert item
					break;
				}
			} while (request.getPageToken() != null &&
					request.getPageToken().length() > 0);
			return result;
		}

		public File getFileInfo(Bundle param) throws IOException {
			String id = param.getString(KEY_FILE_ID);
			if(id == null) return null;
			return driveService.files().get(id).execute();
		}

		public boolean deleteFile(Bundle param) throws IOException {
			String id = param.getString(KEY_FILE_ID);
			// With no id, false is returned without a request; a Drive error is thrown, and
			// AsyncOperationRequest turns a 404 into success.
			if(id == null) return false;
			driveService.files().delete(id).execute();
			return true;
		}

		public File findOrCreateFolder(Bundle param) throws IOException{
			MyArrayList<File> folders = findFolders(param);
			File res = null;
			if(folders == null || folders.size() == 0) {
				LogUtil.w("GoogleDrive", "target folder is not found:"+param);
				// A copy keeps the caller's bundle free of the folder MIME type and filename that
				// creation adds, while title and parent id still apply to the new folder.
				Bundle bundle = new Bundle(param);
				// if filename extra is not found, putting title value
				if(!bundle.containsKey(KEY_FILENAME) && bundle.containsKey(KEY_TITLE))
					bundle.putString(KEY_FILENAME, bundle.getString(KEY_TITLE));
				res = createFolder(bundle);
			}else {
				LogUtil.v("GoogleDrive", "find or create:"+param +", found:"+folders.size());
				for(File item:folders){
					// Of several matches it keeps the one whose createdDate text sorts first; on a
					// tie the earlier item in the list stays.
					if(res == null || res.getCreatedDate().toString().compareTo(
							item.getCreatedDate().toString()) > 0)
						res = item;
				}
			}
			return res;
		}
	}
}
