/*
 * Turns the permission outcome into a resolved code: 1 when granted, 3 when denied.
 */
package uni.plugin.recorder;

import java.io.Serializable;

public final class RecordPermissionCallback implements ResultCallback {
	public final RecordPermissionAction requestTask;

	public RecordPermissionCallback(RecordPermissionAction requestRecordPermissionAction) {
		this.requestTask = requestRecordPermissionAction;
	}

	@Override
	public final void onResult(Serializable result, Exception error) {
		if (result != null) {
			// This hint about the background keep-alive service depends on whether CurrentRNS is
			// set.
			if (RecorderNativePlugin.CurrentRNS == null) {
				LogUtil.logInfo("功能提示", "App如需后台或锁屏录音：需要启用后台录音保活服务（iOS不需要），Android 9开始，锁屏或进入后台一段时间后App可能会被禁止访问麦克风导致录音静音、无法录音（renderjs中H5录音也受影响），请在获取录音权限之后，调用本原生插件的androidNotifyService接口来开启服务");
			} else {
				LogUtil.logInfo("功能提示", "后台录音保活服务已打开");
			}
			LogUtil.logInfo("请求录音权限", "已获得录音权限");
			requestTask.call.resolve(Integer.valueOf(1));
		} else {
			LogUtil.logError("请求录音权限", "无录音权限");
			// A denial still resolves, not rejects, so the JavaScript side checks the code.
			requestTask.call.resolve(Integer.valueOf(3));
		}
	}
}
