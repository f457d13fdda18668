/*
 * Bridges a uni-app JS call to the native file picker. chooseAsync or chooseSync stores the
 * options in the static mOptions and the callback in mCallback, then starts MainActivity for a
 * result with a "methods" extra that names the mode. MainActivity reads mOptions while it starts,
 * so the options must be stored before the activity is launched. The chosen files come back
 * through onCallback on the instance kept in the static mChooseFile, which wraps them for the JS
 * callback.
 */
package com.example.choosefile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.example.choosefile.activity.MainActivity;
import com.example.choosefile.model.FileInfo;
import com.example.choosefile.utils.PermissionHelper;
import com.example.choosefile.utils.PermissionInterface;
import com.example.choosefile.utils.Utils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class ChooseFile  extends UniModule implements PermissionInterface {
    String TAG = "TestModule";
    public static int REQUEST_CODE=1000;
    private static final int REQ_CODE_PICK_PHOTO = 1;
    private PermissionHelper permissionHelper;
    /**
     * Static handle to the most recent instance, so code outside this module can reach onCallback;
     * each choose call overwrites it.
     */
    public static ChooseFile mChooseFile;
    private UniJSCallback mCallback;
    private Boolean isToQuanXIan=false;
    public static JSONObject mOptions;
    /**
     * Does nothing when callback is null, so without a callback neither the options nor the picker
     * are set up. The context is cast to Activity so the picker can be started for a result with
     * REQUEST_CODE.
     */
    @UniJSMethod(uiThread = true)
    public void chooseAsync(JSONObject options, UniJSCallback callback){
        mChooseFile=this;
        Log.e(TAG, "testAsyncFunc--" + options);
        if(callback != null){
            mOptions = options;
            mCallback = callback;

            Intent it=new Intent(mWXSDKInstance.getContext(),MainActivity.class) ;
            it.putExtra("methods", "async");
            ((Activity)mWXSDKInstance.getContext()).startActivityForResult(it, REQUEST_CODE);
        }
    }

    @UniJSMethod(uiThread = true)
    public void chooseSync(JSONObject options, UniJSCallback callback) {
        mChooseFile=this;
        Log.e(TAG, "testAsyncFunc--" + options);
        if(callback != null){
            mOptions = options;
            mCallback = callback;

            Intent it=new Intent(mWXSDKInstance.getContext(),MainActivity.class) ;
            it.putExtra("methods", "sync");
            ((Activity)mWXSDKInstance.getContext()).startActivityForResult(it, REQUEST_CODE);
        }

    }

    /**
     * Sends one result object with code "success" and the list under "res". mCallback is only set
     * by chooseAsync or chooseSync, so one of them must have run first.
     */
    public void onCallback(List<FileInfo> mList){
        JSONObject data = new JSONObject();
        data.put("code",  "success");
        data.put("res",   mList);
        mCallback.invoke(data);
    }
    @Override
    public void requestPermissionsSuccess(int requestCode) {
        if(requestCode==REQ_CODE_PICK_PHOTO){
            System.out.println("有权限");
            Intent it=new Intent(mWXSDKInstance.getContext(),MainActivity.class) ;
            ((Activity)mWXSDKInstance.getContext()).startActivityForResult(it, REQUEST_CODE);
        }
    }

    @Override
    public void requestPermissionsFail(int requestCode) {
        System.out.println("无权限");
        AlertDialog.Builder builder = new AlertDialog.Builder(mWXSDKInstance.getContext());
        builder.setTitle("没有权限!");
        builder.setMessage("请允许读取手机文件!");
        builder.setCancelable(false);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                isToQuanXIan=true;
                Utils.getAllStorage(mWXSDKInstance.getContext());
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }
}
