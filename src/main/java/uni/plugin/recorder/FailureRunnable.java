/*
 * Reports failure to a ResultCallback by passing a null result, which callers read as "not
 * granted".
 */
package uni.plugin.recorder;

public final class FailureRunnable implements Runnable {
	public final ResultCallback callback;

	public FailureRunnable(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void run() {
		callback.onResult(null, null);
	}
}
