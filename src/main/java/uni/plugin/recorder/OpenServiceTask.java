/*
 * Under AudioRecorder.NOTIFY_LOCK, checks that its token is still the current session. If so, it
 * asks AudioRecorder.startNotificationService to start the notification service with the same
 * callbacks and config. A stale token is reported straight to openCallback, and thrown exceptions
 * go through errorCallback.
 */
package uni.plugin.recorder;

/**
 * 打开录音通知服务，如果会话已变更，直接返回
 */
public final class OpenServiceTask implements Runnable {

	public final long token;
	public final String title;
	public final String content;
	public final NotifyPermissionCallback openCallback;
	public final OpenErrorCallback errorCallback;
	public final RecorderContext config;

	public OpenServiceTask(long token, String title, String content, NotifyPermissionCallback openCallback, OpenErrorCallback errorCallback, RecorderContext config) {
		this.token = token;
		this.openCallback = openCallback;
		this.config = config;
		this.title = title;
		this.content = content;
		this.errorCallback = errorCallback;
	}

	@Override
	public final void run() {
		synchronized (AudioRecorder.NOTIFY_LOCK) {
			try {
				// 如果当前会话非本会话，即不启动通知服务
				if (this.token != AudioRecorder.sessionCounter) {
					final String message = "\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad";
					LogUtil.logError("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1", message);
					this.openCallback.onResult(null, new Exception(message));
					return;
				}
				// 启动录音通知服务
				AudioRecorder.startNotificationService(this.token, this.title, this.content, this.openCallback, this.errorCallback, this.config);
			} catch (Exception ex) {
				// 发生了异常，会话失败
				this.errorCallback.onResult(null, ex);
			}
		}
	}

}
