package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the ECU, the ignition unit at the far end of the Bluetooth serial link. It is a
 * device, so it is not rebuilt: this plays its side of the wire protocol over Robolectric's
 * Bluetooth socket so that the app's own BluetoothService and frame parsing run end to end.
 * It keeps three maps as the 655-byte frames the app writes, answers 49, 50, 54 and 57, ends a
 * test on 53 0, streams 51 monitor frames while asked to, and keeps every frame it received.
 */
public class EcuStandIn implements Runnable {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "SP_TDC ECU";
    /** Frame offset of the 32-byte map name, after the tables that Globals.SetSettingData writes */
    private static final int NAME_AT = 607;
    private static final int MONITOR_INTERVAL = 50;
    private static final int TICK = 5;

    private final BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
    private final byte[][] maps = new byte[3][];
    private final List<byte[]> received = new ArrayList<>();
    /** Frames from the run's thread, sent by the ECU's own thread */
    private final List<byte[]> outbox = new ArrayList<>();
    private volatile boolean running = true;
    private volatile boolean streaming;
    private volatile PipedOutputStream link;
    private int select;
    private int[] engine = new int[8];

    public EcuStandIn() {
        // The three maps start as the app's default settings under names of their own
        Globals factory = new Globals();
        factory.onCreate();
        String[] names = {"STREET", "TRACK", "RAIN"};
        for (int n = 0; n < 3; n++) {
            byte[] name = names[n].getBytes();
            Arrays.fill(factory.mSettingData.FileName, (byte) ' ');
            System.arraycopy(name, 0, factory.mSettingData.FileName, 0, name.length);
            maps[n] = new byte[655];
            factory.SetSettingData(n, maps[n]);
        }
    }

    /** Pairs this ECU with the adapter and starts listening. */
    public EcuStandIn pair(BluetoothAdapter adapter) {
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Thread thread = new Thread(this, "ecu");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        running = false;
    }

    /** rpm, angle (tenths of a degree), load factor, volts (61 counts a volt), load, VC high, VC low, ex-device switch */
    public synchronized void setEngine(int... values) {
        engine = values.clone();
    }

    public synchronized byte[] map(int n) {
        return maps[n].clone();
    }

    public synchronized String mapName(int n) {
        return new String(maps[n], NAME_AT, 32).trim();
    }

    public synchronized void setMapName(int n, String name) {
        byte[] field = String.format("%-32s", name).getBytes();
        System.arraycopy(field, 0, maps[n], NAME_AT, 32);
    }

    /** Every frame received so far with this command byte */
    public synchronized List<byte[]> received(int command) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] frame : received) {
            if (frame[2] == command) frames.add(frame);
        }
        return frames;
    }

    /** The ECU's 57 that ends an operation test */
    public synchronized void endTest() {
        outbox.add(new byte[]{4, 0, 57, (byte) select});
    }

    @Override
    public void run() {
        try {
            while (running) {
                // Every device and call gets this one socket, the app's included
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
                serve(socket);
                // A closed socket can't connect again: the next connection gets a new one
                ShadowBluetoothDevice.reset();
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    private void serve(BluetoothSocket socket) throws IOException, InterruptedException {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        PipedInputStream in = shadow.getOutputStreamSink();
        while (running && !socket.isConnected()) {
            Thread.sleep(TICK);
        }
        link = shadow.getInputStreamFeeder();
        byte[] frame = new byte[1280];
        int count = 0;
        long next = 0;
        while (running && socket.isConnected()) {
            while (in.available() > 0) {
                frame[count++] = (byte) in.read();
                if (count >= 2 && count == (frame[0] & 0xff) + (frame[1] & 0xff) * 256) {
                    answer(Arrays.copyOf(frame, count));
                    count = 0;
                }
            }
            byte[][] queued;
            synchronized (this) {
                queued = outbox.toArray(new byte[0][]);
                outbox.clear();
            }
            for (byte[] out : queued) {
                send(out);
            }
            if (streaming && System.currentTimeMillis() >= next) {
                send(monitorFrame());
                next = System.currentTimeMillis() + MONITOR_INTERVAL;
            }
            Thread.sleep(TICK);
        }
        streaming = false;
        // The app closed its socket: a real link going down ends its pending read
        if (running) link.close();
    }

    private void answer(byte[] frame) throws IOException {
        int n = frame.length > 3 ? frame[3] : 0;
        synchronized (this) {
            received.add(frame);
        }
        switch (frame[2]) {
            case 49:
                byte[] reply;
                synchronized (this) {
                    reply = maps[n].clone();
                    reply[4] = (byte) select;
                }
                reply[2] = 49;
                send(reply);
                break;
            case 50:
                if (frame[4] == 'W') {
                    synchronized (this) {
                        maps[n] = frame.clone();
                    }
                    send(new byte[]{4, 0, 57, (byte) n});
                } else if (frame[4] == 'D') {
                    setMapName(n, "");
                }
                break;
            case 51:
                streaming = true;
                break;
            case 52:
            case 90:
                streaming = false;
                break;
            case 53:
                // A test that the app stops ends as endTest() ends it
                if (n == 0) endTest();
                break;
            case 54:
                if (n == 1) {
                    int rpm;
                    synchronized (this) {
                        rpm = engine[0];
                    }
                    send(new byte[]{5, 0, 54, (byte) rpm, (byte) (rpm >> 8)});
                }
                break;
            case 57:
                synchronized (this) {
                    select = n;
                }
                send(new byte[]{4, 0, 57, (byte) n});
                break;
        }
    }

    private synchronized byte[] monitorFrame() {
        byte[] frame = new byte[18];
        frame[0] = 18;
        frame[2] = 51;
        int[] words = {engine[0], 400 - engine[1], engine[2], engine[3], engine[4], engine[5], engine[6]};
        for (int i = 0; i < words.length; i++) {
            frame[3 + i * 2] = (byte) words[i];
            frame[4 + i * 2] = (byte) (words[i] >> 8);
        }
        frame[17] = (byte) engine[7];
        return frame;
    }

    private void send(byte[] frame) throws IOException {
        PipedOutputStream out = link;
        if (out != null) {
            out.write(frame);
            out.flush();
        }
    }
}
