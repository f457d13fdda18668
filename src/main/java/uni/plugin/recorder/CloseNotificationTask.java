/*
 * Stops the recording notification service for one session while holding
 * AudioRecorder.NOTIFY_LOCK. It refuses if AudioRecorder.sessionCounter no longer equals this
 * task's token. Refusals and thrown exceptions both reach stopCallback as errors.
 */
package uni.plugin.recorder;

/**
 * 关闭录音通知服务
 */
public final class CloseNotificationTask implements Runnable {

	public final long token;
	public final ErrorOnlyCallback stopCallback;

	public CloseNotificationTask(long token, ErrorOnlyCallback stopCallback) {
		this.token = token;
		this.stopCallback = stopCallback;
	}

	@Override
	public final void run() {
		synchronized (AudioRecorder.NOTIFY_LOCK) {
			try {
				// 如果当前会话非本会话，即不进行通知服务关闭
				if (this.token != AudioRecorder.sessionCounter) {
					final String message = "\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u8fc7\u7a0b\u4e2d\u88ab\u4e2d\u65ad";
					LogUtil.logError("\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1", message);
					this.stopCallback.onResult(null, new Exception(message));
					return;
				}
				// 停止录音通知服务
				RecorderNativePlugin.RNS_DestroyCall = new CloseNotifyRunnable(this);
				RecorderNativePlugin.RecNotifyService.StopService();
			} catch (Exception ex) {
				final String message = "\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u51fa\u73b0\u5f02\u5e38\uff1a" + ex.getMessage();
				LogUtil.logError("\u5173\u95ed\u5f55\u97f3\u901a\u77e5\u670d\u52a1", message);
				this.stopCallback.onResult(null, new Exception(message));
			}
		}
	}

}
