/*
 * These tests drive the ignition map sheet. Cells are chosen by taps at computed pixel positions
 * and set with the keypad. Title cells fill a row, a column or the whole table, and the live
 * running point shows as red titles. x and y turn a cell index into the centre of that cell, with
 * row 0 drawn at the bottom. marked reads pixels from the sheet's bitmap, which is why the class
 * runs with native graphics.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The sheet has 20 x 12 cells, 45 wide and 24 high, after a 40 wide title column and a title row. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IgMapActivityTest extends AppRun {
    private static final int RPM_TITLES = -1;

    private static float x(int cell) {
        // The centre of a column is 40 for the title column, plus 45 per cell, plus 22; cell 3
        // gives 40 + 135 + 22 = 197. RPM_TITLES gives 20, which falls inside the title column.
        return cell == RPM_TITLES ? 20 : 40 + 45 * cell + 22;
    }

    private static float y(int cell) {
        // Rows count up from the bottom under a 24-pixel title row. Row 11 spans 24 to 48, so its
        // centre is 36, and row 5 gives 24 * 7 + 12 = 180.
        return 24 * (12 - cell) + 12;
    }

    private Activity open() {
        click(main, R.id.button05);
        return started(main, IgMapActivity.class).get();
    }

    /** Which titles the sheet shows red: columns first, then rows. */
    private static String marked(SpreadSheet sheet) {
        StringBuilder red = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Each column title is sampled 2 pixels in from its top-left corner, and each row
            // title 2 pixels in from the left, 10 above the row's centre.
            if (((BitmapDrawable) sheet.getDrawable()).getBitmap().getPixel(40 + 45 * i + 2, 2) == Color.RED) red.append(" x").append(i);
        }
        for (int i = 0; i < 12; i++) {
            if (((BitmapDrawable) sheet.getDrawable()).getBitmap().getPixel(2, (int) y(i) - 10) == Color.RED) red.append(" y").append(i);
        }
        return red.toString().trim();
    }

    @Test
    public void keypadSetsACellSendsItAndFramesMarkTheRunningCell() throws Exception {
        connect();
        // This is the running point the marker check at the end expects: 2500 rpm and 15 % load.
        ecu.setEngine(2500, 0, 15, 0, 0, 0, 0, 0);
        Activity screen = open();
        SpreadSheet sheet = screen.findViewById(R.id.spread_map);
        tap(sheet, x(3), y(5));
        type(screen, "12.5=");
        // The typed 12.5 is stored in tenths as 125. The cell below, [3][4], keeps 100.
        assertEquals(125, global.mSettingData.IgnAngl[3][5]);
        assertEquals(100, global.mSettingData.IgnAngl[3][4]);
        assertEquals("12.5", sheet.GetData(3, 5));
        assertTrue(global.EditMap);
        waitFor(() -> ecu.received(56).size() == 1);
        // The command-56 frame is length 9, command 56, x = 3 and y = 5 as two-byte values, and
        // then the angle sent as 400 - 125 = 275, low byte first.
        assertArrayEquals(new byte[]{9, 0, 56, 3, 0, 5, 0, (byte) 275, 275 >> 8}, ecu.received(56).get(0));
        // 2500 rpm lies between 2000 and 3000, and 15 % is the load point itself
        waitFor(() -> marked(sheet).equals("x1 x2 y3 y4"));
    }

    @Test
    public void titlesFillARowAColumnOrAll() {
        Activity screen = open();
        SpreadSheet sheet = screen.findViewById(R.id.spread_map);
        int[][] angle = global.mSettingData.IgnAngl;
        // A tap in the title column at row 2 selects the whole row, so the value goes into all 20
        // cells where y = 2.
        tap(sheet, x(RPM_TITLES), y(2));
        type(screen, "8=");
        for (int i = 0; i < 20; i++) {
            assertEquals(80, angle[i][2]);
            assertEquals("8.0", sheet.GetData(i, 2));
        }
        assertEquals(100, angle[0][3]);
        // y = 12 lies in the title row, so this tap selects column 4 and fills its 12 cells. Row 2
        // outside that column keeps 80.
        tap(sheet, x(4), 12);
        type(screen, "9=");
        for (int i = 0; i < 12; i++) {
            assertEquals(90, angle[4][i]);
            assertEquals("9.0", sheet.GetData(4, i));
        }
        assertEquals(80, angle[5][2]);
        // The corner where the title column and the title row meet selects every cell.
        tap(sheet, x(RPM_TITLES), 12);
        type(screen, "7=");
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 12; j++) {
                assertEquals(70, angle[i][j]);
                assertEquals("7.0", sheet.GetData(i, j));
            }
        }
    }

    @Test
    public void enterWithNoNumberKeepsTheCellAndATapBelowTheSheetPicksTheBottomRow() {
        Activity screen = open();
        SpreadSheet sheet = screen.findViewById(R.id.spread_map);
        int[][] angle = global.mSettingData.IgnAngl;
        tap(sheet, x(3), y(5));
        type(screen, ".=");
        assertEquals(".", text(screen, R.id.dsp00));
        assertEquals(100, angle[3][5]);
        // a view taller than the sheet's 13 rows
        sheet.layout(sheet.getLeft(), sheet.getTop(), sheet.getRight(), sheet.getTop() + 24 * 16);
        // A tap at 336 lands below the bottom row, which ends at 24 * 13 = 312, and still picks
        // row 0 of column 4.
        tap(sheet, x(4), 24 * 14);
        type(screen, "9=");
        assertEquals(90, angle[4][0]);
        assertEquals(100, angle[4][1]);
    }

    @Test
    public void markerBracketsValuesBelowBetweenAndAboveTheRanges() {
        SpreadSheet sheet = open().findViewById(R.id.spread_map);
        sheet.SetMarker(500, -50);
        // A value below the first range marks only the first title, and one above the last range
        // marks only the last. A value in between marks the two titles around it, for example 4200
        // rpm marks x3 and x4.
        assertEquals("x0 y0", marked(sheet));
        sheet.SetMarker(4200, 12);
        assertEquals("x3 x4 y3 y4", marked(sheet));
        sheet.SetMarker(20000, 200);
        assertEquals("x19 y11", marked(sheet));
    }
}
