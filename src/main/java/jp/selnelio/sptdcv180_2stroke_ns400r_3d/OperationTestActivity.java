/*
 * Runs a device test screen over the shared BluetoothService: buttons send short command frames,
 * and the replies reach mHandler, which rebuilds them in mReadBuffer and acts on the code byte at
 * offset 2. Output tests start with command 53 and a parameter from 1 to 5 and stop with 0. A
 * pickup test uses command 54, and its reply carries an rpm value. A VC monitor (51 to start, 52
 * to stop) fills a ten-slot ring, whose largest value SetMax puts in the setting text for
 * SetSetting to send with command 55 and store in SettingData. ButtonSelect enables controls from
 * the link state, the monitor toggle and EditFLG.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

//運転テスト画面
public class OperationTestActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Application object cast in onCreate, which holds the shared BluetoothService, DeviceAddress,
     * SettingData and the BufToShort/ShortToBuf helpers used for frame fields.
     */
    private Globals Global;
    private static final int READBUFFERSIZE = 1280;
    /**
     * Rebuilds one incoming frame. mReadBufferCounter is the next write index, and mReadBufferLen
     * is the expected frame length, read from the first two bytes once both have arrived.
     */
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    private int mReadBufferCounter = 0;
    private int mReadBufferLen = 0;
    private SettingData mSettingData;
    /**
     * LoadCnt is the index of the slot most recently written in LoadValue, a ring of the last ten
     * monitor readings that SetMax scans.
     */
    private int LoadCnt;
    private int[] LoadValue = new int[10];
    /**
     * True from SetMax until SetSetting, and the only condition that enables the setting button.
     */
    private boolean EditFLG;
    //-------------------------------------------------------------------------
    private ToggleButton mButton00;
    private ToggleButton mButton01;
    private ToggleButton mButton02;
    private ToggleButton mButton03;
    private ToggleButton mButton04;
    private ToggleButton mButton05;        //ピックアップテスト
    private ToggleButton mButton06;        //大気圧VC
    private Button mButton07;            //Max取得
    private Button mButton09;            //設定
    private ProgressBar mProgress00;
    private ProgressBar mProgress01;
    private ProgressBar mProgress02;
    private ProgressBar mProgress03;
    private ImageView mImageOk;
    private TextView mTacho;
    private TextView mRpm;
    private TextView mText00;            //大気圧VC
    private TextView mText01;            //大気圧VC設定値
    //*************************************************************************
	//								各種ハンドラー
    //*************************************************************************
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // For state-change messages, arg1 holds the new connection state.
                case BluetoothService.MESSAGE_STATECHANGE:
                    switch (msg.arg1) {
                        // Disconnection clears the shared service so later writes are skipped and
                        // the buttons that need a link are disabled.
                        case BluetoothService.STATE_DISCONNECTED:
                            Global.BluetoothService = null;
                            ButtonSelect();
                            break;
                        case BluetoothService.STATE_CONNECTED:
                            ButtonSelect();
                            break;
                        case BluetoothService.STATE_CONNECT_FAILED:
                            Toast.makeText(OperationTestActivity.this, "Failed to connect to the device.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
                //-------------------------------------------------------------------------
                case BluetoothService.MESSAGE_READ:
                {
                    // Bytes arrive in chunks of any size, and arg1 gives how many bytes of readBuf
                    // are valid, so a frame may span several messages or share one with the next
                    // frame.
                    byte[] readBuf = (byte[]) msg.obj;
                    int readMsgLen = msg.arg1;
                    for (int i = 0; i < readMsgLen; i++) {
                        // A frame that would pass 1280 bytes resets the counter, and the return
                        // leaves handleMessage, so the rest of this chunk is dropped.
                        if (mReadBufferCounter >= READBUFFERSIZE) {
                            mReadBufferCounter = 0;
                            return;
                        } else {
                            //先頭2バイトが受信データ長
                            if (mReadBufferCounter == 0) mReadBufferLen = 2;
                            mReadBuffer[mReadBufferCounter] = readBuf[i];
                            mReadBufferCounter++;
                            // The length counts the whole frame, including these two bytes, as in
                            // the frames this class sends. For example, after two bytes a 5-byte
                            // frame sets the length to 5, and it is dispatched after its fifth
                            // byte.
                            if (mReadBufferCounter == 2) mReadBufferLen = Global.BufToShort(mReadBuffer, 0);
                            if (mReadBufferCounter == mReadBufferLen) {
                                // Offset 2 holds the command code. Frames with any other code are
                                // still consumed, because the counter reset below runs for them
                                // too.
                                switch (mReadBuffer[2]) {
                                    case 51:
                                        MonitorVC();
                                        break;
                                    case 54:
                                        PickupTestFinish();
                                        break;
                                    // Code 57 clears all five test toggles and hides their
                                    // progress bars and tacho text, leaving the pickup test views
                                    // alone.
                                    case 57:
                                        mButton00.setChecked(false);
                                        mButton01.setChecked(false);
                                        mButton02.setChecked(false);
                                        mButton03.setChecked(false);
                                        mButton04.setChecked(false);
                                        mProgress00.setVisibility(View.INVISIBLE);
                                        mProgress01.setVisibility(View.INVISIBLE);
                                        mProgress02.setVisibility(View.INVISIBLE);
                                        mTacho.setVisibility(View.INVISIBLE);
                                        break;
                                }
                                // The reset after each complete frame makes the next byte, even in
                                // the same chunk, start a new frame.
                                mReadBufferCounter = 0;
                            }
                        }
                    }
                    break;
                }
            }
        }
    };

    //*************************************************************************
