/*
 * Wraps one call from the JavaScript side. The constructor reads args and action with empty
 * defaults and prebuilds the response object. resolve, reject and sendResponse then deliver that
 * response through the callback at most once and log any later attempt.
 */
package uni.plugin.recorder;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.Serializable;

public final class JsRequest {

	public final RecorderContext owner;
	public final JSONObject args;
	public final JSONObject response;
	public final String action;
	/**
	 * Set to null after the first invoke, so the JS callback fires only once.
	 */
	public UniJSCallback callback;
	public boolean invoked = false;

	public JsRequest(RecorderContext owner, JSONObject request, UniJSCallback callback) {
		this.owner = owner;
		JSONObject args = request.getJSONObject("args");
		this.args = args == null ? new JSONObject() : args;
		String action = request.getString("action");
		this.action = action == null ? "" : action;
		this.callback = callback;

		// 创建响应对象
		this.response = new JSONObject();
		this.response.put("status", "");
		this.response.put("message", "");
		this.response.put("action", this.action);
	}

	// 执行自定义操作
	public final void runAsync(RequestAction action) {
		// The action runs on a new thread, and RequestTask turns its exceptions into an error
		// response on this request.
		new Thread(new RequestTask(this, action)).start();
	}

	// 调用回调函数返回结果
	public final void resolve(Serializable value) {
		this.response.put("status", "success");
		this.response.put("value", value);
		this.sendResponse(false);
	}

	// 调用回调函数返回异常
	public final void reject(String category, String message) {
		// The category is concatenated directly before the message; status keeps the empty string
		// set in the constructor.
		this.response.put("message", category + message);
		this.sendResponse(false);
	}

	// 调用回调函数返回响应
	public final void sendResponse(boolean error) {
		// 响应回调函数
		if (this.callback != null) {
			this.callback.invoke(this.response);
			this.callback = null;
		}
		// 警告重复调用回调函数
		if (this.invoked) {
			// A repeated call still reaches this point, but the callback was already cleared, so
			// only the log entry results.
			LogUtil.logError("request", this.action + "\u91cd\u590d\u56de\u8c03 " + error);
		}
		this.invoked = true;
	}
}
