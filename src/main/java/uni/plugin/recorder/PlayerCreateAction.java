/*
 * Builds a PcmPlayer from the request arguments, starts it and registers it in the shared players
 * map under its id, all while holding the map's lock, which destroy requests also take. Optional
 * speaker settings go into AudioRecorder's static overrides first. A bad sample rate or debug file
 * path rejects the request before anything is created, and a failed start destroys the new player
 * and rejects without registering it.
 */
package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class PlayerCreateAction implements RequestAction {
  public final JsRequest call;
  public PlayerCreateAction(JsRequest call) { this.call = call; }

  @Override
  public final void execute() {
    synchronized (PcmPlayer.players) {
      // 设置
      JSONObject setting = call.args.getJSONObject("setSpeakerOff");
      if(setting != null) {
        // An off value of true maps to 1, and false or absent maps to -1; headset defaults to true
        // when its key is absent or empty.
        int speaker = setting.getBooleanValue("off") ? 1 : -1;
        boolean headset = setting.getBooleanValue("headset");
        String hstVal = setting.getString("headset");
        if(hstVal == null || hstVal.length() == 0) headset = true;

        AudioRecorder.speakerOverride = speaker;
        AudioRecorder.headsetOverride = headset ? 1 : -1;
        AudioRecorder.lastAction = "pcmPlayer";
      }

      String outputDevice = call.args.getString("outputDevice");
      // An empty outputDevice falls back to android_outputDevice, and a missing value becomes the
      // empty string.
      if(outputDevice == null || outputDevice.length() == 0) {
        outputDevice = call.args.getString("android_outputDevice");
      }
      if(outputDevice == null) outputDevice = "";

      // 参数
      int sampleRate = call.args.getIntValue("sampleRate");
      // An absent value or 0 means 16000 Hz; any other value below 1000, negative ones included,
      // is rejected.
      if(sampleRate == 0) sampleRate = 16000;
      if(sampleRate < 1000) {
        call.reject("", "播放采样率" + sampleRate + "太低"); return;
      }
      boolean realtime = true;
      int maxDelay = 300;  // 最大延迟
      if(call.args.containsKey("realtime")) {
        try {
          // realtime may be an object holding maxDelay, which keeps realtime on, or a plain
          // boolean; for a boolean, getJSONObject throws and the catch reads the value as a
          // boolean instead. A maxDelay below 1 keeps the default of 300.
          JSONObject real = call.args.getJSONObject("realtime");
          int delay = real.getIntValue("maxDelay");
          if(delay >= 1) maxDelay = delay;
        } catch (Exception e) {
          realtime = call.args.getBooleanValue("realtime");
        }
      }
      int timeUpdateInterval = call.args.getIntValue("timeUpdateInterval");
      String debugWriteToFile = call.args.getString("debug_writeToFile");
      File writeToFile = null;
      if(debugWriteToFile != null && debugWriteToFile.length() > 0) {
        try {
          writeToFile = AudioRecorder.resolveFile(call, debugWriteToFile);
        } catch (Exception e) {
          call.reject("", "debug_writeToFile参数无效：" + e.getMessage()); return;
        }
      }

      // 创建
      PcmPlayer player = new PcmPlayer(sampleRate, realtime, maxDelay, timeUpdateInterval);
      player.deviceName = outputDevice;
      player.pcmFile = writeToFile;

      try {
        player.start(call.owner.context);
      } catch (Exception e) {
        // A cleanup failure is only logged, so the caller still gets the original start error.
        try { player.destroy(); }
        catch (Exception e2) {
          final StringWriter sw = new StringWriter();
          final PrintWriter pw = new PrintWriter(sw);
          e2.printStackTrace(pw);
          LogUtil.logError("pcmPlayer_create", "创建异常时销毁出错：" + sw.toString());
        }
        call.reject("创建播放器失败：", e.getMessage()); return;
      }

      // The player is added only after a successful start, so this path never registers a player
      // whose start failed.
      PcmPlayer.players.put(player.playerId, player);
      LogUtil.logInfo("pcmPlayer_create OK", player.playerId + " sampleRate:" + sampleRate + " realtime:" + realtime + (realtime ? (" maxDelay:" + maxDelay) : "")
        + " outputDevice:" + player.routedDevice + "(set:" + player.deviceName + ")" + (writeToFile == null ? "" : (" debug_writeToFile:" + writeToFile.getAbsolutePath()))
        + " " + AudioRecorder.describeState());

      JSONObject info = new JSONObject();
      info.put("player", player.playerId);
      if(writeToFile != null) {
        info.put("debug_writeToFile", writeToFile.getAbsolutePath());
      }
      info.put("writeBufferSize", player.minBufferBytes);
      call.resolve(info);
    }
  }
}
