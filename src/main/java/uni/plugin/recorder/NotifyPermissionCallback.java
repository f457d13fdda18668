/*
 * Answers a JavaScript request with the notification permission outcome as a code and a message,
 * or rejects it with the error's message.
 */
package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public final class NotifyPermissionCallback implements ResultCallback {
  public final JsRequest call;
  public NotifyPermissionCallback(JsRequest call) { this.call = call; }

  @Override
  public final void onResult(Serializable result, Exception err) {
    // The cast runs before the error check, so result must be an Object[] or null; on success the
    // array needs at least two elements, the code at index 0 and the message at index 1.
    Object[] data = (Object[])result;
    if(err != null) {
      call.reject("", err.getMessage());
    }
    else {
      JSONObject info = new JSONObject();
      info.put("notifyPermissionCode", data[0]);
      info.put("notifyPermissionMsg", data[1]);
      call.resolve(info);
    }
  }
}
