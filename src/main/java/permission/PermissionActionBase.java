package permission;

import android.app.Activity;

/**
 * Base type of the single entries that PermissionBatch stores.
 */
public abstract class PermissionActionBase implements PermissionAction  {
    /**
     * The Android permission this entry asks for.
     */
    public abstract String getPermission();

    /**
     * Told whether the permission was granted.
     */
    public abstract void onResult(Activity activity, boolean granted);
}
