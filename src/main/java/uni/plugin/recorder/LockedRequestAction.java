/*
 * Runs AudioRecorder.setSpeakerOff for a request while holding AudioRecorder.LOCK, so it cannot
 * overlap other code that takes that lock.
 */
package uni.plugin.recorder;

// 加锁执行自定义操作
public final class LockedRequestAction implements RequestAction {

	public final JsRequest request;

	public LockedRequestAction(JsRequest request) {
		this.request = request;
	}

	@Override
	public final void execute() {
		synchronized (AudioRecorder.LOCK) {
			AudioRecorder.setSpeakerOff(this.request);
		}
	}
}
