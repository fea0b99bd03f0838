/*
 * Sends up to three setting-data CSV files to the connected device over the shared
 * BluetoothService, and can clear the second and third map entries. The user fills three name
 * fields through FileListActivity, which returns a name for request code 1, 2 or 3. Confirming
 * through CheckDialog sends the first file that exists. Replies arrive in mHandler, which rebuilds
 * length-prefixed packets from the byte stream. Each reply with command byte 57 sends the next
 * file, and when no file remains the activity finishes. The write and clear buttons are enabled
 * only while Global.BluetoothService is set.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

public class EcuWriteActivity extends AppCompatActivity implements View.OnClickListener, CheckDialog.CheckDialogListener  {
    /**
     * Largest packet mHandler can collect. Reaching this count throws away the partial packet.
     */
    private static final int READBUFFERSIZE = 1280;

    private Globals Global;
    private SettingData mSettingData;
    private TextView mText00, mText01, mText02;
    private EditText mEdit00, mEdit01, mEdit02;
    private Button mButton00, mButton01, mButton02;
    private Button mButton03, mButton04, mButton05;
    private FragmentManager flagmentManager;
    private CheckDialog dialog;
    private String FolderName;
    /**
     * Index of the next name field to try, 0 to 2; the value 3 means every field has been handled.
     */
    private int WriteNo;
    /**
     * Set only when the reply-driven sequence runs out of files, so onPause() shows its message
     * only after such a run.
     */
    private boolean WriteFinish;
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    private int mReadBufferCounter = 0;
    private int mReadBufferLen = 0;
    /**
     * Created on the main thread, so BluetoothService messages are handled there and the read
     * buffer is only touched by that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] abyteRead;
            int iCount;
            boolean ret;

            switch (msg.what) {
                case BluetoothService.MESSAGE_STATECHANGE:

                switch (msg.arg1) {
                    case BluetoothService.STATE_NONE:
                    case BluetoothService.STATE_DISCONNECT_START:
                        break;

                    case BluetoothService.STATE_CONNECT_FAILED:
                        Toast.makeText(EcuWriteActivity.this,"Failed to connect to the device.", Toast.LENGTH_SHORT).show();
                        break;

                    case BluetoothService.STATE_CONNECTED:
                        ButtonSelect();
                        break;

                    // Clearing the global reference makes write() drop data and ButtonSelect()
                    // disable the send and clear buttons.
                    case BluetoothService.STATE_DISCONNECTED:
                        Global.BluetoothService = null;
                        ButtonSelect();
                        break;
                }
                break;

            case BluetoothService.MESSAGE_READ:

                abyteRead = (byte[])msg.obj;
                iCount = msg.arg1;

                // mReadBufferCounter carries over between messages, so one packet may span several
                // chunks, and one chunk may hold several packets.
                for(int i = 0; i < iCount; i ++) {
                    // 受信バッファサイズ以上になったらバッファリセット
                    if (mReadBufferCounter >= READBUFFERSIZE) {
                        // Returning also drops the rest of this chunk. The next byte that arrives
                        // starts a new packet at index 0.
                        mReadBufferCounter = 0;
                        return;
                    }

                    // 先頭データ時(命令)に、2バイト(PacketSize)
                    if (mReadBufferCounter == 0) {
                        // Resetting to 2 keeps a leftover length from the previous packet from
                        // matching while only one byte is stored.
                        mReadBufferLen = 2;
                    }

                    // 1バイトデータ取得
                    mReadBuffer[mReadBufferCounter] = abyteRead[i];
                    mReadBufferCounter++;

                    // 先頭2バイトからパケットサイズ割り出し
                    if(mReadBufferCounter == 2) {
                        // The value counts the whole packet, including these two bytes; the
                        // outgoing clear packet starts 0x05, 0x00 and is 5 bytes long. A value
                        // below 2 or above 1280 is never matched, so bytes pile up until the
                        // overflow reset.
                        mReadBufferLen = Global.BufToShort (mReadBuffer, 0);
                    }

                    // パケットサイズまでデータ取得できたら処理する
                    if(mReadBufferCounter == mReadBufferLen) {

                        // 命令コードにより分岐
                        switch(mReadBuffer[2]){

                            // A reply to a settings write sends the next file in the chain. When
                            // SettingDataWrite() finds none, the run is marked finished and the
                            // screen closes.
                            case 57:
                                // 設定データ書き込み受信
                                ret = SettingDataWrite();
                                if(ret == false) {
                                    WriteFinish = true;
                                    finish();
                                }
                                break;

                            default:
                                break;
                        }

                        // Applies to every packet, whatever its command, so the next byte is read
                        // as the start of a new length prefix.
                        mReadBufferCounter = 0;
                    }
                }
                break;
        }
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecuwrite);

        mText00 = findViewById(R.id.text00);
        mText01 = findViewById(R.id.text01);
        mText02 = findViewById(R.id.text02);
        mEdit00 = findViewById(R.id.edit00);
        mEdit01 = findViewById(R.id.edit01);
        mEdit02 = findViewById(R.id.edit02);
        mButton00 = findViewById(R.id.button00);
        mButton01 = findViewById(R.id.button01);
        mButton02 = findViewById(R.id.button02);
        mButton03 = findViewById(R.id.button03);
        mButton04 = findViewById(R.id.button04);
        mButton05 = findViewById(R.id.button05);

        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);
        mButton02.setOnClickListener(this);
        mButton03.setOnClickListener(this);
        mButton04.setOnClickListener(this);
        mButton05.setOnClickListener(this);

        Global = (Globals)getApplication();
        mSettingData = Global.getSettingData();

        // Sends replies from the existing connection to this screen's handler; without this they
        // would still go to the previous screen.
        if(Global.BluetoothService != null) Global.BluetoothService.setHandler(mHandler);

        mText00.setText(Global.MapName[0].trim());
        mText01.setText(Global.MapName[1].trim());
        mText02.setText(Global.MapName[2].trim());

        flagmentManager = getSupportFragmentManager();
        dialog = new CheckDialog();
        dialog.setOnClickListener(this);

        // Each visit starts from the first name field.
        WriteNo = 0;
        WriteFinish = false;
        ButtonSelect();

        // 外部ストレージ状態確認
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "ファイル読込できません。USBを外してください", Toast.LENGTH_SHORT).show();
            finish();
        }
        SetupDirectry();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(WriteFinish)Toast.makeText(this, "セッティングデータを書込みました", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // Request codes 1 to 3 tell onActivityResult() which of the three name fields gets the
            // chosen file.
            case R.id.button00:
                intent = new Intent(getApplicationContext(), FileListActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.button01:
                intent = new Intent(getApplicationContext(), FileListActivity.class);
                startActivityForResult(intent, 2);
                break;
            case R.id.button02:
                intent = new Intent(getApplicationContext(), FileListActivity.class);
                startActivityForResult(intent, 3);
                break;
            case R.id.button03:
                // One CheckDialog instance is reused. Its message is changed before each show(),
                // and the tag tells onDialogPositiveClick() which action was confirmed.
                dialog.setMessage("セッティングデータを書込みますか？");
                dialog.show(flagmentManager, "write");
                break;
            case R.id.button04:
                dialog.setMessage("マップ２:" + mText01.getText().toString().trim() + "を解除しますか？");
                dialog.show(flagmentManager, "delete2");
                break;
            case R.id.button05:
                dialog.setMessage("マップ３:" + mText02.getText().toString().trim() + "を解除しますか？");
                dialog.show(flagmentManager, "delete3");
                break;
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        boolean ret;
        // A cleared map name becomes 32 spaces, the same space-padded form the settings file name
        // is written in.
        byte[] dataMap = new byte[32];
        Arrays.fill(dataMap,(byte)0x20);
        String tag = dialog.getTag();

        switch (tag) {
            case "write":
                // Sends only the first existing file; the rest follow one per reply through
                // mHandler. If no named file exists, the screen closes at once.
                ret = SettingDataWrite();
                if(ret == false) finish();
                break;
            case "delete2":
                // The map numbers sent are 1 and 2 for the entries the dialog calls map 2 and map
                // 3.
                CommandMapDelete(1);
                mText01.setText("");
                Global.MapName[1] = new String(dataMap);
                break;
            case "delete3":
                CommandMapDelete(2);
                mText02.setText("");
                Global.MapName[2] = new String(dataMap);
                break;
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        String filename;
        switch( requestCode )
        {
            // A cancelled pick leaves the field unchanged, because FileListActivity sets
            // RESULT_CANCELED until a file is clicked.
            case 1: if( RESULT_OK == resultCode )
                {
                    filename =  data.getStringExtra("FileName");
                    mEdit00.setText( filename );
                }
                break;
            case 2: if( RESULT_OK == resultCode )
                {
                    filename =  data.getStringExtra("FileName");
                    mEdit01.setText( filename );
                }
                break;
            case 3: if( RESULT_OK == resultCode )
                {
                    filename =  data.getStringExtra("FileName");
                    mEdit02.setText( filename );
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    // ボタンの有効・無効設定
    private void ButtonSelect(){
        // Only the send and clear buttons depend on the connection; the three file pickers stay
        // enabled.
        if(Global.BluetoothService != null) {
            mButton03.setEnabled(true);
            mButton04.setEnabled(true);
            mButton05.setEnabled(true);
        } else {
            mButton03.setEnabled(false);
            mButton04.setEnabled(false);
            mButton05.setEnabled(false);
        }
            }

    private void SetupDirectry() {
        File file = new File(Environment.getExternalStorageDirectory(),"SP_TDC");
        if(!file.exists()){
            file.mkdir();
        }
        FolderName = file.getPath();
    }

    /**
     * Starting at WriteNo, looks for the next non-empty name whose CSV exists. It loads that file
     * through Global, stamps the name, date and time into the shared SettingData, then encodes and
     * sends it. It returns false, with WriteNo set to 3, when no file remains. For example, with
     * fields "A", "" and "C", where both CSVs exist: the first call sends A as slot 0, the next
     * call skips the empty field and sends C as slot 2, and a third call returns false.
     */
    private boolean SettingDataWrite() {
        String filename = new String();
        boolean ret = false;
        int i, wlen;
        byte[] SendBuf;

        // Once all three fields are used up, later replies cannot start another send.
        if (WriteNo >= 3) return false;

        for(i = WriteNo; i <3; i ++) {
            switch (i) {
                case 0: filename = mEdit00.getText().toString().trim();
                    break;
                case 1: filename = mEdit01.getText().toString().trim();
                    break;
                case 2: filename = mEdit02.getText().toString().trim();
                    break;
            }
            if(filename.equals("")) continue;
            File file = new File(FolderName + "/" + filename + ".csv");
            if (file.exists()){
                ret = true;
                WriteNo = i;
                break;
            }
        }
        if(ret == false) {
            WriteNo = 3;
            return false;
        }

        // 設定データ呼び出し
        Global.SettingFileLoad(FolderName + "/" + filename + ".csv");

        // 設定データファイル名書き込み
        byte[] fname = filename.getBytes();
        // The name is space-padded and cut at 32 bytes; "ABC" becomes 3 bytes followed by 29
        // spaces. The cut counts encoded bytes, not characters.
        Arrays.fill(mSettingData.FileName,(byte)0x20);
        int nameLength = fname.length;
        if(nameLength > 32) nameLength = 32;
        System.arraycopy(fname, 0, mSettingData.FileName, 0, nameLength);

        // 設定データ日付、時刻を上書き
        // 日付書き込み
        byte[] dateData = (DateFormat.format("yyyy/MM/dd",Calendar.getInstance()).toString()).getBytes();
        // The pattern "yyyy/MM/dd" gives exactly 10 characters, and "kk:mm" below gives 5, which
        // are the counts copied.
        System.arraycopy(dateData, 0, mSettingData.Date, 0, 10);

        // 時刻書き込み
        byte[] timeData = (DateFormat.format("kk:mm",Calendar.getInstance()).toString()).getBytes();
        System.arraycopy(timeData, 0, mSettingData.Time, 0, 5);

        // The slot index is the field's position, not the count of files sent so far. Only the
        // returned length is copied out, so the send carries no stale bytes from earlier, longer
        // encodings.
        wlen = Global.SetSettingData(WriteNo, mWriteBuffer);
        SendBuf = new byte[wlen];
        System.arraycopy(mWriteBuffer, 0, SendBuf, 0, wlen);
        write(SendBuf);
        // Advanced after sending, so the next call starts from the following field.
        WriteNo++;

        return true;
    }

    private void CommandMapDelete(int no) {
        byte MapNo = (byte)no;
        // The first two bytes, 0x05 and 0x00, match the packet's 5-byte size; 0x32 is the command
        // byte, then the map number, then a fixed 0x44.
        byte[] SendBuf = {0x05, 0x00, 0x32, MapNo, 0x44};
        write(SendBuf);
    }

    private void write(byte[] data) {
        // Data is dropped silently when no device address is stored or no service exists.
        // BluetoothService.write() also drops it unless the link is connected.
        if(Global.DeviceAddress.equals("")) {
            return;
        }

        if(Global.BluetoothService == null) {
            return;
        }
        Global.BluetoothService.write(data);
    }
}
