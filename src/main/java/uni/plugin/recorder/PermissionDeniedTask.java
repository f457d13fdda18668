/*
 * Runs when the app lacks notification permission. It logs a warning and writes code 3 and a
 * message into arrays shared with the wrapped OpenNotificationTask. It then runs that task on the
 * same thread, so the session still opens and returns those values.
 */
package uni.plugin.recorder;

/**
 * 未获得通知权限，忽略通知权限后继续开始录音
 */
public final class PermissionDeniedTask implements Runnable {

	public final String[] notifyPermissionMsg;
	public final int[] notifyPermissionCode;
	public final OpenNotificationTask task;

	public PermissionDeniedTask(String[] notifyPermissionMsg, int[] notifyPermissionCode, OpenNotificationTask task) {
		this.notifyPermissionMsg = notifyPermissionMsg;
		this.notifyPermissionCode = notifyPermissionCode;
		this.task = task;
	}

	@Override
	public final void run() {
		LogUtil.logError("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1", "\u672a\u83b7\u5f97App\u7684\u901a\u77e5\u6743\u9650(\u5df2\u5ffd\u7565)\uff0c\u6ce8\u610f\u9879\u76ee\u914d\u7f6e\u4e2d\u9700\u52a0\u4e0a[android.permission.POST_NOTIFICATIONS]\u6743\u9650");
		this.notifyPermissionMsg[0] = "\u672a\u83b7\u5f97App\u7684\u901a\u77e5\u6743\u9650";
		this.notifyPermissionCode[0] = 3;
		this.task.run();
	}

}
