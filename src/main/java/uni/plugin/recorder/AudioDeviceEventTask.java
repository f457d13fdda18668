/*
 * Debounces audio input device changes. Each task waits 600 ms on its own thread. Only the task
 * whose token still matches AudioRecorder.deviceEventCount then reapplies the recording mode under
 * AudioRecorder.LOCK and logs the outcome.
 */
package uni.plugin.recorder;

// 音频设备变更后，延迟切换录音模式
public final class AudioDeviceEventTask implements Runnable {

	/**
	 * The device event counter value at the moment this event was raised; any later event makes
	 * this task stale.
	 */
	public final long token;
	public final boolean added;

	public AudioDeviceEventTask(long token, boolean added) {
		this.token = token;
		this.added = added;
	}

	@Override
	public final void run() {
		// 等待600毫秒，合并短时间内的多次设备变更事件
		try {
			Thread.sleep(600);
		} catch (InterruptedException ex) {
		}
		// 仅处理最后一次设备变更事件
		if (this.token == AudioRecorder.deviceEventCount) {
			// Holding LOCK keeps the mode switch from interleaving with other recorder code that
			// takes the same lock.
			synchronized (AudioRecorder.LOCK) {
				try {
					final String eventLabel = this.added ? "\u5df2\u8fde\u63a5" : "\u5df2\u65ad\u5f00";
					// 0x445 is the device-change action, which restarts only when the route changed.
					AudioRecorder.applyAudioMode(0x445, null, null);
					LogUtil.logInfo("\u97f3\u9891\u8bbe\u5907\u4e8b\u4ef6", eventLabel + "\u8f93\u5165\u8bbe\u5907\uff0c\u81ea\u52a8\u5207\u6362\u5f55\u97f3\u6a21\u5f0f " + AudioRecorder.describeState());
				} catch (Exception ex) {
					// Errors are only logged, because nothing waits on this background thread for
					// a result.
					LogUtil.logError("\u97f3\u9891\u8bbe\u5907\u4e8b\u4ef6", "\u97f3\u9891\u8bbe\u5907\u53d8\u66f4\u5904\u7406\u5f02\u5e38\uff1a" + ex.toString());
				}
			}
		}
	}

}
