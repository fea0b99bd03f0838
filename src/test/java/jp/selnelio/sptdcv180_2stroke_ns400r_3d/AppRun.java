/*
 * Each test first prepares EcuStandIn through AppHost, then launches MainActivity and keeps the
 * Globals application; after the test EcuStandIn is stopped. The helpers drive screens as a user
 * would, with clicks, keypad keys, taps, dialog answers and list picks, and then idle the main
 * looper. Work on the main thread, including messages the worker thread posts, runs only when the
 * looper is idled. started and returnTo work as a pair: started brings up the activity that a
 * click launched for a result, and returnTo hands that activity's result back to the one that
 * launched it.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Runs the app as AppHost starts it, with the ECU stand-in paired, and drives its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    protected EcuStandIn ecu;
    protected MainActivity main;
    protected Globals global;

    @Before
    public void startApp() throws Exception {
        ecu = AppHost.prepare();
        main = (MainActivity) AppHost.launch();
        // This is the Globals instance the app uses, so tests can set and read its shared fields
        // directly.
        global = (Globals) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopEcu() {
        ecu.stop();
    }

    /** Idles the main looper until done holds, as the worker thread's messages arrive. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There are at most 500 rounds of a 10 ms sleep, so a condition gets about five seconds.
        // Each round idles the looper, so messages posted in the meantime run before the next
        // check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // If the time runs out and done still does not hold, the test fails here instead of going
        // on.
        assertTrue(done.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The activity that the last click started for a result, brought up. */
    protected static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // This takes the next start-for-result that the last click recorded. Robolectric does not
        // launch that activity, so the helper builds it from the recorded intent and sets it up.
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next.intent).setup();
        idle();
        // Window focus is given after setup. The controller is returned so a test can still pause
        // or recreate the activity.
        return controller.windowFocusChanged(true);
    }

    /** Presses the keypad's keys: digits, '.', '<' for BS and '=' for Enter. */
    protected static void type(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            // '.', '<' and '=' have their own keys. Any other character is taken as a digit and
            // indexes the ten key ids by key - '0'; for example '7' gives index 7, which is key7.
            // A character that is not a digit falls outside the array and throws.
            int id = key == '.' ? R.id.key_dot : key == '<' ? R.id.key_bs : key == '=' ? R.id.key_enter
                    : new int[]{R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5,
                            R.id.key6, R.id.key7, R.id.key8, R.id.key9}[key - '0'];
            click(activity, id);
        }
    }

    /** A finger's tap at (x, y) of the view. */
    protected static void tap(View view, float x, float y) {
        // A down and an up at the same point, both at time 0, make a tap at (x, y) in the view's
        // own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Answers a CheckDialog with OK and returns the message it asked. */
    protected static String confirm(AppCompatActivity activity, String tag) {
        idle();
        // The dialog is found by the fragment tag the screen showed it under, so the tag must
        // match the one the activity uses.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The positive button runs the dialog's OK handler. The idle after it lets the work that
        // handler posts finish before the test checks anything.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    /** Hands a finished child's result back to the activity that started it. */
    protected static void returnTo(Activity from, Activity child) {
        // Robolectric does not deliver results by itself. The child's starting intent, its result
        // code and its result intent are passed to the parent's onActivityResult.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    protected static void pickItem(Activity list, int position) {
        ListView view = list.findViewById(R.id.list_file);
        // The list's item click listener gets this position, with the same number as the id and a
        // null view.
        view.performItemClick(null, position, position);
        idle();
    }

    /** Connect, pick the ECU in the list of paired devices, and wait for the three maps. */
    protected void connect() throws InterruptedException {
        click(main, R.id.button00);
        // An empty DeviceAddress means no device has been picked yet, so the click opens the
        // device list. Once an address is known, a later connect skips the list.
        if (global.DeviceAddress.equals("")) {
            Activity list = started(main, BluetoothListActivity.class).get();
            ListView devices = list.findViewById(R.id.list_file);
            // Row 0 is built through the adapter to check that it shows EcuStandIn's NAME and
            // ADDRESS before it is picked.
            View row = devices.getAdapter().getView(0, null, devices);
            assertEquals(EcuStandIn.NAME, ((TextView) row.findViewById(R.id.text00)).getText().toString());
            assertEquals(EcuStandIn.ADDRESS, ((TextView) row.findViewById(R.id.text01)).getText().toString());
            pickItem(list, 0);
            returnTo(main, list);
        }
        // The connection counts as done only once Globals.SettingDataReceive is set. The wait
        // idles the looper so the replies from the worker thread get handled.
        waitFor(() -> global.SettingDataReceive);
    }

    protected static File storage(String path) {
        // Paths are relative to the external storage root, where the app's SP_TDC and SP_TDCLOG
        // folders are read and written.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    protected static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
