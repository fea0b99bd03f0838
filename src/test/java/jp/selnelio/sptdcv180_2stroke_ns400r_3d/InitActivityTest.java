/*
 * These tests drive the setting screen opened from the main screen. Values are entered with the
 * keypad, either into the focused field or into a tapped sheet cell. They reach
 * Globals.mSettingData only when the activity pauses, and EditInit records that something changed.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class InitActivityTest extends AppRun {

    @Test
    public void keypadEntriesAreKeptOnPause() {
        click(main, R.id.button04);
        ActivityController<InitActivity> init = started(main, InitActivity.class);
        Activity screen = init.get();
        assertEquals("50", text(screen, R.id.edit01));
        EditText revLimit = screen.findViewById(R.id.edit02);
        // The keypad types into whichever field has focus, here the RevLimit field.
        revLimit.requestFocus();
        type(screen, "9500=");
        assertEquals("9500", revLimit.getText().toString());
        // Sheets: titles 40 wide, cells 24 high and 9 per digit plus one
        tap(screen.findViewById(R.id.spread_rpm), 40 + 27, 36);
        type(screen, "1200=");
        // 40 + 90 + 20 = 150 lands in load cell 2.
        tap(screen.findViewById(R.id.spread_load), 40 + 45 * 2 + 20, 36);
        type(screen, "7=");
        tap(screen.findViewById(R.id.spread_load), 40 + 20, 36);
        type(screen, "9=");   // the first load point is fixed
        assertTrue(global.EditInit);
        // Pausing writes the entries back, including PickupBase, which keeps 500.
        init.pause();
        assertEquals(9500, global.mSettingData.RevLimit);
        assertEquals(500, global.mSettingData.PickupBase);
        assertEquals(1200, global.mSettingData.RpmRange[0]);
        assertEquals(7, global.mSettingData.LoadFactor[2]);
        assertEquals(-30, global.mSettingData.LoadFactor[0]);
    }

    @Test
    public void enterWithNoNumberKeepsTheValue() {
        click(main, R.id.button04);
        ActivityController<InitActivity> init = started(main, InitActivity.class);
        Activity screen = init.get();
        screen.findViewById(R.id.edit02).requestFocus();
        type(screen, "=");
        tap(screen.findViewById(R.id.spread_rpm), 40 + 27, 36);
        // Eleven digits do not fit in an int, so this entry is dropped and RpmRange[0] keeps its
        // value.
        type(screen, "12345678901=");
        tap(screen.findViewById(R.id.spread_load), 40 + 45 * 2 + 20, 36);
        // A backspace and then Enter leave no number, so load cell 2 keeps its value.
        type(screen, "<=");
        SettingData before = new SettingData();
        // The copy is taken before pause writes anything back, so it holds the values that pause
        // must leave unchanged.
        before.Copy(global.mSettingData);
        init.pause();
        assertEquals(before.RevLimit, global.mSettingData.RevLimit);
        assertEquals(before.RpmRange[0], global.mSettingData.RpmRange[0]);
        assertEquals(before.LoadFactor[2], global.mSettingData.LoadFactor[2]);
    }
}
