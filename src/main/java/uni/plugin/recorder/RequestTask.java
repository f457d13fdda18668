/*
 * Runs a RequestAction and turns any exception into an error response on its JsRequest; on success
 * the action must answer the request itself.
 */
package uni.plugin.recorder;

// 执行自定义操作
public final class RequestTask implements Runnable {

	public final JsRequest request;
	public final RequestAction action;

	public RequestTask(JsRequest request, RequestAction action) {
		this.request = request;
		this.action = action;
	}

	@Override
	public final void run() {
		try {
			this.action.execute();
		} catch (Exception ex) {
			String message = "request." + this.request.action + "\u6267\u884c\u51fa\u9519: ";
			try {
				// Failures while reporting are swallowed, since nothing else on this thread would
				// handle them.
				LogUtil.logError("request", message + ex.toString());
				this.request.response.put("message", message + ex.getMessage());
				this.request.sendResponse(true);
			} catch (Exception ex2) {
			}
		}
	}

}
