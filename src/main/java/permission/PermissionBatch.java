package permission;

import android.app.Activity;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings("unused")
public class PermissionBatch extends ArrayList<PermissionAction> implements PermissionAction {
    @Override
    public boolean add(PermissionAction permissionAction) {
        Objects.requireNonNull(permissionAction);
        return addEntry((PermissionActionBase) permissionAction);
    }

    @Override
    public void add(int i, PermissionAction permissionAction) {
        Objects.requireNonNull(permissionAction);
        insertItem(i, (PermissionActionBase) permissionAction);
    }

    public boolean addEntry(PermissionActionBase entry) {
        return super.add(entry);
    }
    public void insertItem(int index, PermissionActionBase entry) {
        super.add(index, entry);
    }

    /**
     * Prepare request: store flags and request code, then ask for the permissions of the entries.
     * @param activity Activity executing this action from
     * @param requestCode Request code of the permission request
     * @param flags Request flags
     * @return this batch
     */
    @SuppressWarnings("UnusedReturnValue")
    public PermissionBatch prepareRequest(Activity activity, int requestCode, int flags) {
        // Stored before anything else, so getRequestCode returns the code the dispatcher matches
        // results against.
        this.flags = flags;
        this.requestCode = requestCode;
        // make copy
        ArrayList<PermissionAction> entries = new ArrayList<>(this);
        // nothing left?
        if (entries.size() == 0 || requestCode == 0)
            return this;

        PermissionBatch executeLater = new PermissionBatch();
        PermissionBatch requested = new PermissionBatch();

        // entries whose permission is held run at once, the others are requested
        for (PermissionAction action : this) {
            Objects.requireNonNull(action);
            PermissionActionBase entry = (PermissionActionBase) action;
            boolean granted = ContextCompat.checkSelfPermission(activity, entry.getPermission()) == PackageManager.PERMISSION_GRANTED;
            (granted ? executeLater : requested).addEntry(entry);
        }
        if (requested.size() > 0) {
            // request a batch
            ActivityCompat.requestPermissions(activity, requested.permissionNames(), requestCode);
        }
        if (executeLater.size() > 0)
            executeLater.dispatchRequest(activity, requestCode, flags);
        return this;
    }
    /**
     * PermissionDispatcher matches this against incoming results to route them to the right batch.
     */
    public int getRequestCode() { return requestCode; }

    public void dispatchRequest(Activity activity, int requestCode, int flags) {
        for (PermissionAction action : this) {
            Objects.requireNonNull(action);
            ((PermissionActionBase) action).onResult(activity, true);
        }
    }

    /**
     * Find Action with given permission as a key
     * @param permission Permission to search
     * @return the PermissionAction with given permission
     */
    public PermissionActionBase findEntry(String permission) {
        for (PermissionAction action : this) {
            Objects.requireNonNull(action);
            if (((PermissionActionBase) action).getPermission().equals(permission))
                return (PermissionActionBase) action;
        }
        return null;
    }

    /**
     * Handle the permission response, looking up the entry of each responded permission
     */
    public void handleResults(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Loops over grantResults, so permissions must be at least as long. Both arrays come from
        // the same callback.
        for (int i = 0; i < grantResults.length; i++) {
            PermissionActionBase entry = findEntry(permissions[i]);
            if (entry != null)
                entry.onResult(activity, grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private String[] permissionNames() {
        // Holds one name per entry of this batch.
        String[] names = new String[size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((PermissionActionBase) Objects.requireNonNull(get(i))).getPermission();
        }
        return names;
    }
    int requestCode;
    int flags;
}
