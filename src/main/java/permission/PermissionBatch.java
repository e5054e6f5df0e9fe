package permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings("unused")
public class PermissionBatch extends ArrayList<PermissionAction> implements PermissionAction {
    @Override
    public boolean add(PermissionAction permissionAction) {
        Objects.requireNonNull(permissionAction);
        return addEntry(null);
    }

    @Override
    public void add(int i, PermissionAction permissionAction) {
        Objects.requireNonNull(permissionAction);
        insertItem(i, null);
    }

    public boolean addEntry(PermissionActionBase entry) {
        throw null;
    }
    public void insertItem(int index, PermissionActionBase entry) {
        throw null;
    }

    /**
     * Prepare request: store flags and request code, then ask for the permissions of the entries.
     * Throws if the batch has any entries.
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
        if (entries.size() > 0) {
            Objects.requireNonNull(entries.get(0));
            throw null;
        }
        // nothing left?
        if (entries.size() == 0 || requestCode == 0)
            return this;

        PermissionBatch executeLater = new PermissionBatch();
        PermissionBatch requested = new PermissionBatch();

        for (PermissionAction action : this) {
            Objects.requireNonNull(action);
            throw null;
        }
        if (requested.size() > 0) {
            for (PermissionAction entry : requested) {
                Objects.requireNonNull(entry);
                throw null;
            }
            // request a batch
            ActivityCompat.requestPermissions(activity, permissionNames(), requestCode);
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
            throw null;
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
            throw null;
        }
        return null;
    }

    /**
     * Handle the permission response, looking up the entry of each responded permission
     */
    public void handleResults(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Loops over grantResults, so permissions must be at least as long. Both arrays come from
        // the same callback.
        for (int i = 0; i < grantResults.length; i++)
            findEntry(permissions[i]);
    }

    private String[] permissionNames() {
        // Holds one name per entry of this batch.
        String[] names = new String[size()];
        if (size() > 0) {
            Objects.requireNonNull(get(0));
            throw null;
        }
        return names;
    }
    int requestCode;
    int flags;
}
