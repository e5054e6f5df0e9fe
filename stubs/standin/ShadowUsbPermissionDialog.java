// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The system's USB permission dialog on Robolectric's UsbManager: a request is answered as the
 * user answers (answer(true) grants, answer(false) refuses, no answer leaves the dialog open), with
 * the result broadcast through the requester's PendingIntent.
 */
@Implements(UsbManager.class)
public class ShadowUsbPermissionDialog extends ShadowUsbManager {
    private volatile Boolean answer;

    public static void answer(Context context, Boolean grant) {
        ShadowUsbPermissionDialog dialog = Shadow.extract(context.getSystemService(UsbManager.class));
        dialog.answer = grant;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) throws PendingIntent.CanceledException {
        Boolean grant = answer;
        if (grant == null)
            return;
        if (grant)
            grantPermission(device);
        intent.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant.booleanValue()));
    }
}
