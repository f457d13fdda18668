/*
 * Runs one operation, chosen by the name the dispatcher passes in, on a player looked up by id:
 * clearing queued input, pausing, setting the volume or resuming. An unknown id rejects the
 * request. Otherwise the request resolves with an object that holds the stored volume for
 * setVolume and is empty for the other operations.
 */
package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

public final class PlayerOpAction implements RequestAction {
  public final JsRequest call;
  public final String action;
  public PlayerOpAction(JsRequest call, String opName) {
    this.call = call; action = opName;
  }

  @Override
  public final void execute() {
    String playerId = call.args.getString("player");
    PcmPlayer player = playerId == null ? null : PcmPlayer.players.get(playerId);
    if(player == null) {
      call.reject("", "播放器" + playerId + "不存在"); return;
    }

    JSONObject info = new JSONObject();

    if("clearInput".equals(action)) {
      boolean keepDuration = call.args.getBooleanValue("keepDuration");
      player.clearBuffer(keepDuration);
    }
    else if("pause".equals(action)) {
      player.pause();
    }
    else if("setVolume".equals(action)) {
      double volume = call.args.getDoubleValue("volume");
      synchronized (player) {
        // Negative values become 0, e.g. -0.5 stores 0 while 1.5 stays 1.5, and the value reported
        // back is the stored one.
        player.volume = Math.max(0, volume);
        volume = player.volume;
      }
      info.put("volume", volume);
    }
    else if("resume".equals(action)) {
      try {
        player.play();
      } catch (Exception e) {
        // A failing play() rejects with its message and skips the success log.
        call.reject("", "继续播放失败：" + e.getMessage()); return;
      }
      LogUtil.logInfo("pcmPlayer resume OK", player.playerId + " " + AudioRecorder.describeState());
    }

    call.resolve(info);
  }
}
