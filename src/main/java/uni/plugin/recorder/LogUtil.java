/*
 * Sends each message to the Android log at info or error level and also to PluginLogger, with the
 * error flag matching the level.
 */
package uni.plugin.recorder;

import android.util.Log;

/**
 * 日志
 */
public abstract class LogUtil {

  public static void logInfo(String module, String content) {
    Log.i(module, content);
    PluginLogger.log(false, module, content);
  }

  public static void logError(String module, String content) {
    Log.e(module, content);
    PluginLogger.log(true, module, content);
  }

}
