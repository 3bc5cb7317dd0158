/*
 * Uploads PNG images to Google Drive and deletes them through an OAuth2Client fragment that is
 * added to the activity when it is not yet usable. Both save and delete first make sure the client
 * is started, then either reuse a held token or start authorization, and run their transaction
 * from the authorization callback. A save resolves a folder id, either cached per account in
 * preferences or found and created through FolderResultListener. It then inserts the file and,
 * when shared, chains AnyonePermissionListener and UserPermissionListener. Cleanup steps are
 * posted as numbered messages to a handler bound to the activity's GL root.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.User;
import com.selrato.common.ApiHelper;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.glview.ui.SynchronizedHandler;
import com.selrato.tenmate.R;
import com.selrato.tenmate.app.AbstractGalleryActivity;
import com.selrato.webapi.service.GoogleDrive;
import com.selrato.webapi.service.OAuth2Client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Googleドライブへの出力・削除用のクラス
 */
public class GoogleDriveData {
	public static final String TAG = "GoogleDriveData";

	// ******************************
	// 出力パラメータキー
	// ******************************
	// 出力ファイル
	public static final String KEY_OUTPUTFILE = "output_file";
	// 出力タイトル
	public static final String KEY_TITLE = "output_title";
	// 出力説明テキスト
	public static final String KEY_DESCRIPTION = "output_description";
	// 共有フラグ
	public static final String KEY_IS_SHARED = "output_is_shared";
	// 削除対象のファイルID
	public static final String KEY_FILE_ID = "file_id";
	// OAuth2認証したアカウント
	public static final String KEY_OPERATION_ACCOUNT = "operation-account";

	// 公開用フォルダ名
	public static final String STORE_PUBLIC_FOLDER_NAME = "public";
	// 秘密用フォルダ名
	public static final String STORE_PRIVATE_FOLDER_NAME = "com.selrato.tenmate";

	// 秘密用フォルダーIDを保存しておくためのプリファレンスキー
	public static final String PREF_KEY_PRIVATE_FOLDER_ID = "pref_key_basic_folder_id";
	// 公開用フォルダーIDを保存しておくためのプリファレンスキー
	public static final String PREF_KEY_PUBLIC_FOLDER_ID = "pref_key_public_folder_id";
	
	// ドライブアクセス時に使っているサービスタイプ
	public static final String sServiceType = "oauth2:https://www.googleapis.com/auth/drive";

	// Google Drive用OAuth2クライアント
	OAuth2Client oauthClient;

	// OnResultListener
	OnResultHandler resultHandler;

	// 呼び出し元のコンテキスト
	protected AbstractGalleryActivity mActivity;

	// Handler
	private Handler handler;

	private Object mutex = new Object();
	private Object secondaryMutex = new Object();
	/**
	 * データの出力・削除処理を行っている最中のロック用のセマフォ
	 */
	static Semaphore operationLock = new Semaphore(1);
	
