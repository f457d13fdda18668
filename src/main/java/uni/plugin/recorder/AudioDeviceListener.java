/*
 * Turns each device added or removed callback into a new debounce thread. The thread is tagged
 * with the pre-incremented AudioRecorder.deviceEventCount, so only the newest event of a burst
 * acts.
 */
package uni.plugin.recorder;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * 音频设备变更监听器
 */
public final class AudioDeviceListener extends AudioDeviceCallback {

	@Override
	public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
		final long token = ++AudioRecorder.deviceEventCount;
		new Thread(new AudioDeviceEventTask(token, true)).start();
	}

	@Override
	public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
		final long token = ++AudioRecorder.deviceEventCount;
		new Thread(new AudioDeviceEventTask(token, false)).start();
	}

}
