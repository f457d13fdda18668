/*
 * Final step of opening a recording session, run under AudioRecorder.NOTIFY_LOCK. If the token is
 * still current, it builds the notification through AudioRecorder.buildNotification. On success it
 * hands openCallback the permission code and message pair. A stale session or a returned error
 * text reaches openCallback directly, while thrown exceptions go through errorCallback.
 */
package uni.plugin.recorder;

/**
 * 打开录音通知界面并开始录音会话
 */
public final class OpenNotificationTask implements Runnable {

	/**
	 * Session number captured at creation; comparing it with AudioRecorder.sessionCounter makes an
	 * open that a newer session overtook report an interruption instead of starting.
	 */
	public final long token;
	public final String title;
	public final String content;
	public final NotifyPermissionCallback openCallback;
	public final OpenErrorCallback errorCallback;
	public final int smallIcon;
	public final RecorderContext config;
	/**
	 * The code and message are arrays so earlier steps, such as PermissionDeniedTask, can change
	 * element 0 before this runs.
	 */
	public final int[] notifyPermissionCode;
	public final String[] notifyPermissionMsg;

	public OpenNotificationTask(long token, NotifyPermissionCallback openCallback, int smallIcon, RecorderContext config, String title, String content, int[] notifyPermissionCode, String[] notifyPermissionMsg, OpenErrorCallback errorCallback) {
		this.token = token;
		this.openCallback = openCallback;
		this.smallIcon = smallIcon;
		this.config = config;
		this.title = title;
		this.content = content;
		this.notifyPermissionCode = notifyPermissionCode;
		this.notifyPermissionMsg = notifyPermissionMsg;
		this.errorCallback = errorCallback;
	}

	@Override
	public final void run() {
		synchronized (AudioRecorder.NOTIFY_LOCK) {
			// 判断是否会话被中断
			if (this.token != AudioRecorder.sessionCounter) {
				final String message = "\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad";
				LogUtil.logError("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1", message);
				this.openCallback.onResult(null, new Exception(message));
				return;
			}
			// 启动录音会话
			try {
				// 打开录音通知界面并开始录音
				String message = AudioRecorder.buildNotification(this.smallIcon, this.config, this.title, this.content);
				// An empty return means success; any text is the error message and is passed on as
				// the exception text.
				if (message.length() > 0) {
					LogUtil.logError("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1", "\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u51fa\u9519\uff1a".concat(message));
					this.openCallback.onResult(null, new Exception(message));
				} else {
					final String result = "\u5df2\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u300a" + this.title + "\u300b" + this.content;
					LogUtil.logInfo("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1", result);
					// 返回结果（状态码和提示信息）
					this.openCallback.onResult(new Object[]{this.notifyPermissionCode[0], this.notifyPermissionMsg[0]}, null);
				}
			} catch (Exception ex) {
				// 发生了异常，会话失败
				this.errorCallback.onResult(null, ex);
			}
		}
	}

}