//								画面生成時
//*************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operationtest);
        //-------------------------------------------------------------------------
        mButton00 = findViewById(R.id.button00);
        mButton01 = findViewById(R.id.button01);
        mButton02 = findViewById(R.id.button02);
        mButton03 = findViewById(R.id.button03);
        mButton04 = findViewById(R.id.button04);
        mButton05 = findViewById(R.id.button05);
        mButton06 = findViewById(R.id.button06);
        mButton07 = findViewById(R.id.button07);
        mButton09 = findViewById(R.id.button09);
        //-------------------------------------------------------------------------
        mProgress00 = findViewById(R.id.progress00);
        mProgress01 = findViewById(R.id.progress01);
        mProgress02 = findViewById(R.id.progress02);
        mProgress03 = findViewById(R.id.progress03);
        mImageOk = findViewById(R.id.image_ok);
        mTacho = findViewById(R.id.text_tacho);
        mRpm = findViewById(R.id.text_rpm);
        mText00 = findViewById(R.id.text00);
        mText01 = findViewById(R.id.text01);
        //-------------------------------------------------------------------------
        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);
        mButton02.setOnClickListener(this);
        mButton03.setOnClickListener(this);
        mButton04.setOnClickListener(this);
        mButton05.setOnClickListener(this);
        mButton06.setOnClickListener(this);
        mButton07.setOnClickListener(this);
        mButton09.setOnClickListener(this);//-------------------------------------------------------------------------
        // Global must be set before ButtonSelect and before any write, since both read it.
        Global = (Globals) getApplication();
        mSettingData = Global.getSettingData();
        // Routes the service's messages to this screen. Without a service, ButtonSelect below
        // leaves the test buttons disabled.
        if (Global.BluetoothService != null) Global.BluetoothService.setHandler(mHandler);
        //-------------------------------------------------------------------------
        mProgress00.setVisibility(View.INVISIBLE);
        mProgress01.setVisibility(View.INVISIBLE);
        mProgress02.setVisibility(View.INVISIBLE);
        mProgress03.setVisibility(View.INVISIBLE);
        mImageOk.setVisibility(View.INVISIBLE);
        mTacho.setVisibility(View.INVISIBLE);
        mRpm.setVisibility(View.INVISIBLE);
        mText00.setText("0 ");
        // Shows the stored AtmPressure, so SetSetting sends this value unless SetMax replaced it.
        mText01.setText(String.valueOf(mSettingData.AtmPressure) + " ");
        EditFLG = false;
        ButtonSelect();
    }

    //*************************************************************************
//							Activityのレジューム時
	//*************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
    }

    //*************************************************************************
//							Activityのポーズ時
    //*************************************************************************
    @Override
    protected void onPause() {
        super.onPause();
        //-------------------------------------------------------------------------
        if (mButton00.isChecked() || mButton01.isChecked() || mButton02.isChecked() || mButton03.isChecked() || mButton04.isChecked()) {
            CommandSend(0);
        }
        //-------------------------------------------------------------------------
        if (mButton05.isChecked()) {
            CommandPickup(0);
        }
        //-------------------------------------------------------------------------
        if (mButton06.isChecked()) {
            CommandMonitorFinish();
        }
    }

    //*************************************************************************
