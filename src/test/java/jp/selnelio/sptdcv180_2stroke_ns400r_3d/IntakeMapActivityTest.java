/*
 * These tests drive the intake pressure sheet, one row of 23 cells. A log file is picked through
 * LogFileListActivity and turned into the map. The title column fills every cell at once, and the
 * keypad sets a single cell. The log is written as CSV under SP_TDCLOG in the column order its
 * header gives, and row varies only the RPM and the VC low column.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import java.io.FileWriter;
import java.util.Arrays;

public class IntakeMapActivityTest extends AppRun {

    private Activity open() {
        click(main, R.id.button08);
        return started(main, IntakeMapActivity.class).get();
    }

    private static String row(int rpm, int vcLow) {
        // The fields follow the header order: RPM, 0, 0.0, 12.0, 0, 0, the VC low value, and 0.
        return rpm + ",0,0.0,12.0,0,0," + vcLow + ",0\n";
    }

    @Test
    public void logToMapTakesEachBandsLargestVacuum() throws Exception {
        // AtmPressure is 825, so the vacuum is 825 minus the log's VC low column
        StringBuilder log = new StringBuilder("RPM,VC%,BTDC,VOLTS,VC,VCMAX,VCMIN,ATAC\n");
        // An RPM of 0 starts the log stopped, and 825 - 825 gives no vacuum.
        log.append(row(0, 825));
        for (int i = 0; i < 10; i++) log.append(row(3000, 125));   // skipped after the stop
        log.append(row(1240, 625)).append(row(1249, 675));          // band 0: 200 is the largest
        log.append(row(1250, 525));                                  // band 1: 300
        log.append(row(2000, 725));                                  // band 2: 100
        log.append(row(0, 825));
        for (int i = 0; i < 10; i++) log.append(row(5000, 125));   // skipped again
        log.append(row(5000, 775));                                  // band 8: 50
        log.append("5500,0,0.0,12.0,0,0,x,0\n").append("6000,0,0.");          // broken rows are skipped
        storage("SP_TDCLOG").mkdirs();
        try (FileWriter out = new FileWriter(storage("SP_TDCLOG/LOG202612120800.csv"))) {
            out.write(log.toString());
        }

        Activity screen = open();
        click(screen, R.id.button00);
        Activity list = started(screen, LogFileListActivity.class).get();
        pickItem(list, 0);
        returnTo(screen, list);
        // The convert button is enabled once a log has been picked.
        assertTrue(enabled(screen, R.id.button01));
        click(screen, R.id.button01);

        // Bands with no rows take the value of the band below: bands 2 to 7 get band 2's 100, and
        // bands 9 to 22 get band 8's 50.
        int[] expected = new int[23];
        Arrays.fill(expected, 50);
        expected[0] = 200;
        expected[1] = 300;
        for (int i = 2; i < 8; i++) expected[i] = 100;   // empty bands copy the band below
        assertArrayEquals(expected, global.mSettingData.IntakePressure);
        assertTrue(global.EditIntakeMap);
        SpreadSheet sheet = screen.findViewById(R.id.spread_map);
        // The sheet shows cell 1's new value, 300, as a whole number.
        assertEquals("300", sheet.GetData(1, 0));
    }

    @Test
    public void keypadBeforeAnyCellIsChosenDoesNothing() {
        Activity screen = open();
        int[] before = global.mSettingData.IntakePressure.clone();
        // With no cell chosen, '5' and a backspace leave dsp00 empty, and the later 7 is not
        // stored.
        type(screen, "5<");
        assertEquals("", text(screen, R.id.dsp00));
        type(screen, "7=");
        assertArrayEquals(before, global.mSettingData.IntakePressure);
    }

    @Test
    public void titleColumnFillsAll23Cells() {
        Activity screen = open();
        SpreadSheet sheet = screen.findViewById(R.id.spread_map);
        // x = 20 lies in the 40-wide title column and y = 36 in the data row, so the tap selects
        // all 23 cells.
        tap(sheet, 20, 36);
        type(screen, "300=");
        for (int x = 0; x < 23; x++) {
            assertEquals(300, global.mSettingData.IntakePressure[x]);
            assertEquals("300", sheet.GetData(x, 0));
        }
        assertTrue(global.EditIntakeMap);
    }

    @Test
    public void keypadSetsTheChosenCell() {
        Activity screen = open();
        SpreadSheet sheet = screen.findViewById(R.id.spread_map);
        int[] before = global.mSettingData.IntakePressure.clone();
        tap(sheet, 40 + 45 * 2 + 20, 36);
        type(screen, "250=");
        before[2] = 250;
        assertArrayEquals(before, global.mSettingData.IntakePressure);
        assertEquals("250", sheet.GetData(2, 0));
        // Eleven digits overflow an int. The display still shows them, but the map stays as it
        // was.
        type(screen, "12345678901=");   // too large for an int
        assertEquals("12345678901", text(screen, R.id.dsp00));
        assertArrayEquals(before, global.mSettingData.IntakePressure);
    }
}
