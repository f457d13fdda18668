/*
 * Sends log entries to the JavaScript callback held in RecorderNativePlugin.jsCallOrNull, as JSON
 * objects with action "onLog".
 */
package uni.plugin.recorder;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

public final class PluginLogger implements Marker {
	public static void log(boolean isError, String tag, String message) {
		// With no callback registered nothing is sent and logN is not counted.
		if (RecorderNativePlugin.jsCallOrNull == null) {
			return;
		}
		RecorderNativePlugin.logN++;
		// On the first counted entry, a plugin info record goes out before the caller's message.
		// The nested log call raises logN to 2, so it does not repeat.
		if (RecorderNativePlugin.logN == 1) {
			JSONObject infoJson = new JSONObject();
			infoJson.put("info", "RecorderNativePlugin/LM:2026-05-19");
			infoJson.put("distInfo", "standard");
			infoJson.put("bundleId", RecorderNativePlugin.PackageName);
			infoJson.put("bundleIds", new String[]{"allow all"});
			String infoJsonStr = infoJson.toJSONString();
			Log.i("PluginInfo", infoJsonStr);
			log(false, "PluginInfo", infoJsonStr);
		}
		JSONObject logJson = new JSONObject();
		logJson.put("action", "onLog");
		logJson.put("info", "RecorderNativePlugin/LM:2026-05-19");
		logJson.put("isError", isError);
		logJson.put("tag", tag);
		logJson.put("message", message);
		// invokeAndKeepAlive keeps the callback usable for later entries. Any failure while
		// delivering is ignored, so logging never throws to the caller.
		try {
			RecorderNativePlugin.jsCallOrNull.invokeAndKeepAlive(logJson);
		} catch (Exception ignored) {
		}
	}
}
