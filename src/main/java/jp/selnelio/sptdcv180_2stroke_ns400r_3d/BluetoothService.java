/*
 * Runs one serial (RFCOMM) link to a single device on a background thread steered by a shared
 * state value. The constructor starts the thread in STATE_NONE, and connect() moves it to
 * STATE_CONNECT_START. The thread then opens the socket and reads in a loop, posting each chunk as
 * MESSAGE_READ to the current Handler. Every state change goes through setState(), which also
 * posts MESSAGE_STATECHANGE with the new state in arg1. The thread ends after a failed connect, or
 * once cancel() sets STATE_DISCONNECTED after a lost link or disconnect().
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {
    // メッセージID
    public static final int MESSAGE_STATECHANGE = 1;    // 状態変化
    public static final int MESSAGE_READ = 2;           // データ読み込み
    public static final int MESSAGE_WRITTEN = 3;        // データ書き込み
    // 状態
    public static final int STATE_NONE = 0;             // 動作なし
    public static final int STATE_CONNECT_START = 1;    // 接続開始
    public static final int STATE_CONNECT_FAILED = 2;   // 接続失敗
    public static final int STATE_CONNECTED = 3;        // 接続済み
    public static final int STATE_CONNECTION_LOST = 4;  // 切断された
    public static final int STATE_DISCONNECT_START = 5; // 切断開始
    public static final int STATE_DISCONNECTED = 6;     // 切断済み

    /**
     * Well-known Serial Port Profile service UUID, so the socket carries a plain serial stream.
     */
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private volatile int mState;
    /**
     * Created and started in the constructor; the thread clears this field itself after its loop
     * ends on STATE_DISCONNECTED.
     */
    private ConnectionThread mConnectionThread;
    private Handler mHandler;

    private class ConnectionThread extends Thread {
        private BluetoothSocket mBluetoothSocket;
        private InputStream mInput;
        private OutputStream mOutput;

        public ConnectionThread(BluetoothDevice device) {
            // If socket creation fails the fields stay null, and run() reports a failed connect.
            try {
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(UUID_SPP);
                mInput = mBluetoothSocket.getInputStream();
                mOutput = mBluetoothSocket.getOutputStream();
            } catch (IOException e) {

            }
        }

        @Override
        public void run() {
            // mState is read here without the lock; it is volatile, so changes made by other
            // threads are seen. In STATE_NONE this loop spins without blocking.
            while (STATE_DISCONNECTED != mState) {
                switch (mState) {
                    // Entered once after connect(). The socket's connect() blocks until the link
                    // is up or fails, and on success the loop moves on to reading.
                    case STATE_CONNECT_START:
                        try {
                            if (mOutput == null) throw new IOException("no socket");
                            mBluetoothSocket.connect();
                        } catch (IOException e) {
                            // The handler receives CONNECT_FAILED and then, from cancel(),
                            // DISCONNECTED, in that order.
                            BluetoothService.this.setState(STATE_CONNECT_FAILED);
                            cancel();
                            return;
                        }
                        BluetoothService.this.setState(STATE_CONNECTED);
                        break;
                    case STATE_CONNECTED:
                        // A fresh array is made for each read because the array itself travels in
                        // the message; reusing one would let the next read overwrite bytes the
                        // handler has not used yet.
                        byte[] buf = new byte[1024];
                        int size;
                        try {
                            // 受信したバイト数とバッファを保持して親に送る
                            size = mInput.read(buf);
                            // arg1 is the count actually read, which can be below 1024, so
                            // receivers must use it rather than buf.length.
                            mHandler.obtainMessage(MESSAGE_READ, size, -1, buf).sendToTarget();
                        } catch (IOException e) {
                            // After disconnect() closes the socket, the read fails on a socket
                            // that is no longer connected. No CONNECTION_LOST is posted, and the
                            // loop ends on the DISCONNECTED state that cancel() already set.
                            if (mBluetoothSocket.isConnected()) {
                                // 接続が失われた
                                BluetoothService.this.setState(STATE_CONNECTION_LOST);
                                cancel();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            synchronized (BluetoothService.this) {
                BluetoothService.this.mConnectionThread = null;
            }
        }

        /**
         * Closing the socket makes a pending connect() or read() in run() throw, which is how
         * disconnect() stops a blocked thread.
         */
        public void cancel() {
            try {
                if (mBluetoothSocket != null) mBluetoothSocket.close();
            } catch (IOException e) {
            }
            BluetoothService.this.setState(STATE_DISCONNECTED);
        }

        public void write(byte[] buf) {
            try {
                // Holds the service lock, so the output write does not overlap setState() or
                // setHandler().
                synchronized (BluetoothService.this) {
                    mOutput.write(buf);
                }

                // 送ったことを親に伝える
                mHandler.obtainMessage(BluetoothService.MESSAGE_WRITTEN).sendToTarget();
            } catch (IOException e) {
                Log.e("BluetoothService", "Failed : mBluetoothSocket.close()", e);
            }
        }
    }

    public BluetoothService(Context context, Handler handler, BluetoothDevice device) {
        mHandler = handler;
        mState = STATE_NONE;

        mConnectionThread = new ConnectionThread(device);
        mConnectionThread.start();
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATECHANGE, state, -1).sendToTarget();
    }

    /**
     * Accepted only from STATE_NONE, so repeat calls, or calls after the link has ended, are
     * ignored.
     */
    public synchronized void connect() {
        if (STATE_NONE != mState) {
            return;
        }
        setState(STATE_CONNECT_START);
    }

    /**
     * Accepted only while connected; the handler sees DISCONNECT_START, then DISCONNECTED from
     * cancel().
     */
    public synchronized void disconnect() {
        if (STATE_CONNECTED != mState) {
            return;
        }
        setState(STATE_DISCONNECT_START);
        mConnectionThread.cancel();
    }

    public void write(byte[] data) {
        ConnectionThread connectionThread;
        synchronized (this) {
            if (STATE_CONNECTED != mState) {
                return;
            }
            // The state check and the thread reference are taken together under the lock; the
            // write itself runs after the lock is released.
            connectionThread = mConnectionThread;
        }
        connectionThread.write(data);
    }
}
