/*
 * Asks for RECORD_AUDIO and passes the outcome to RecordPermissionCallback through SuccessRunnable
 * or FailureRunnable.
 */
package uni.plugin.recorder;

public final class RecordPermissionAction implements RequestAction {
	public final JsRequest call;

	public RecordPermissionAction(JsRequest request) {
		call = request;
	}

	@Override
	public final void execute() {
		JsRequest call = this.call;
		PermissionHandler handler = call.owner.permissionHandler;
		RecordPermissionCallback callback = new RecordPermissionCallback(this);
		String[] permissions = {"android.permission.RECORD_AUDIO"};

		SuccessRunnable success = new SuccessRunnable(callback);
		FailureRunnable failure = new FailureRunnable(callback);
		// The cast works only while the owner's handler is an AndroidPermissionHandler.
		AndroidPermissionHandler ahandler = (AndroidPermissionHandler) handler;
		ahandler.requestPermissions(permissions, success, failure);
	}
}
