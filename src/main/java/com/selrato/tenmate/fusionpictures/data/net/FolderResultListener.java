/*
 * Handles the private app folder once it has been found or created during a save. It stores the
 * folder id in the account preferences, then finds or creates the public folder inside it, stores
 * that id, and grants anyone read access. The given listener receives the folder to upload into. A
 * private save gets the private folder straight away. A shared save gets the public folder only
 * after its permission insert succeeds, or null if the public folder lookup fails.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import android.os.Bundle;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.selrato.common.util.LogUtil;
import com.selrato.webapi.service.OAuth2Client;

final class FolderResultListener implements OAuth2Client.OnResultEventListener{
	final GoogleDriveData data;
	final Bundle bundle;
	final boolean shared;
	final OAuth2Client.OnResultEventListener listener;
	FolderResultListener(GoogleDriveData data, Bundle bundle, boolean shared, OAuth2Client.OnResultEventListener listener){
		this.data = data;
		this.bundle = bundle;
		this.shared = shared;
		this.listener = listener;
	}
	
	@Override
	public <T> void onResult(T value) {
		File targetFolder = (File)value;
		// A null folder or id ends the chain with only the progress dialog dismissed, so the
		// listener is never called.
		if(targetFolder == null){
			LogUtil.e(GoogleDriveData.TAG, "findOrCreateMaterialFolder(onResult): can't get file");
			data.mActivity.dismissProgressDialogIfShown();
			return;
		}
		String privateFolderId = targetFolder.getId();
		if(privateFolderId == null){
			LogUtil.e(GoogleDriveData.TAG, "findOrCreateMaterialFolder(onResult): can't get file id:" + targetFolder);
			data.mActivity.dismissProgressDialogIfShown();
			return;
		}
		//フォルダを見つけたらプリファレンスに保存
		data.preferences.edit().putString(GoogleDriveData.PREF_KEY_PRIVATE_FOLDER_ID, privateFolderId).commit();
		// パブリックフォルダをin privateフォルダの中に作成
		
		final Bundle publicFolderBundle = bundle;
		publicFolderBundle.putString("title", GoogleDriveData.STORE_PUBLIC_FOLDER_NAME);
		publicFolderBundle.putString("parent_id", privateFolderId);
		try{
			LogUtil.v(GoogleDriveData.TAG, "targetFolder:" + targetFolder.toPrettyString());
		
			data.oauthClient.getService(GoogleDriveData.sServiceType).request("findOrCreateFolder", publicFolderBundle, new OAuth2Client.OnResultEventListener() {
				
				@Override
				public <T> void onResult(T value) {
					final File targetFolder = (File)value;
					String publicFolderId = null;
					if(targetFolder == null){
						publicFolderId = null;
					}else{
						publicFolderId = targetFolder.getId();
					}
					
					if(publicFolderId == null){
						// フォルダが見つからなかった場合はそもそも作成のリクエストを送るのでここ通るとエラーのパターン
						// (a private save has gone on with the private folder already)
						if(FolderResultListener.this.shared){
							listener.onResult(null);
						}
						return;
					}
					// パブリックフォルダが見つかったらプリファレンスに保存
					data.preferences.edit().putString(GoogleDriveData.PREF_KEY_PUBLIC_FOLDER_ID, publicFolderId).commit();

					// These keys are added on top of the title and parent_id left from the folder
					// request, turning the same bundle into an insertPermission request.
					publicFolderBundle.putString("file_id", publicFolderId);
					publicFolderBundle.putString("type", "anyone");
					publicFolderBundle.putString("role", "reader");
					publicFolderBundle.putString("value", "default");
					
					// パブリックフォルダにパーミッション設定
					data.oauthClient.getService(GoogleDriveData.sServiceType).request("insertPermission", publicFolderBundle, new OAuth2Client.OnResultEventListener() {
						@Override
						public <T> void onResult(T value) {
							Permission permission = (Permission)value;
							if(permission == null){
								LogUtil.e(GoogleDriveData.TAG, "Can't insert Permission");
							}else{
								// When the permission insert fails, only a log line is written, so
								// a shared save's listener is not called.
								if(FolderResultListener.this.shared && listener != null){
									listener.onResult(targetFolder);
								}
							}
						}
					});
				}
			});
		}catch(Exception e){
			LogUtil.e(GoogleDriveData.TAG, "findOrCreateMaterialFolder(onResult):", e);
		}
		
		// This does not depend on the public folder result, so a private save uploads into the
		// private folder while the public folder setup continues separately.
		if(!this.shared){
			// プライベートではこの時点でコールバック
			if(listener != null){
				listener.onResult(targetFolder);
			}
		}
	}
}
