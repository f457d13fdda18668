/*
 * Stops the recording when the keep-alive timer fires.
 */
package uni.plugin.recorder;

public final class RecordingTimeoutRunnable implements Runnable {
	public final AudioRecorder recorder;

	public RecordingTimeoutRunnable(AudioRecorder recorder) {
		this.recorder = recorder;
	}

	@Override
	public final void run() {
		try {
			LogUtil.logError("录音实时处理", "录音超时自动停止：超过30秒未调用alive");
			// Releasing under AudioRecorder.LOCK keeps it from overlapping with start and stop
			// actions, and errors are ignored.
			synchronized (AudioRecorder.LOCK) {
				recorder.releaseRecorder();
			}
		} catch (Exception ignored) {
		}
	}
}
