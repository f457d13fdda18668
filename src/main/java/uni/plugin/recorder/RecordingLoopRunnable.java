/*
 * Runs the audio read loop for one recording session, identified by generation, on the current
 * thread.
 */
package uni.plugin.recorder;

public final class RecordingLoopRunnable implements Runnable {
	public final AudioRecorder recorder;
	public final int sessionId;

	public RecordingLoopRunnable(AudioRecorder recorder, int sessionId) {
		this.recorder = recorder;
		this.sessionId = sessionId;
	}

	@Override
	public final void run() {
		// A stale task, one whose session ended or was replaced, exits without touching the
		// recorder.
		if (!recorder.recording || sessionId != recorder.generation) {
			return;
		}
		Thread previous = recorder.recordThread;
		if (previous != null) {
			previous.interrupt();
		}
		// Any earlier reader thread is interrupted so that only one thread reads at a time.
		recorder.recordThread = Thread.currentThread();
		try {
			AudioRecorder.readAudioLoop(recorder);
		} catch (Exception error) {
			// A failure after a newer session has started comes from the old session stopping, so
			// it is not logged.
			if (sessionId != recorder.generation) {
				return;
			}
			LogUtil.logError("录音实时处理", "录音中途出现异常:" + error.toString());
		}
		// The thread is cleared only for the same session, so a newer session's thread stays
		// recorded.
		if (sessionId == recorder.generation) {
			recorder.recordThread = null;
		}
	}
}
