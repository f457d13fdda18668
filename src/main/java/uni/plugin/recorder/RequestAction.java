/*
 * One unit of work that JsRequest.runAsync runs on its own thread.
 */
package uni.plugin.recorder;

// 自定义操作
public interface RequestAction {
	void execute();
}
