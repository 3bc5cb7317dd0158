/*
 * Ends a shared save once the system account's reader permission has been inserted. A null
 * permission reports the file through onErrorResult. A non-null permission is logged and the file
 * reported through onResult on the owning GoogleDriveData's resultHandler.
 */
package com.selrato.tenmate.fusionpictures.data.net;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.selrato.common.util.LogUtil;
import com.selrato.webapi.service.OAuth2Client;

final class UserPermissionListener implements OAuth2Client.OnResultEventListener{
    final GoogleDriveData data;
    final File file;
    UserPermissionListener(GoogleDriveData data, File file){
        this.data = data;
        this.file = file;
    }
    @Override
    public <T> void onResult(T value) {
        Permission permission = (Permission)value;
        if(permission == null){
            LogUtil.e(GoogleDriveData.TAG, "Can't insert Permission");
            data.resultHandler.onErrorResult(file);
            return;
        }else{
            try{
                LogUtil.v(GoogleDriveData.TAG, "insert Permission:" + permission.toPrettyString());
                data.resultHandler.onResult(file);
            }catch(Exception e){
                LogUtil.e(GoogleDriveData.TAG, "onResult of shareToSystem", e);
            }
        }
    }
}
