package uni.plugin.recorder;

public final class StartRecordingAction implements RequestAction {
	public final StartRecordingPermissionCallback owner;

	public StartRecordingAction(StartRecordingPermissionCallback owner) {
		this.owner = owner;
	}

	@Override
	public final void execute() {
		synchronized (AudioRecorder.LOCK) {
			// A stop since this start was requested changes startStopCount, so a stale start is
			// rejected instead of opened.
			if (owner.startTask.startStopCount != AudioRecorder.startStopCount) {
				LogUtil.logError("开始录音", "打开录音过程中被中断");
				owner.startTask.call.reject("", "打开录音过程中被中断");
			} else {
				AudioRecorder.Create(owner.startTask.call);
			}
		}
	}
}
