/*
 * Completion callback taking either a result or an exception; every caller in these files passes
 * null for the other.
 */
package uni.plugin.recorder;

import java.io.Serializable;

// 处理结果回调函数
public interface ResultCallback {
	void onResult(Serializable result, Exception error);
}
