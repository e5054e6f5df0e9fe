/*
 * Checks PermissionDispatcher.startRequest on a PermissionBatch. It returns true when nothing
 * needs asking, reports already-granted entries at once through onResult, asks the activity for
 * the rest and returns false, then routes the activity's onRequestPermissionsResult to the pending
 * batch only when the request code matches, clearing the batch after its first answer.
 */
package permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
    /**
     * Every onResult call, as "permission granted", in call order.
     */
    private final List<String> results = new ArrayList<>();

    private PermissionActionBase entry(String permission) {
        return new PermissionActionBase() {
            @Override
            public String getPermission() {
                return permission;
            }

            @Override
            public void onResult(Activity activity, boolean granted) {
                results.add(permission + " " + granted);
            }
        };
    }

    @Test
    public void requestsABatchAndRoutesItsResults() {
        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);
        assertTrue("an empty batch is granted at once", PermissionDispatcher.startRequest(activity, new PermissionBatch(), 0));

        // Granted beforehand, so only BLUETOOTH_CONNECT is left to request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        PermissionBatch batch = new PermissionBatch();
        batch.add(entry(Manifest.permission.BLUETOOTH_CONNECT));
        // Inserted at index 0, so the scan entry comes first in the batch.
        batch.add(0, entry(Manifest.permission.BLUETOOTH_SCAN));
        assertFalse(PermissionDispatcher.startRequest(activity, batch, 0));
        // The granted entry was reported synchronously, before any system answer.
        assertEquals("[android.permission.BLUETOOTH_SCAN true]", results.toString());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);
        // An answer with another request code is ignored.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, results.size());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("android.permission.BLUETOOTH_CONNECT false", results.get(1));
        // A second answer with the right code reaches no entry, because the batch was cleared by
        // the first.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("the batch is no longer pending", 2, results.size());
    }
}
