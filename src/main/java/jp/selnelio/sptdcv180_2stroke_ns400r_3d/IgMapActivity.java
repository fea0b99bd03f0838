/*
 * Shows the 20 by 12 ignition map from the shared SettingData as both a spreadsheet and a graph,
 * and lets an on-screen keypad overwrite the selected cell, a full line of cells or the whole map.
 * The spreadsheet cursor sets SelectX and SelectY, the keypad builds mTextbuf, and Enter passes
 * the parsed value to SetData. SetData updates SettingData and both views, and also sends the cell
 * to the device over the shared Bluetooth service while connected. While the screen is resumed and
 * connected a start command is sent; mHandler assembles incoming bytes into packets, and replies
 * with command byte 51 move a live marker on both views.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class IgMapActivity extends AppCompatActivity implements SpreadSheet.OnCursorSelectListener, View.OnClickListener {

    /**
     * Capacity of the packet assembly buffer; a packet that would grow past it is discarded.
     */
    private static final int READBUFFERSIZE = 1280;

    private Globals Global;
    private SettingData mSettingData;

    private MapGraph mMap;
    private SpreadSheet mSpreadMap;
    private Button mKey0;
    private Button mKey1;
    private Button mKey2;
    private Button mKey3;
    private Button mKey4;
    private Button mKey5;
    private Button mKey6;
    private Button mKey7;
    private Button mKey8;
    private Button mKey9;
    private Button mKey_dot;
    private ImageButton mKey_bs;
    private ImageButton mKey_enter;

    private TextView mDsp00;

    /**
     * Holds one packet as it is assembled across MESSAGE_READ calls; mReadBufferCounter is the
     * next write position and mReadBufferLen the total length taken from the packet header.
     */
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    private int mReadBufferCounter = 0;
    private int mReadBufferLen = 0;

    /**
     * Current spreadsheet selection, -2 until the first cursor selection; SetData ignores input
     * while it stays so, and any other negative value makes SetData fill every index on that axis.
     */
    private int SelectX;
    private int SelectY;
    /**
     * Counts monitor packets so that only every tenth one redraws the markers.
     */
    private int MonitorCnt;

    /**
     * Set once the graph has been built, so later focus gains do not rebuild it.
     */
    private boolean ActivityInit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_igmap);

        mMap = findViewById(R.id.igmap_graph);
        mSpreadMap = findViewById(R.id.spread_map);

        mDsp00 = findViewById(R.id.dsp00);
        mKey0 = findViewById(R.id.key0);
        mKey1 = findViewById(R.id.key1);
        mKey2 = findViewById(R.id.key2);
        mKey3 = findViewById(R.id.key3);
        mKey4 = findViewById(R.id.key4);
        mKey5 = findViewById(R.id.key5);
        mKey6 = findViewById(R.id.key6);
        mKey7 = findViewById(R.id.key7);
        mKey8 = findViewById(R.id.key8);
        mKey9 = findViewById(R.id.key9);
        mKey_dot = findViewById(R.id.key_dot);
        mKey_bs = findViewById(R.id.key_bs);
        mKey_enter = findViewById(R.id.key_enter);

        Global = ((Globals)getApplication());
        mSettingData = Global.getSettingData();

        if (Global.BluetoothService != null) {
            Global.BluetoothService.setHandler(mHandler);
        }

        mSpreadMap.setOnOnCursorSelectListener(this);

        mKey0.setOnClickListener(this);
        mKey1.setOnClickListener(this);
        mKey2.setOnClickListener(this);
        mKey3.setOnClickListener(this);
        mKey4.setOnClickListener(this);
        mKey5.setOnClickListener(this);
        mKey6.setOnClickListener(this);
        mKey7.setOnClickListener(this);
        mKey8.setOnClickListener(this);
        mKey9.setOnClickListener(this);
        mKey_dot.setOnClickListener(this);
        mKey_bs.setOnClickListener(this);
        mKey_enter.setOnClickListener(this);


        // The sheet shows angles in degrees while SettingData keeps them in tenths, so a stored
        // 125 is shown as 12.5; column headers are the RPM breakpoints and row headers the load
        // factors with a percent sign.
        String[] xtitle = new String[20];
        String[] ytitle = new String[12];
        String[][] data = new String[20][12];

        for(int i=0;i<20;i++) {
            xtitle[i] = String.valueOf(mSettingData.RpmRange[i]);
        }

        for(int i=0;i<12;i++) {
            ytitle[i] = String.valueOf(mSettingData.LoadFactor[i])+"%";
        }

        for(int y=0;y<12;y++) {
            for(int x=0;x<20;x++) {
                data[x][y] = String.valueOf(mSettingData.IgnAngl[x][y] / 10f);
            }
        }

        mSpreadMap.CreatWorkSheet(20, 12, 4, xtitle, ytitle);
        mSpreadMap.SetData(data);

        // -2 marks that nothing is selected yet.
        SelectX = -2;
        SelectY = -2;
        MonitorCnt = 0;

        ActivityInit = false;
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            return;
        }

        if (ActivityInit) {
            return;
        }

        // The graph is built on the first focus gain rather than in onCreate, with the same 20 by
        // 12 axes as the spreadsheet, and starts with -1, -1 as its point.
        mMap.CreateGraph(20, 12, 400, mSettingData.RpmRange, mSettingData.LoadFactor);
        mMap.SetData(mSettingData.IgnAngl);
        mMap.SetPoint(-1, -1);

        ActivityInit = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume sends the start command and each pause the finish command, but only while
        // Global reports a connection.
        if (Global.BluetoothConnect) {
            CommandStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Global.BluetoothConnect) {
            CommandFinish();
        }
    }

    /**
     * Keypad entry kept as text until Enter and shown in mDsp00 after every key.
     */
    String mTextbuf = "";
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.key0:
                mTextbuf += "0";
                break;
            case R.id.key1:
                mTextbuf += "1";
                break;
            case R.id.key2:
                mTextbuf += "2";
                break;
            case R.id.key3:
                mTextbuf += "3";
                break;
            case R.id.key4:
                mTextbuf += "4";
                break;
            case R.id.key5:
                mTextbuf += "5";
                break;
            case R.id.key6:
                mTextbuf += "6";
                break;
            case R.id.key7:
                mTextbuf += "7";
                break;
            case R.id.key8:
                mTextbuf += "8";
                break;
            case R.id.key9:
                mTextbuf += "9";
                break;
            case R.id.key_dot:
                mTextbuf += ".";
                break;
            case R.id.key_bs:
                int len = mTextbuf.length();
                if (len>0) {
                    mTextbuf = mTextbuf.substring(0, len-1);
                }
                break;
            case R.id.key_enter:
                if ( (mTextbuf!=null) && (!mTextbuf.isEmpty()) ) {
                    Float dt;
                    try {
                        // Float.valueOf also accepts keypad entries such as "12." or ".5".
                        dt = Float.valueOf(mTextbuf);
                    } catch (NumberFormatException e) {
                        // "." or "1.2.3" is no number; it stays shown so that BS can correct it.
                        break;
                    }
                    SetData(dt);
                    mTextbuf = "";
                    Global.EditMap = true;
                }
                break;
        }

        mDsp00.setText(mTextbuf);
    }

    @Override
    public void OnCursorSelect(View v, int x, int y) {

        // Shows the selected cell's current text and drops any half-typed entry, so digits typed
        // before moving the cursor are not applied to the new cell.
        mDsp00.setText(mSpreadMap.GetData().toString());
        mTextbuf = "";

        mMap.SetPoint(x, y);

        SelectX = x;
        SelectY = y;

    }

    /**
     * Applies one value in degrees: first to the device if connected, then the sheet, then
     * SettingData in tenths over the selected range, then the graph. Example: dt 12.34 gives
     * (int)123.4 = 123, which is stored and sent, while the sheet shows "12.3".
     */
    private void SetData(float dt) {

        if (SelectX==-2) {
            return;
        }

        if (Global.BluetoothConnect) {
            CommandIgnAngleSend((int)(dt * 10));
        }

        mSpreadMap.SetData(String.format("%.1f", dt));

        int sx, ex, sy, ey;

        // A negative index takes the whole axis: x runs 0 to 19 and y 0 to 11, the full map size.
        if (SelectX>=0) {
            sx = SelectX;
            ex = SelectX;
        } else {
            sx = 0;
            ex = 19;
        }

        if (SelectY>=0) {
            sy = SelectY;
            ey = SelectY;
        } else {
            sy = 0;
            ey = 11;
        }

        for (int y=sy;y<=ey;y++) {
            for (int x=sx;x<=ex;x++) {
                mSettingData.IgnAngl[x][y] = (int)(dt * 10);
            }
        }

        // When both indices are above zero only that cell is passed to the graph; every other case
        // reloads the whole table.
        if ((SelectX>0) && (SelectY>0)){
            mMap.SetData(SelectX, SelectY, mSettingData.IgnAngl[SelectX][SelectY]);
        } else {
            mMap.SetData(mSettingData.IgnAngl);
        }

    }

    /**
     * Reads live values from the assembled packet at byte offsets 3 and 7. The counter runs 1 to 9
     * and wraps to 0 on the tenth call, which is the only call that places the markers on both
     * views.
     */
    private void Monitor() {

        int rpm = Global.BufToShort(mReadBuffer, 3);
        int load = Global.BufToSignedShort(mReadBuffer, 7);

        MonitorCnt = MonitorCnt + 1;

        if (MonitorCnt == 10) {
            MonitorCnt = 0;
        }

        if (MonitorCnt == 0) {
            mMap.SetMarker(rpm, load);
            mSpreadMap.SetMarker(rpm, load);
        }
    }


    /**
     * Every outgoing command goes through here; it is dropped silently when no device address is
     * set or the service was cleared after a disconnect.
     */
    private void write(byte[] data) {
        if (Global.DeviceAddress.equals("")) {
            return;
        }

        if (Global.BluetoothService==null) {
            return;
        }

        Global.BluetoothService.write(data);
    }

    /**
     * Packets start with their total length in bytes 0 and 1 (3 here), followed by a command byte;
     * 51 is also the command byte that mHandler routes to Monitor.
     */
    private void CommandStart() {
        byte[] SendBuf = new byte[3];

        SendBuf[0] = 3;
        SendBuf[1] = 0;
        SendBuf[2] = 51;

        write(SendBuf);
    }

    /**
     * Same 3-byte layout as CommandStart, with command byte 52.
     */
    private void CommandFinish() {
        byte[] SendBuf = new byte[3];

        SendBuf[0] = 3;
        SendBuf[1] = 0;
        SendBuf[2] = 52;

        write(SendBuf);
    }

    /**
     * Sends 9 bytes with command byte 56: the selected x and y as signed shorts at offsets 3 and
     * 5, and 400 minus the tenths value at offset 7. For 12.5 degrees dt is 125, so 275 is sent;
     * negative selections go out as they are.
     */
    private void CommandIgnAngleSend(int dt) {
        byte[] SendBuf = new byte[9];

        SendBuf[0] = 9;
        SendBuf[1] = 0;
        SendBuf[2] = 56;
        Global.SignedShortToBuf(SendBuf,3, SelectX);
        Global.SignedShortToBuf(SendBuf,5, SelectY);
        Global.ShortToBuf(SendBuf,7, 400 - dt);
        write(SendBuf);
    }



    /**
     * Created with the activity, so it receives BluetoothService events on that thread and can
     * update views directly.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATECHANGE:

                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECT_FAILED:
                            // bluetooth接続失敗
                            Toast.makeText(IgMapActivity.this, "Failed to connect to the device.", Toast.LENGTH_SHORT).show();
                            break;
                        // Clearing the service makes write() skip all further commands.
                        case BluetoothService.STATE_DISCONNECTED:
                            // bluetoothの接続が失われた
                            Global.BluetoothService = null;
                            break;
                    }
                    break;

                case BluetoothService.MESSAGE_READ:

                    // Bytes arrive in chunks of any size; the counter and length persist between
                    // messages, so later chunks complete a packet that was split across reads.
                    byte[] bytesRead = (byte[])msg.obj;
                    int countBuf = msg.arg1;

                    for (int i=0; i<countBuf; i++) {

                        // Overflow resets assembly and drops the rest of this chunk; the next byte
                        // received starts a new packet.
                        if (mReadBufferCounter >= READBUFFERSIZE) {
                            mReadBufferCounter = 0;
                            return;
                        }

                        // the first 2 bytes of a packet hold its total length
                        if (mReadBufferCounter == 0) {
                            // Resetting the length to 2 keeps the previous packet's length from
                            // ending this one after its first byte. A header length below 2 never
                            // matches the counter, so bytes pile up until the overflow reset.
                            mReadBufferLen = 2;
                        }

                        mReadBuffer[mReadBufferCounter] = bytesRead[i];
                        mReadBufferCounter++;

                        if (mReadBufferCounter == 2) {
                            mReadBufferLen = Global.BufToShort(mReadBuffer, 0);
                        }

                        // A complete packet is handled and the counter cleared for the next one;
                        // only packets whose command byte is 51 are used.
                        if (mReadBufferCounter == mReadBufferLen) {

                            if (mReadBuffer[2] == 51) {
                                Monitor();
                            }
                            mReadBufferCounter = 0;
                        }

                    }

                    break;
            }
        }
    };

}
