package permission;

/**
 * Base type of the single entries that PermissionBatch stores.
 */
public abstract class PermissionActionBase implements PermissionAction  {}
