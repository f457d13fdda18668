package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

/**
 * Stop request: schedules the timeout-based stop and resolves at once, without waiting for
 * release.
 */
public final class StopRecordingAction implements RequestAction {
	public final JsRequest call;

	public StopRecordingAction(JsRequest request) {
		call = request;
	}

	@Override
	public final void execute() {
		// Unlocked fast path. The check is repeated under the lock because current may be cleared
		// in between.
		if (AudioRecorder.current != null) {
			synchronized (AudioRecorder.LOCK) {
				AudioRecorder current = AudioRecorder.current;
				if (current != null) {
					current.scheduleTimeout();
					call.resolve(new JSONObject());
					return;
				}
			}
		}
		call.reject("", "未开始录音");
	}
}
