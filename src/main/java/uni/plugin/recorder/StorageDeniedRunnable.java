/*
 * Fails the callback with no result and an error saying the user refused storage read permission.
 */
package uni.plugin.recorder;

public final class StorageDeniedRunnable implements Runnable {
  public final ResultCodeCallback callback;
  public StorageDeniedRunnable(ResultCodeCallback callback) { this.callback = callback; }

  @Override
  public final void run() { callback.onResult(null, new Exception("用户拒绝了手机存储读取权限")); }
}
