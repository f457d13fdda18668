/*
 * Runs the granted or denied callback for a set of Android runtime permissions, asking the user
 * only when some are missing. When a request is shown, it stores a PermissionCheckRunnable on the
 * plugin, which later picks a branch from plugin.HasPermission.
 */
package uni.plugin.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public final class AndroidPermissionHandler implements PermissionHandler {
	public final RecorderNativePlugin plugin;

	public AndroidPermissionHandler(RecorderNativePlugin plugin) {
		this.plugin = plugin;
	}

	public final void requestPermissions(String[] permissions, Runnable granted, Runnable denied) {
		Context context = plugin.mUniSDKInstance.getContext();
		// Below API 23 there is no runtime permission check, so the granted callback runs straight
		// away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean allGranted = true;
			for (String permission : permissions) {
				if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
				}
			}
			if (allGranted) {
				granted.run();
			} else {
				// This is stored before the dialog opens, so the result path can find granted and
				// denied through plugin.PermissionCall.
				plugin.PermissionCall = new PermissionCheckRunnable(this, granted, denied);
				if (context instanceof Activity) {
					((Activity) context).requestPermissions(permissions, RecorderNativePlugin.ReqCode);
				} else {
					Log.e("permissionReq", "当前Context不是Activity");
					PluginLogger.log(true, "permissionReq", "当前Context不是Activity");
					// Without an Activity no dialog can be shown, so the request counts as denied.
					denied.run();
				}
			}
		} else {
			granted.run();
		}
	}
}
