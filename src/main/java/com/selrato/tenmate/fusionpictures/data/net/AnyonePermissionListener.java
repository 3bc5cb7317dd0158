/*
 * Carries on a shared save once the upload has been given public read access. It asks the Drive
 * service to add a reader permission for the system account and passes the file on to
 * UserPermissionListener. A null permission, or an exception while building or sending that
 * request, ends the chain with onErrorResult on the owning GoogleDriveData's resultHandler.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import android.os.Bundle;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.User;
import com.selrato.common.util.LogUtil;
import com.selrato.tenmate.app.Constant;
import com.selrato.webapi.service.OAuth2Client;

import java.util.List;

final class AnyonePermissionListener implements OAuth2Client.OnResultEventListener{
	final GoogleDriveData data;
	final File file;
	AnyonePermissionListener(GoogleDriveData data, File file){
		this.data = data;
		this.file = file;
	}
	@Override
	public <T> void onResult(T value) {
		Permission permission = (Permission)value;
		// A null value means the anyone-reader insert failed, so no system-account grant is
		// requested.
		if(permission == null){
			LogUtil.e(GoogleDriveData.TAG, "Can't insert Permission:");
			data.resultHandler.onErrorResult(file);
			return;
		}else{
			try{
				LogUtil.v(GoogleDriveData.TAG, "insert Permission:" + permission.toPrettyString());
			
				//システムアカウント用のPermission生成
				Bundle bundle = new Bundle();
				List<User> owners = file.getOwners();
				String userId = null;
				if(!owners.isEmpty()){
					userId = owners.get(0).getPermissionId();
				}
				bundle.putString("file_id", file.getId());
				bundle.putString("type", "user");
				bundle.putString("role", "reader");
				bundle.putString("value", Constant.GOOGLE_API_SYSTEM_ACCOUNT);

				data.oauthClient.getService(GoogleDriveData.sServiceType).request("insertPermission", bundle, new UserPermissionListener(data, file));
			}catch(Exception e){
				LogUtil.e(GoogleDriveData.TAG, "onResult of shareToSystem", e);
				data.resultHandler.onErrorResult(file);
			}
		}
	}
}
