// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.service.DongleResearchService;

/**
 * Starts the app in its host, Robolectric: plays the system's and the user's part (the research
 * service bound when asked, a stand-in USB dongle plugged in with -Ddongle=usb1, usb2 or usb3, a
 * stand-in BLE dongle in range with -Ddongle=ble, the permissions the app asks for granted),
 * launches MainActivityEcgStick, lets the looper settle and writes a picture of the screen to
 * target/screen.png. Not part of the test run: README names its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String dongle = System.getProperty("dongle", "");
        if (dongle.startsWith("usb")) {
            int protocol = Integer.parseInt(dongle.substring(3));
            UsbDongleStandIn.plugIn(context, protocol, new StandInDongle(protocol == 1 ? 1 : 2, 2), true);
        } else if (dongle.equals("ble")) {
            BleDongleStandIn.found(context, BleDongleStandIn.device("BLE_Dongle", new StandInDongle(2, 2)));
        }
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, DongleResearchService.class),
                Robolectric.buildService(DongleResearchService.class).create().get().onBind(new Intent()));

        MainActivityEcgStick activity = Robolectric.setupActivity(MainActivityEcgStick.class);
        // the user grants the permissions the app asks for
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(context).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file.getAbsolutePath());
    }
}