//							各ボタンクリック時処理
//*************************************************************************
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //-------------------------------------------------------------------------
            case R.id.button00:
                if (mButton00.isChecked()) {
                    CommandSend(1);
                    mProgress00.setVisibility(View.VISIBLE);
                } else {
                    CommandSend(0);
                }
                break;
            //-------------------------------------------------------------------------
            case R.id.button01:
                if (mButton01.isChecked()) {
                    CommandSend(2);
                    mProgress00.setVisibility(View.VISIBLE);
                } else {
                    CommandSend(0);
                }
                break;
            //-------------------------------------------------------------------------
            case R.id.button02:
                if (mButton02.isChecked()) {
                    CommandSend(3);
                    mProgress00.setVisibility(View.VISIBLE);
                } else {
                    CommandSend(0);
                }
                break;
            //-------------------------------------------------------------------------
            case R.id.button03:
                if (mButton03.isChecked()) {
                    CommandSend(4);
                    mProgress01.setVisibility(View.VISIBLE);
                    mTacho.setVisibility(View.VISIBLE);
                } else {
                    CommandSend(0);
                }
                break;
            //-------------------------------------------------------------------------
            case R.id.button04:
                if (mButton04.isChecked()) {
                    CommandSend(5);
                    mProgress02.setVisibility(View.VISIBLE);
                } else {
                    CommandSend(0);
                }
                break;
            //-------------------------------------------------------------------------
            case R.id.button05:
                // The OK image stays hidden until PickupTestFinish handles the reply.
                if (mButton05.isChecked()) {
                    CommandPickup(1);
                    mProgress03.setVisibility(View.VISIBLE);
                    mImageOk.setVisibility(View.INVISIBLE);
                } else {
                    CommandPickup(0);
                    mProgress03.setVisibility(View.INVISIBLE);
                    mImageOk.setVisibility(View.INVISIBLE);
                }
                break;
            //-------------------------------------------------------------------------
            case R.id.button06:
                // ButtonSelect follows so that the Max button tracks this toggle.
                if (mButton06.isChecked()) {
                    CommandMonitorStart();
                } else {
                    CommandMonitorFinish();
                }
                ButtonSelect();
                break;
            //-------------------------------------------------------------------------
            case R.id.button07:
                // SetMax sets EditFLG, and ButtonSelect then enables the setting button.
                SetMax();
                ButtonSelect();
                break;
            case R.id.button09:
                // SetSetting clears EditFLG, so the setting button is disabled again until the
                // next SetMax.
                SetSetting();
                ButtonSelect();
                break;
            default:
                break;
        }
    }

    // ***********************************************************************
//                     ボタンの有効・無効設定
// ***********************************************************************
    private void ButtonSelect() {
        // The test and monitor buttons need a service. Buttons 07 and 09 are handled separately
        // below.
        if (Global.BluetoothService != null) {
            mButton00.setEnabled(true);
            mButton01.setEnabled(true);
            mButton02.setEnabled(true);
            mButton03.setEnabled(true);
            mButton04.setEnabled(true);
            mButton05.setEnabled(true);
            mButton06.setEnabled(true);
        } else {
            mButton00.setEnabled(false);
            mButton01.setEnabled(false);
            mButton02.setEnabled(false);
            mButton03.setEnabled(false);
            mButton04.setEnabled(false);
            mButton05.setEnabled(false);
            mButton06.setEnabled(false);
        }
        //-------------------------------------------------------------------------
        if (mButton06.isChecked()) {
            mButton07.setEnabled(true);
        } else {
            mButton07.setEnabled(false);
        }
        //-------------------------------------------------------------------------
        if (EditFLG) {
            mButton09.setEnabled(true);
        } else {
            mButton09.setEnabled(false);
        }
    }

    //*************************************************************************
