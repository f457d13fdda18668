package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

/**
 * recordAlive: restarts the 30 s timer after which the current recording stops by itself, and
 * resolves at once.
 */
public final class RecordAliveAction implements RequestAction {
	public final JsRequest call;

	public RecordAliveAction(JsRequest request) {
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
