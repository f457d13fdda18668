/*
 * Opens a local file in another app through a VIEW intent, checks whether one fixed package has a
 * launch entry, and brings this app's own task back to the front. openFile takes the MIME type
 * from getMimeType's extension lookup and picks the URI form by Android version; the static
 * methods share no state.
 */
package com.selravel.office.external;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * <p> 文件打开相关操作类
 */
public class FileIntents {
    /**
     * 获取文件MimeType
     */
    private static String getMimeType(File f) {
        /* 如果无法直接打开，就跳出附件菜单让用户选择 */
        String type = "*/*";
        String fName = f.getName();
        // lastIndexOf takes the last dot, and the > 0 test treats a name whose only dot is its
        // first character, such as ".config", as having no extension.
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex > 0) {
            /* 取得扩展名 */
            String end = fName.substring(dotIndex, fName.length()).toLowerCase(Locale.getDefault());
            /* 依扩展名的类型决定MimeType */
            HashMap<String, String> mimeTypes = MimeTypes.getMimeTypeMap();
            if (!TextUtils.isEmpty(end) && mimeTypes.keySet().contains(end)) {
                type = mimeTypes.get(end);
            }
        }
        return type;
    }

    /**
     * 使用外部应用打开文件
     */
    public static void openFile(Context context, File f, Bundle extras) {
        //获取uri
        String authority = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(context, authority, f);
            //授予可持久的uri访问权限
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(f);
        }
        // Lets a non-Activity context start the viewer, which otherwise requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, getMimeType(f));
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * 是否安装WPS
     */
    public static boolean isWpsInstalled(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage("cn.wps.moffice_eng") != null;
    }

    /**
     * 将当前APP程序带到前台
     */
    public static void bringAppToFront(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // 获取相关信息
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(100);
        Iterator<ActivityManager.RunningTaskInfo> iterator = runningTasks.iterator();
        // Checks at most 100 tasks and stops at the first whose top activity is in this package;
        // with no match nothing starts.
        while (iterator.hasNext()) {
            ActivityManager.RunningTaskInfo taskInfo = iterator.next();
            String pkgName = taskInfo.topActivity.getPackageName();
            //判断当前TaskInfo包名是否和本应用包名一样,如果一样，就将该Task带到前台
            if (pkgName.equals(context.getPackageName())) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(context.getPackageName(),
                        taskInfo.topActivity.getClassName()));
                context.startActivity(intent);
                break;
            }
        }
    }
}
