/*
 * Resolves the request with {"code": 1} for a non-null result and {"code": 3} otherwise.
 */
package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public final class ResultCodeCallback implements ResultCallback {
	public final JsRequest call;

	public ResultCodeCallback(JsRequest request) {
		call = request;
	}

	@Override
	public final void onResult(Serializable result, Exception error) {
		int code;
		if (result != null) {
			code = 1;
		} else {
			code = 3;
		}
		JSONObject data = new JSONObject();
		data.put("code", code);
		call.resolve(data);
	}
}
