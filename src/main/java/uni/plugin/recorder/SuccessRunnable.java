/*
 * Reports success by passing the non-null result "ok" to the callback.
 */
package uni.plugin.recorder;

public final class SuccessRunnable implements Runnable {
	public final ResultCallback callback;

	public SuccessRunnable(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		callback.onResult("ok", null);
	}
}
