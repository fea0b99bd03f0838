/*
 * These tests cover the map-writing screen that opens from the main screen after connecting. It
 * writes the files named in its three fields to the ECU's three maps, and it can clear map 2. The
 * files are made by Globals.SettingFileSave from the shared settings, so each one gets its own
 * RevLimit to tell them apart once they reach the ECU.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

public class EcuWriteActivityTest extends AppRun {

    private EcuWriteActivity open() throws InterruptedException {
        connect();
        click(main, R.id.button03);
        return started(main, EcuWriteActivity.class).get();
    }

    /**
     * This saves the current global settings as SP_TDC/name.csv with RevLimit changed, so the file
     * can be recognised in the frame the ECU receives.
     */
    private void saveFile(String name, int revLimit) {
        storage("SP_TDC").mkdirs();
        global.mSettingData.RevLimit = revLimit;
        global.SettingFileSave(storage("SP_TDC/" + name + ".csv").getPath());
    }

    @Test
    public void writesEachFileToItsMapSkippingEmptyAndMissingNames() throws Exception {
        saveFile("A", 9100);
        saveFile("C", 9300);
        EcuWriteActivity screen = open();
        ((EditText) screen.findViewById(R.id.edit00)).setText("A");
        ((EditText) screen.findViewById(R.id.edit01)).setText("NOFILE");
        ((EditText) screen.findViewById(R.id.edit02)).setText("C");
        click(screen, R.id.button03);
        assertEquals("セッティングデータを書込みますか？", confirm(screen, "write"));
        waitFor(screen::isFinishing);
        // Three fields give only two command-50 frames: the missing NOFILE file is skipped, so map
        // 1 keeps its name TRACK.
        assertEquals(2, ecu.received(50).size());
        assertEquals("A", ecu.mapName(0));
        assertEquals("TRACK", ecu.mapName(1));
        assertEquals("C", ecu.mapName(2));
        byte[] map2 = ecu.map(2);
        assertEquals(655, map2.length);
        // 655 bytes is the frame length SetSettingData returns. The 5 header bytes and 240
        // two-byte angles end at 485, and two more words put RevLimit at 489.
        assertEquals(9300, global.BufToShort(map2, 489));   // RevLimit, after the table and two words
        assertEquals("C", global.MapName[2].trim());
    }

    @Test
    public void clearsMap2() throws Exception {
        EcuWriteActivity screen = open();
        click(screen, R.id.button04);
        assertEquals("マップ２:TRACKを解除しますか？", confirm(screen, "delete2"));
        waitFor(() -> ecu.mapName(1).isEmpty());
        // The clear frame has five bytes: the length 5 as a low and a high byte, command 50, map
        // index 1, and 'D'.
        assertArrayEquals(new byte[]{5, 0, 50, 1, 'D'}, ecu.received(50).get(0));
        assertTrue(global.MapName[1].trim().isEmpty());
        assertEquals("", text(screen, R.id.text01));
    }
}
