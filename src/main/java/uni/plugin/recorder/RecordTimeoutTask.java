/*
 * Timer task that fires a RecordingTimeoutRunnable once, unless it has been cancelled.
 */
package uni.plugin.recorder;

import java.util.Timer;
import java.util.TimerTask;

public final class RecordTimeoutTask extends TimerTask implements Runnable {
	public RecordingTimeoutRunnable callback;
	public boolean cancelled;
	public Timer timer;
	public int timerId;

	public RecordTimeoutTask(RecordingTimeoutRunnable recordingTimeoutRunnable) {
		super();
		callback = recordingTimeoutRunnable;
	}

	@Override
	public final void run() {
		if (!cancelled) {
			// The callback is copied first because cancelTimer sets this.callback to null before
			// it is run.
			RecordingTimeoutRunnable callback = this.callback;
			TimerRegistry.cancelTimer(timerId);
			callback.run();
		}
	}

}
