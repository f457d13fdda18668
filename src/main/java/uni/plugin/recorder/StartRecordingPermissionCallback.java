/*
 * After the permission check, rejects the start when denied, or queues StartRecordingAction when
 * granted.
 */
package uni.plugin.recorder;

import java.io.Serializable;

public final class StartRecordingPermissionCallback implements ResultCallback {
	public final StartRecordingTask startTask;

	public StartRecordingPermissionCallback(StartRecordingTask startTask) {
		this.startTask = startTask;
	}

	@Override
	public final void onResult(Serializable result, Exception error) {
		if (result == null) {
			this.startTask.call.reject("", "没有录音权限");
		} else {
			// StartRecordingAction runs asynchronously and still compares startStopCount, so a
			// stop during the wait cancels this start.
			this.startTask.call.runAsync(new StartRecordingAction(this));
		}
	}
}
