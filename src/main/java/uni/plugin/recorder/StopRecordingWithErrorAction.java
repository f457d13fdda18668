/*
 * Stops the current recording and resolves the request, or rejects it when nothing is recording or
 * the stop reports an error.
 */
package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

public final class StopRecordingWithErrorAction implements RequestAction {
	public final JsRequest call;

	public StopRecordingWithErrorAction(JsRequest request) {
		call = request;
	}

	@Override
	public final void execute() {
		// Holding LOCK keeps current from changing between the null check and the stop.
		synchronized (AudioRecorder.LOCK) {
			AudioRecorder recorder = AudioRecorder.current;
			if (recorder == null) {
				call.reject("", "未开始任何录音");
				return;
			}
			// A non-null return is an error message, and null means the stop succeeded.
			String err = AudioRecorder.stopRecord(recorder);
			if (err != null) {
				LogUtil.logError("结束录音", "停止录音失败：" + err);
				call.reject("", "结束录音出错：" + err);
			} else {
				call.resolve(new JSONObject());
			}
		}
	}
}