//                         大気圧VC表示処理
    //*************************************************************************
    private void MonitorVC() {
        int VCvalue;
        // The VC reading is read as a 16-bit field at offset 11 of the monitor frame.
        VCvalue = Global.BufToShort(mReadBuffer, 11);
        mText00.setText(String.valueOf(VCvalue) + " ");
        // The index is advanced before the store. After CommandMonitorStart sets LoadCnt to 0, the
        // first reading goes to slot 1 and the tenth to slot 0, and later readings overwrite the
        // oldest.
        LoadCnt++;
        if (LoadCnt == 10) LoadCnt = 0;
        LoadValue[LoadCnt] = VCvalue;
    }

    //*************************************************************************
//                         Max取得処理
//*************************************************************************
    private void SetMax() {
        // The maximum starts at 0. LoadValue is never cleared, so slots not yet filled in this run
        // hold 0 or readings from an earlier run.
        int MaxVC = 0;
        for (int i = 0; i < 10; i++) {
            if (MaxVC < LoadValue[i]) MaxVC = LoadValue[i];
        }
        mText01.setText(String.valueOf(MaxVC) + " ");
        EditFLG = true;
    }

    //*************************************************************************
//                         設定ボタン処理
//*************************************************************************
    private void SetSetting() {
        // Parses the setting text, which comes from SetMax or onCreate, after trimming the
        // trailing space both of them append.
        int LoadValue = Integer.parseInt(mText01.getText().toString().trim());

        // The value is sent to the device first, then kept in the shared SettingData, and
        // Global.EditInit is raised.
        CommandLoadValueSend(LoadValue);
        mSettingData.AtmPressure = LoadValue;
        EditFLG = false;

        Toast.makeText(this, "大気圧VCを設定しました", Toast.LENGTH_SHORT).show();
        Global.EditInit = true;
    }

    //*************************************************************************
//                             コマンド送信処理
//*************************************************************************
    private void write(byte[] buffer) {
        // The frame is dropped when DeviceAddress equals "" or no service exists.
        if (Global.DeviceAddress.equals("")) return;
        if (Global.BluetoothService == null) return;
        Global.BluetoothService.write(buffer);
    }

    //*************************************************************************
//                            テスト送信
//*************************************************************************
    private void CommandSend(int param) {
        // Frame layout: a two-byte length of 4 (the array size), command 53, and one parameter
        // byte.
        byte[] SendBuf = {4, 0, 53, (byte)param};
        write(SendBuf);
    }

    //*************************************************************************
//                            ピックアップテスト
//*************************************************************************
    private void CommandPickup(int onoff) {
        byte[] SendBuf = {4, 0, 54, (byte)onoff};
        write(SendBuf);
    }

    //*************************************************************************
//                            ピックアップテスト返送値
//*************************************************************************
    private void PickupTestFinish() {
        // The pickup reply carries the rpm as a 16-bit field at offset 3.
        int value = Global.BufToShort(mReadBuffer, 3);
        mRpm.setText(String.valueOf(value) + " RPM");
        // setChecked does not fire onClick, so clearing the toggle here sends no stop frame.
        mButton05.setChecked(false);
        mProgress03.setVisibility(View.INVISIBLE);
        mImageOk.setVisibility(View.VISIBLE);
        mRpm.setVisibility(View.VISIBLE);
    }

    //*************************************************************************
//                            大気圧VCモニター
//*************************************************************************
    private void CommandMonitorStart() {
        byte[] SendBuf = new byte[3];
        // Resetting LoadCnt restarts the ring position for the new monitor run.
        LoadCnt = 0;
        SendBuf[0] = 3;
        SendBuf[1] = 0;
        SendBuf[2] = 51;
        write(SendBuf);
    }

    //*************************************************************************
//                            大気圧VCモニター終了
//*************************************************************************
    private void CommandMonitorFinish() {
        // Same framing as CommandMonitorStart: a length of 3 followed by command 52.
        byte[] SendBuf = {3, 0, 52};
        write(SendBuf);
    }

    //*************************************************************************
//                            大気圧VC値を設定
//*************************************************************************
    private void CommandLoadValueSend(int LoadValue) {
        byte[] SendBuf = new byte[5];
        SendBuf[0] = 5;
        SendBuf[1] = 0;
        SendBuf[2] = 55;
        // The value fills the two bytes at offsets 3 and 4, which makes a 5-byte frame matching
        // the length in byte 0.
        Global.ShortToBuf(SendBuf, 3, LoadValue);
        write(SendBuf);
    }

}
