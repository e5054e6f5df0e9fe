/*
 * Starts permission batches under fresh request codes, keeps non-empty ones pending, and routes
 * each result to pending batches with the matching code, then drops them. Other PermissionAction
 * types are ignored.
 */
package permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PermissionDispatcher {
    public static boolean startRequest(Activity activity, PermissionAction permissionAction, int flags) {
        if (permissionAction instanceof PermissionBatch) {
            // Pre-increment makes the first code 1001, never the 0 that prepareRequest skips.
            PermissionBatch pb = ((PermissionBatch) permissionAction).prepareRequest(activity, ++requestCounter, flags);
            // prepareRequest returns this batch, so true means only an empty batch.
            if (pb.size() == 0)
                return true;
            pending.add(pb);
        }
        return false;
    }
    public static void onPermissionResult(Activity activity, int requestCode, String[] permissions, int[] responses) {
        for(int i = 0; i < pending.size(); i++)
            if (pending.get(i).getRequestCode() == requestCode) {
                pending.get(i).handleResults(activity, requestCode, permissions, responses);
                // Decrementing i rechecks the element shifted into this slot.
                pending.remove(i--);
            }
    }
    private static int requestCounter = 1000;
    private static final List<PermissionBatch> pending = new ArrayList<>();
}
