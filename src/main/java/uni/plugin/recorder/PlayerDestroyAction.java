/*
 * Removes and destroys players from the shared players map, either all of them or the one named by
 * player, holding the map's lock throughout. The request resolves rather than rejects even when
 * the named player does not exist, and reports how many players remain as notDestroyCount.
 */
package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public final class PlayerDestroyAction implements RequestAction {
  public final JsRequest call;
  public PlayerDestroyAction(JsRequest call) { this.call = call; }

  @Override
  public final void execute() {
    synchronized (PcmPlayer.players) {
      boolean destroyAll =  call.args.getBooleanValue("all");
      String playerId = call.args.getString("player");
      PcmPlayer player = null;
      String info = "";

      if(destroyAll) {
        // The count is taken before the loop, so it gives how many players are destroyed.
        info = "播放器全部已销毁(" + PcmPlayer.players.size() + "个)";
        for (Map.Entry<String, PcmPlayer> entry : PcmPlayer.players.entrySet()) {
          entry.getValue().destroy();
        }
        PcmPlayer.players.clear();
      }
      else {
        if(playerId != null) {
          player = PcmPlayer.players.get(playerId);
        }
        if(player != null) {
          PcmPlayer.players.remove(playerId);
          player.destroy();
          info = "播放器" + playerId + "已销毁";
        }
        else {
          // An absent or unknown id is only logged, and the request still resolves.
          info = "播放器" + playerId + "不存在";
        }
      }

      LogUtil.logInfo("pcmPlayer_destroy", info + "，剩" + PcmPlayer.players.size() + "个播放器");
      JSONObject data = new JSONObject();
      data.put("notDestroyCount", PcmPlayer.players.size());
      call.resolve(data);
    }
  }
}
