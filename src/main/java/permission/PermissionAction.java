package permission;

/**
 * A runtime permission request, single or a batch, that PermissionDispatcher starts.
 */
public interface PermissionAction {
}
