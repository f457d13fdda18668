/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package uni.plugin.recorder;

public interface Marker {
}
