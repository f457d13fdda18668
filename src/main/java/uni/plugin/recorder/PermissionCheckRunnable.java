/*
 * Defers the choice between the granted and denied callbacks until run time.
 */
package uni.plugin.recorder;

public final class PermissionCheckRunnable implements Runnable {
	public final AndroidPermissionHandler handler;
	public final Runnable granted;
	public final Runnable denied;

	public PermissionCheckRunnable(AndroidPermissionHandler handler, Runnable granted, Runnable denied) {
		this.handler = handler;
		this.granted = granted;
		this.denied = denied;
	}

	@Override
	public final void run() {
		// HasPermission is read when run is called, not when the object is built, so it reflects
		// the latest permission outcome.
		if (handler.plugin.HasPermission) {
			granted.run();
		} else {
			denied.run();
		}
	}
}
