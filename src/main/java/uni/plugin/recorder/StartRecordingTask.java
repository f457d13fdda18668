package uni.plugin.recorder;

public final class StartRecordingTask implements RequestAction {
	public final JsRequest call;
	public final long startStopCount;

	public StartRecordingTask(JsRequest request, long startStopCount) {
		this.call = request;
		this.startStopCount = startStopCount;
	}

	@Override
	public final void execute() {
		// Any existing recording is stopped before a new start; startStopCount later detects
		// stops that happen during the permission wait.
		AudioRecorder.stopCurrent();
		JsRequest call = this.call;
		PermissionHandler handler = call.owner.permissionHandler;
		StartRecordingPermissionCallback callback = new StartRecordingPermissionCallback(this);
		String[] permissions = {"android.permission.RECORD_AUDIO"};

		SuccessRunnable success = new SuccessRunnable(callback);
		FailureRunnable failure = new FailureRunnable(callback);
		// Assumes the owner's handler is the Android implementation.
		AndroidPermissionHandler ahandler = (AndroidPermissionHandler) handler;
		ahandler.requestPermissions(permissions, success, failure);
	}
}
