/*
 * Marker interface with no methods, so callers cast it to AndroidPermissionHandler to request
 * permissions.
 */
package uni.plugin.recorder;

public interface PermissionHandler {
}
