/*
 * Logs that the recording notification service is closed, then completes the holder's stopCallback
 * with no result and no error.
 */
package uni.plugin.recorder;

public final class CloseNotifyRunnable implements Runnable {
  public final CloseNotificationTask holder;
  public CloseNotifyRunnable(CloseNotificationTask holder) { this.holder = holder; }

  @Override
  public final void run() {
    LogUtil.logInfo("关闭录音通知服务", "已关闭录音通知服务");
    holder.stopCallback.onResult(null, null);
  }
}
