/*
 * These tests drive the main screen's connection to EcuStandIn over the shadowed Bluetooth socket.
 * Connecting reads the three maps with command 49 and labels the map buttons with their names, and
 * reconnecting reads them again. Choosing a map sends command 57, and the stop button sends
 * command 90. Unsaved edits, and backing out of the device list, are handled before any connection
 * is made. The last test feeds bytes into the socket itself, to check that replies split across
 * reads, or packed into one read, are still taken apart into frames.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.PipedOutputStream;
import java.util.UUID;

public class MainActivityTest extends AppRun {

    @Test
    public void connectReadsTheThreeMaps() throws Exception {
        connect();
        assertEquals("STREET", text(main, R.id.button10));
        assertEquals("TRACK", text(main, R.id.button11));
        assertEquals("RAIN", text(main, R.id.button12));
        assertTrue(((ToggleButton) main.findViewById(R.id.button00)).isChecked());
        assertTrue(enabled(main, R.id.button01));
        assertTrue(enabled(main, R.id.button12));
        assertFalse(enabled(main, R.id.button06));
        // One command-49 request per map reached the ECU.
        assertEquals(3, ecu.received(49).size());
    }

    @Test
    public void reconnectReadsAllThreeMapsAgain() throws Exception {
        connect();
        click(main, R.id.button00);
        // Clicking the toggle again disconnects, and the wait lasts until Globals.BluetoothService
        // is cleared.
        waitFor(() -> global.BluetoothService == null);
        assertFalse(enabled(main, R.id.button01));
        ecu.setMapName(0, "WET");
        Thread.sleep(100);   // the ECU takes up its next socket
        // DeviceAddress is kept from the first pick, so this connect goes to the device without
        // showing the list.
        connect();
        assertEquals("WET", text(main, R.id.button10));
        assertEquals(6, ecu.received(49).size());
        // The fourth request, the first of the new connection, asks for map 0 in its byte 3.
        assertEquals(0, ecu.received(49).get(3)[3]);
    }

    @Test
    public void selectedMapBecomesTheWorkingMap() throws Exception {
        connect();
        click(main, R.id.button11);
        waitFor(() -> enabled(main, R.id.button11));
        assertEquals(1, global.SelectMap);
        // Byte 3 of the command-57 frame names map 1.
        assertEquals(1, ecu.received(57).get(0)[3]);
        assertTrue(((ToggleButton) main.findViewById(R.id.button11)).isChecked());
        assertFalse(((ToggleButton) main.findViewById(R.id.button10)).isChecked());
        // mSettingData now carries map 1's name, TRACK.
        assertEquals("TRACK", new String(global.mSettingData.FileName).trim());
    }

    @Test
    public void stopSendsCommand90() throws Exception {
        connect();
        click(main, R.id.button99);
        waitFor(() -> ecu.received(90).size() == 1);
        assertArrayEquals(new byte[]{3, 0, 90}, ecu.received(90).get(0));
    }

    @Test
    public void unsavedEditsAskBeforeConnecting() throws Exception {
        global.EditMap = true;
        click(main, R.id.button00);
        // No device list starts until the dialog tagged "connect" is answered.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        assertEquals("未保存のデータが破棄されます.続行しますか？", confirm(main, "connect"));
        assertFalse(global.EditMap);
        started(main, BluetoothListActivity.class);
    }

    @Test
    public void backingOutOfTheDeviceListLeavesTheToggleOff() {
        click(main, R.id.button00);
        ToggleButton toggle = main.findViewById(R.id.button00);
        // The toggle stays disabled while the device list is open. Backing out leaves the list's
        // RESULT_CANCELED, which turns the toggle off and enables it again without creating a
        // service.
        assertFalse(toggle.isEnabled());
        returnTo(main, started(main, BluetoothListActivity.class).get());
        assertFalse(toggle.isChecked());
        assertTrue(toggle.isEnabled());
        assertNull(global.BluetoothService);
    }

    /** The app's frame assembly: one reply split over two reads, then three frames in one read. */
    @Test
    public void framesAreAssembledAcrossAndWithinReads() throws Exception {
        ecu.stop();   // this test answers in the ECU's place
        Thread.sleep(50);
        click(main, R.id.button00);
        Activity list = started(main, BluetoothListActivity.class).get();
        pickItem(list, 0);
        returnTo(main, list);
        // The socket is taken from the same remote device, and its input feeder supplies the bytes
        // the app reads.
        ShadowBluetoothSocket socket = shadowOf(global.BluetoothAdapter.getRemoteDevice(EcuStandIn.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        waitFor(() -> global.BluetoothConnect);
        // The stopped ECU's maps, renamed, as replies to 49
        byte[] replies = new byte[3 * 655];
        String[] names = {"SPLIT", "PAIR", "LAST"};
        for (int n = 0; n < 3; n++) {
            ecu.setMapName(n, names[n]);
            // Each reply is a copy of a map frame with byte 2 set to 49 and byte 4 set to map 0.
            // The names are set first so that each frame can be told apart.
            byte[] reply = ecu.map(n);
            reply[2] = 49;
            reply[4] = 0;
            System.arraycopy(reply, 0, replies, n * 655, 655);
        }
        PipedOutputStream feeder = socket.getInputStreamFeeder();
        // 300 bytes are less than one 655-byte frame, so the app must keep the partial frame until
        // the rest arrives.
        feeder.write(replies, 0, 300);
        feeder.flush();
        Thread.sleep(100);
        idle();
        // The remaining 1665 bytes finish the first frame and carry the second and third frames
        // whole.
        feeder.write(replies, 300, replies.length - 300);
        feeder.flush();
        waitFor(() -> global.SettingDataReceive);
        assertEquals("SPLIT", text(main, R.id.button10));
        assertEquals("PAIR", text(main, R.id.button11));
        assertEquals("LAST", text(main, R.id.button12));
    }
}
