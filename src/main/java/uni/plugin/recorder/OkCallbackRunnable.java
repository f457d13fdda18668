/*
 * Sets AudioRecorder.storageGranted to 1 before reporting "ok" with no error, so the callback
 * already sees the updated flag.
 */
package uni.plugin.recorder;

public final class OkCallbackRunnable implements Runnable {
  public final ResultCodeCallback callback;
  public OkCallbackRunnable(ResultCodeCallback callback) { this.callback = callback; }

  @Override
  public final void run() {
    AudioRecorder.storageGranted = 1;
    callback.onResult("ok", null);
  }
}
