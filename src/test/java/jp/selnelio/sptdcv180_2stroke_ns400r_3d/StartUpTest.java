/*
 * Covers start-up of MainActivity under differing host conditions: everything prepared, Bluetooth
 * off, permissions still to be granted, and no Bluetooth at all. Where the app cannot go on, each
 * test expects the activity to finish; permission dialogs are answered by hand through the intent
 * extras the platform uses.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Start-up, with the host's part done in full or in part. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * Extra key under which the platform's permission request intent carries the names asked for.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Enables the default adapter through its shadow, leaving permissions and pairing to each
        // test.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @Test
    public void launcherBringsUpTheMainScreenOffline() throws Exception {
        // Full host preparation but no connection made, so the screen comes up offline: button00
        // and button06 stay enabled while button01 and button10 are disabled.
        AppHost.prepare();
        Activity main = AppHost.launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(main.getApplication() instanceof Globals);
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.button00).isEnabled());
        assertTrue(main.findViewById(R.id.button06).isEnabled());
        assertFalse(main.findViewById(R.id.button01).isEnabled());
        assertFalse(main.findViewById(R.id.button10).isEnabled());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndARefusalCloses() {
        // Permissions are granted but Bluetooth is left off, so setup must ask to enable it;
        // cancelling that request finishes the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    /** Answers the permission dialog that the activity opened last, as the system does. */
    private static void answer(Activity activity, String permission, int result) {
        // The dialog must ask for exactly the one expected permission; the reply carries names and
        // results in matching arrays.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{permission}, ask.getStringArrayExtra(PERMISSION_NAMES));
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void permissionsAreAskedInTurnAndARefusalCloses() {
        // Bluetooth is on but no permissions are granted, so the app asks for storage first.
        bluetoothOn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Location, asked while the storage dialog is open, is asked again on the next resume
        answer(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        assertFalse(main.isFinishing());
        controller.pause().resume();
        // A refused location permission finishes the activity.
        answer(main, Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noBluetoothCloses() {
        // With no adapter the activity finishes during create, before any start or resume.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
    }
}
