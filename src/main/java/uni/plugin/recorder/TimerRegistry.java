/*
 * Keeps timeout tasks keyed by the decimal string of their id, and cancels them.
 */
package uni.plugin.recorder;

import java.util.HashMap;
import java.util.Timer;

public abstract class TimerRegistry {
	public final static HashMap<String, RecordTimeoutTask> timers = new HashMap<>();
	public static int lastTimerId = 100;

	public static void cancelTimer(int timerId) {
		synchronized (timers) {
			// Cancelling also sets the callback to null and marks the task, so a task that is
			// already queued does nothing. An unknown id is simply removed.
			RecordTimeoutTask task = timers.get(timerId + "");
			if (task != null) {
				task.callback = null;
				task.cancelled = true;
				Timer timer = task.timer;
				if (timer != null) {
					timer.cancel();
					task.timer = null;
				}
			}
			timers.remove(timerId + "");
		}
	}
}