	/**
	 * コンテキストのセット
	 * @param activity
	 */
	public void setActivity(final AbstractGalleryActivity activity){
		mActivity = activity;
		// Message codes: 1 releases the static operationLock, 2 unregisters backStackListener, 4
		// removes the client fragment, and any other code is ignored. The handler is rebuilt on
		// each call, so it follows the current activity's GL root.
		handler = new SynchronizedHandler(mActivity.getGLRoot()){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					operationLock.release();
					break;
				case 2:
					mActivity.getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
					break;
				case 4:
					removeFragment();
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * コンストラクタ
	 * @param activity
	 */
	public GoogleDriveData(AbstractGalleryActivity activity){
		setActivity(activity);
		// One client instance is kept for the object's lifetime; initClientWith adds this same
		// fragment and removeFragment removes it.
		oauthClient = new OAuth2Client();
	}

	// ******************************************
	// OAuth2クライアントの初期化処理
	// ******************************************
	/**
	 * サービス開始できるようにOAuth2クライアントを初期化<br>
	 * 認証のためにフラグメントの開始を伴う場合は、OnFragmentStartedListenerのハンドル時に<br>
	 * 以降の初期化処理を行う。
	 * @param listener		フラグメント開始後のハンドリング用リスナ
	 */
	private synchronized void initClientWith(final OAuth2Client.OnFragmentStartedListener listener){
		// The started listener is set before the fragment can be added, so it is in place when the
		// client starts. The GoogleDrive service is registered and the fragment committed only
		// when no fragment is tagged OAuth2Client and this client is not among the manager's
		// fragments. Otherwise the existing client's onStart is called directly.
		try{
			oauthClient.setOnFragmentStartedListener(listener);
			final FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
			// This is added on every call; the next back-stack change posts message 2, which
			// removes it again.
			fragmentManager.addOnBackStackChangedListener(backStackListener);
			List<Fragment> fragments = fragmentManager.getFragments();
			if(fragmentManager.findFragmentByTag("OAuth2Client") == null
					&& (fragments == null || !fragments.contains(oauthClient))){

				oauthClient.addService(GoogleDrive.class, sServiceType);
				fragmentManager.beginTransaction().add(oauthClient, "OAuth2Client").commitAllowingStateLoss();
				// Pending transactions are executed on the UI thread so the fragment is attached
				// as soon as possible.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fragmentManager.executePendingTransactions();
					}
				});

			}else{
				oauthClient.onStart();
			}
		}catch(Exception e){
			LogUtil.e(TAG, "initClientWith:" ,e);
			mActivity.sendException("GoogleDriveData" + "initClientWith", e, true);
			// the started listener will not fire: the caller frees its lock or reports the failure
			throw e;
		}
	}

	/**
	 * Activityがポーズしたときに呼び出す
	 */
	public void pause(){
		removeFragment();
	}

	private void removeFragment(){
		// Commits with state loss allowed, so removal from pause does not throw if the activity
		// state is already saved.
		mActivity.getSupportFragmentManager().beginTransaction().remove(oauthClient).commitAllowingStateLoss();
	}
	
	/**
	 * OAuth2クライアントを使用できるかをチェック<br>
	 * OAuth2クライアントはonStartをうけて利用開始するので、<br>
	 * その時点を待つ必要がある。
	 * @return	利用開始できている場合はtrue
	 */
	public boolean canUseClient(){
		// Save and delete use this to choose between running the transaction directly and going
		// through initClientWith.
		return (oauthClient != null && oauthClient.isAdded() && !oauthClient.isDetached());
	}
	// ***********
	// ここまで
	// ***********

	
	/**
	 * GoogleDriveからの削除
	 * @param bundle		削除するファイルのfile_idを格納したBundle
	 * @param resultHandler		削除結果をハンドルするリスナのインスタンス
	 */
	public void delete(final Bundle bundle, final OnResultHandler resultHandler){
		LogUtil.v(TAG, "in delete:" + bundle);

		// The locked flag ensures the catch releases the semaphore, through message 1, only if
		// this call acquired it. acquire blocks the calling thread until the previous holder
		// releases.
		boolean locked = false;
		try{
			operationLock.acquire();
			locked = true;
			LogUtil.v(TAG, "in lock:" + bundle);
			// resultHandler (the field) stays the running save's: this delete reports to its own
			if(canUseClient()){
				deleteTransaction(bundle, resultHandler);
			}else{
				initClientWith(new OAuth2Client.OnFragmentStartedListener() {
					@Override
					public void onStarted() {
						try{
							deleteTransaction(bundle, resultHandler);
						}catch(Exception e){
							LogUtil.e(TAG, "fragment start:" ,e);
							handler.sendEmptyMessage(1);
						}
					}
				});
			}
		}catch(Exception e){
			LogUtil.e(TAG, "delete:", e);
			if(locked){
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * 削除のトランザクション
	 * @param bundle
	 * @param resultHandler
	 */
	private void deleteTransaction(final Bundle bundle, final OnResultHandler resultHandler){
			
		final OAuth2Client.OnAuthorizedCallback authorizeCallback = new OAuth2Client.OnAuthorizedCallback() {
			@Override
			public void onAuthorized(String accountName, String authToken) {
				// For a null account the user gets a toast on the UI thread, the error is reported
				// with null, and the lock is released.
				if(accountName == null){
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									mActivity.getApplicationContext(),
									mActivity.getString(R.string.account_is_null), Toast.LENGTH_LONG
							).show();
						}
					});
					resultHandler.onErrorResult(null);
					handler.sendEmptyMessage(1);
					return;
				}
				
				// The shared preferences field is switched to this account's store; saves read and
				// write folder ids through the same field.
				preferences =  MultiPreferences.getSharedPreference(mActivity, accountName);
				// 画像削除
				try{
					oauthClient.getService(sServiceType).request("deleteFile", bundle, new OAuth2Client.OnResultEventListener() {
						@Override
						public <T> void onResult(T deleted) {
							try{
								// A null result counts as failure; otherwise it is cast to
								// Boolean, so true calls onResult(null) and false calls
								// onErrorResult(null).
								boolean result = false;
								if(deleted == null){
									result = false;
								}else{
									result = (Boolean)deleted;
								}
								if(result){
									resultHandler.onResult(null);
								}else{
									resultHandler.onErrorResult(null);
								}
							}catch(Exception e){
								LogUtil.e(TAG, "deleteTransaction::onAuthorized::onResult", e);
							}finally{
								// Releases the lock whether or not the result handler throws.
								handler.sendEmptyMessage(1);
							}
						}
					});
				}catch(Exception e){
					LogUtil.e(TAG, "deleteTransaction::onAuthorized", e);
					handler.sendEmptyMessage(1);
				}
			}
		};

		// Without a token, authorization runs first and calls authorizeCallback later. With a
		// token, the callback runs at once with the current account and a null token. Each failure
		// branch posts message 1 to free the lock taken in delete.
		if(!oauthClient.hasAuthToken()){
			try{
				oauthClient.setOnGetAuthTokenCallback(authorizeCallback);
				oauthClient.startAuthorize();
			}catch(Exception e){
				LogUtil.e(TAG, "deleteTransaction", e);
				handler.sendEmptyMessage(1);
			}
		}else{
			try{
				authorizeCallback.onAuthorized(oauthClient.getAccountName(), null);
			}catch(Exception e){
				LogUtil.e(TAG, "deleteTransaction", e);
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * GoogleDriveへの保存<br>
	 * 上から順番にIntentからoutputDataを設定する
	 * @param bundle	データ保存に必要な情報を格納したBundle
	 * @param resultHandler		画像保存結果をハンドルするリスナのインスタンス
	 */
	public void saveToGoogleDrive(final Bundle bundle, OnResultHandler resultHandler) {

        // The save and permission listeners read resultHandler from this field, so a later save
        // replaces it.
        this.resultHandler = resultHandler;

        try{
			if(canUseClient()){
				saveTransaction(bundle);
			}else{
				initClientWith(new OAuth2Client.OnFragmentStartedListener() {
					@Override
					public void onStarted() {
						try{
							saveTransaction(bundle);
						}catch(Exception e){
							LogUtil.e(TAG, "saveGoogleDrive" ,e);
							handler.sendEmptyMessage(1);
						}
					}
				});
			}
		}catch (Exception e) {
			LogUtil.e(TAG, "saveToGoogleDrive:", e);
			if(resultHandler != null){
				resultHandler.onErrorResult(null);
			}
		}
	}
	
	SharedPreferences preferences;
	private void saveTransaction(final Bundle bundle){

		// Without an output file the save returns quietly, with no result handler call and no
		// message.
		final java.io.File outputFile = (java.io.File)bundle.getSerializable(KEY_OUTPUTFILE);
		if(outputFile == null){
			return;
		}

		String titleValue = bundle.getString(KEY_TITLE);
		final String title;
		// Missing fields get defaults: the title falls back to the no_title string and the
		// description to an empty string.
		if(titleValue == null){
			title = mActivity.getString(R.string.no_title);
		}else{
			title = titleValue;
		}
		
		String descriptionValue = bundle.getString(KEY_DESCRIPTION);
		final String description;
		if(descriptionValue == null){
			description = "";
		}else{
			description = descriptionValue;
		}

		final boolean isShared = bundle.getBoolean(KEY_IS_SHARED, false);

		// 画像保存
		final Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("description", description);
		// The upload is always sent as image/png, under the file's absolute path.
		params.putString("mime_type", "image/png");
		params.putString("filename", outputFile.getAbsolutePath());
	    params.putBoolean("shared", isShared);

        // Below JELLY_BEAN_MR1, keep-alive is turned off for the whole process; the save result
        // listener's finally sets it back to true.
        if(!ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR1)){
    		//keep-aliveを無効にしておく
    		System.setProperty("http.keepAlive", "false");
        }
		
		
		
	    // 保存処理
		final OAuth2Client.OnAuthorizedCallback authorizeCallback = new OAuth2Client.OnAuthorizedCallback() {
			@Override
			public void onAuthorized(String accountName, String authToken) {
				if(accountName == null){
					mActivity.dismissProgressDialogIfShown();
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									mActivity.getApplicationContext(),
									mActivity.getString(R.string.account_is_null), Toast.LENGTH_LONG
							).show();
						}
					});
					if(resultHandler != null){
						resultHandler.onErrorResult(null);
					}
					return;
				}
		    	// アカウントのプリファレンスをセット
		    	mActivity.showProgressDialog(0, R.string.in_progress, true, true);
                preferences =  MultiPreferences.getSharedPreference(mActivity, accountName);

                //public、またはprivateに保存する
                final OAuth2Client.OnResultEventListener listener = new OAuth2Client.OnResultEventListener() {
					@Override
					public <T> void onResult(T resultIdValue) {
						String resultId;
						if(resultIdValue instanceof File){
							resultId = ((File)resultIdValue).getId();
						}else{
							resultId = (String)resultIdValue; 
						}
						if(resultId != null){
							params.putString("parent_id", resultId);
							oauthClient.getService(sServiceType).request("insertFile", params, createSaveResultListener(isShared));
						}else{
							createSaveResultListener(isShared).onResult(null);
						}
					}
				};
				
                String privateFolderId = preferences.getString(PREF_KEY_PRIVATE_FOLDER_ID, null);
                String publicFolderId = preferences.getString(PREF_KEY_PUBLIC_FOLDER_ID, null);
                // The lookup is skipped only when both ids are cached. For example, if the private
                // id is cached but the public id is missing, findOrCreateFolder runs again for the
                // private folder, and FolderResultListener then handles the public one.
                if(privateFolderId != null && publicFolderId != null){
                	//すでに保存されている場合
                	if(!isShared){
                		listener.onResult(privateFolderId);
                	}else if(isShared){
                		listener.onResult(publicFolderId);
                	}
                }else{
                	// フォルダを検索して、なければ作成
                	final Bundle privateFolderBundle = new Bundle();
                	privateFolderBundle.putString("title", STORE_PRIVATE_FOLDER_NAME);
                	oauthClient.getService(sServiceType).request("findOrCreateFolder", privateFolderBundle, new FolderResultListener(GoogleDriveData.this, privateFolderBundle, isShared, listener));
                }
			}
		};
		
		// Unlike delete, exceptions here are not caught locally. They reach the catch in
		// saveToGoogleDrive, which reports an error, or the catch in onStarted, which posts
		// message 1.
		if(!GoogleDriveData.this.oauthClient.hasAuthToken()){
			oauthClient.setOnGetAuthTokenCallback(authorizeCallback);
			oauthClient.startAuthorize();
		}else{
			authorizeCallback.onAuthorized(oauthClient.getAccountName(), null);
		}
	}

	/**
	 * データ保存結果のハンドリング用リスナ
	 * @param isShared		共有フラグ
	 * @return
	 */
	final OAuth2Client.OnResultEventListener createSaveResultListener(final boolean isShared){
		// Checks run in order. A null result clears both cached folder ids and reports an error. A
		// result whose string form contains a 401 code invalidates the token and reports an error.
		// A shared file gets an anyone-reader permission with comment-role, sent on to
		// AnyonePermissionListener. Otherwise, when a result handler is set, the account name is
		// stored in the file under KEY_OPERATION_ACCOUNT and the file is reported as a success.
		return new OAuth2Client.OnResultEventListener() {
			@Override
			public <T> void onResult(T resultValue) {
				File file = (File)resultValue;
				try{
					if(resultValue == null){
						// 最初のファイルID取得から失敗する場合保存したフォルダが削除された場合があるのでクリアする
						preferences.edit().remove(PREF_KEY_PRIVATE_FOLDER_ID).remove(PREF_KEY_PUBLIC_FOLDER_ID).commit();
						
						if(resultHandler != null){
							resultHandler.onErrorResult(file);
						}
					}else if(resultValue.toString().contains("\"code\":401")){
						//コード401の場合は使えなくなっているアクセストークンなので捨てる
						LogUtil.e(TAG, "onResult:" + "failed to get json（authorization error）"
								+ " discard AuthToken and get authtoken again");
						oauthClient.invalidateAuthToken(sServiceType, true);
						
						if(resultHandler != null){
							resultHandler.onErrorResult(file);
						}
						
					}else if(isShared){
						Bundle bundle = new Bundle();
						List<User> owners = file.getOwners();
						String userId = null;
						if(!owners.isEmpty()){
							userId = owners.get(0).getPermissionId();
						}
						bundle.putString("file_id", file.getId());
						bundle.putString("type", "anyone");
						bundle.putString("role", "reader");
						bundle.putBoolean("comment-role", true);
						oauthClient.getService(sServiceType).request("insertPermission", bundle, new AnyonePermissionListener(GoogleDriveData.this, file));
					}else{
						if(resultHandler != null){
							file.put(KEY_OPERATION_ACCOUNT, oauthClient.getAccountName());
							resultHandler.onResult(file);
						}
					}
				}catch(Exception e){
					LogUtil.e(TAG, "OnResultEventListener", e);
					mActivity.sendException("GoogleDriveData::saveGoogleDriveTransaction" , e, true);
					
					// The file passed here is null when the result itself was null.
					if(resultHandler != null){
						resultHandler.onErrorResult(file);
					}
				} finally {
                    if(!ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.JELLY_BEAN_MR1)){
                        //keep-aliveを元に戻す
                        System.setProperty("http.keepAlive", "true");
                    }
                }
			}
		};
	}

	final FragmentManager.OnBackStackChangedListener backStackListener= new FragmentManager.OnBackStackChangedListener() {
		/*
		 * この処理はUIスレッドで実行される。
		 */
		@Override
		public final void onBackStackChanged() {
			// Posts message 2 rather than unregistering inline, so the listener is removed on the
			// handler's thread after this callback returns.
			handler.sendEmptyMessage(2);
		}
	};

	// *****************************************
	// ハンドリング用リスナ
	// *****************************************
	/**
	 * 処理結果ハンドリング用リスナインターフェース
	 *
	 */
	public static interface OnResultHandler{
		/**
		 * onResult receives the saved file (holding the operation account for private saves) or
		 * null after a delete; onErrorResult receives the file when one was returned, otherwise
		 * null.
		 */
		public void onResult(Map<String, Object> result);
		public void onErrorResult(Map<String, Object> result);
	}


}
