/*
 * The settings make two round trips through Globals. One is the binary frame that SetSettingData
 * builds and GetSettingData reads. The other is the CSV that SettingFileSave writes and
 * SettingFileLoad reads. Each side uses its own Globals, so whatever comes back can only have come
 * through the frame or the file. sample fills the fields with distinct values, and assertSame
 * compares the fields that both forms carry.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The settings frame and the settings CSV, each written and read back. */
@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * onCreate is called by hand, because no application lifecycle runs for a Globals made with
     * new.
     */
    private static Globals globals() {
        Globals globals = new Globals();
        globals.onCreate();
        return globals;
    }

    /**
     * Each angle gets x * 12 + y, so all 240 cells differ: [1][1] is 13 and [19][11] is 239.
     */
    private static SettingData sample(SettingData data) {
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 12; y++) data.IgnAngl[x][y] = x * 12 + y;
        }
        data.IGcoilOnTime = 4800;
        data.StrokeValue = 200;
        data.LoadFactor[0] = -25;
        data.AtmPressure = 1013;
        data.IntakePressure[22] = 400;
        // The name copied into FileName comes out as the map's name once SetSettingData has run.
        System.arraycopy("SAMPLE".getBytes(), 0, data.FileName, 0, 6);
        return data;
    }

    private static void assertSame(SettingData expected, SettingData actual) {
        assertArrayEquals(expected.IgnAngl, actual.IgnAngl);
        assertEquals(expected.IGcoilOnTime, actual.IGcoilOnTime);
        assertEquals(expected.PickupBase, actual.PickupBase);
        assertEquals(expected.RevLimit, actual.RevLimit);
        assertEquals(expected.ExDeviceOnRpm, actual.ExDeviceOnRpm);
        assertEquals(expected.StrokeValue, actual.StrokeValue);
        assertArrayEquals(expected.RpmRange, actual.RpmRange);
        assertArrayEquals(expected.LoadFactor, actual.LoadFactor);
        assertArrayEquals(expected.IntakePressure, actual.IntakePressure);
        assertEquals(expected.AtmPressure, actual.AtmPressure);
    }

    @Test
    public void settingFrameRoundTrip() {
        Globals sender = globals();
        SettingData sent = sample(sender.mSettingData);
        byte[] frame = new byte[700];
        // Map 1 is written into a 700-byte buffer. The frame uses 655 bytes, and that same count
        // is stored in its first two bytes.
        assertEquals(655, sender.SetSettingData(1, frame));
        assertEquals(655, sender.BufToShort(frame, 0));
        // Bytes 2 to 4 are command 50, map index 1 and 'W'.
        assertArrayEquals(new byte[]{50, 1, 'W'}, new byte[]{frame[2], frame[3], frame[4]});
        // The table starts at byte 5 with 12 words per x, so [1][1] sits at 5 + 2 * 13 = 31. Its
        // value 13 is sent as 400 - 13 = 387.
        assertEquals(400 - 13, sender.BufToShort(frame, 5 + 2 * 13));     // angle [1][1]
        // A negative load factor is sent as its 16-bit two's complement, so -25 becomes 0xffe7.
        assertEquals(0xffe7, sender.BufToShort(frame, 535));              // load factor -25
        // IntakePressure starts at byte 559 with two bytes per point, and each point is sent as
        // AtmPressure minus its value: for point 22, 1013 - 400 = 613.
        assertEquals(1013 - 400, sender.BufToShort(frame, 559 + 44));     // intake 22, relative
        assertEquals("SAMPLE", new String(sender.MapName[1]).trim());

        // The ECU answers 49 with the same layout, byte 4 naming its selected map
        frame[2] = 49;
        frame[4] = 1;
        Globals receiver = globals();
        receiver.GetSettingData(frame);
        assertEquals(1, receiver.SelectMap);
        // GetSettingData fills both the working settings and the slot of the selected map,
        // mMapData[1].
        assertSame(sent, receiver.mSettingData);
        assertSame(sent, receiver.mMapData[1]);
        assertEquals("SAMPLE", receiver.MapName[1].trim());
    }

    @Test
    public void settingFileRoundTripKeepsTheIgnitionTableTransposed() throws Exception {
        Globals saver = globals();
        SettingData saved = sample(saver.mSettingData);
        File file = folder.newFile("map.csv");
        saver.SettingFileSave(file.getPath());
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals("4800", lines.get(0));
        // Index 10 holds y = 1 across all 20 x: 1, 13, 25 and so on up to 229. So the CSV stores
        // the table with rows and columns swapped relative to IgnAngl[x][y].
        assertEquals("1,13,25,37,49,61,73,85,97,109,121,133,145,157,169,181,193,205,217,229", lines.get(10));

        Globals loader = globals();
        loader.SettingFileLoad(file.getPath());
        assertSame(saved, loader.mSettingData);
    }
}
