/*
 * Turns a failure from a notification-opening step into an error for openCallback, after prefixing
 * and logging the message. It ignores result and reads error unconditionally, so callers must pass
 * a non-null exception.
 */
package uni.plugin.recorder;

import java.io.Serializable;

/**
 * 处理结果回调函数（仅处理异常情况）
 */
public final class OpenErrorCallback implements ResultCallback {

	public final NotifyPermissionCallback openCallback;

	public OpenErrorCallback(NotifyPermissionCallback openCallback) {
		this.openCallback = openCallback;
	}

	@Override
	public final void onResult(Serializable result, Exception error) {
		final String message = "\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1\u51fa\u73b0\u5f02\u5e38\uff1a" + error.getMessage();
		LogUtil.logError("\u6253\u5f00\u5f55\u97f3\u901a\u77e5\u670d\u52a1", message);
		this.openCallback.onResult(null, new Exception(message));
	}

}
