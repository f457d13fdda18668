/*
 * Adapts a result callback to a JavaScript request: an error rejects it with the error's message,
 * otherwise it resolves with an empty object and ignores the result value.
 */
package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public final class ErrorOnlyCallback implements ResultCallback {
  public final JsRequest call;
  public ErrorOnlyCallback(JsRequest call) { this.call = call; }

  @Override
  public final void onResult(Serializable result, Exception err) {
    if(err != null) {
      call.reject("", err.getMessage());
    }
    else {
      call.resolve(new JSONObject());
    }
  }
}
