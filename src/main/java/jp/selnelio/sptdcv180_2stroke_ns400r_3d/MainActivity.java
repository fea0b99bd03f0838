/*
 * Drives the main screen of an app that talks to a device over Bluetooth: it connects, downloads
 * the setting data for three maps, switches the active map and opens the monitoring, test,
 * writing, editing and file screens. Button taps go through onClick. Actions that would drop
 * unsaved edits (Global.EditInit, EditIntakeMap, EditMap) first show CheckDialog, and its answer
 * comes back by tag to onDialogPositiveClick or onDialogNegativeClick. BluetoothService reports
 * connection states and incoming bytes to mHandler, which builds length-prefixed frames and
 * handles each one by its third byte. Shared state lives in the Globals application object, and
 * ButtonSelect redraws every button from it after each change.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Also acts as CheckDialog's listener, so one dialog instance serves every confirmation and the
 * tag passed to show() tells the callbacks which action was asked for.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, CheckDialog.CheckDialogListener {

    // Intent request codes
    private static final int REQUEST_ENABLEBLUETOOTH = 101;
    /**
     * Request code for BluetoothListActivity; its OK result carries the chosen address in the
     * DEVICE_ADDRESS extra.
     */
    private static final int REQUEST_CONNECTDEVICE = 102;
    /**
     * Permission request codes, matched again in onRequestPermissionsResult to decide which denial
     * message to show.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 103;
    private static final int REQUEST_FILEACCESS_PERMISSIONS = 104;

    /**
     * Capacity of the receive frame buffer; the counter resets on reaching it, so a longer frame
     * is dropped.
     */
    private static final int READBUFFERSIZE = 1280;

    // Fragment Manager
    private FragmentManager flagmentManager;

    // AlertDialog
    private CheckDialog dialog;

    // メッセージ
    private final Handler mHandler = new Handler() {

        // Runs on the main thread, because the Handler is built as a field while the activity is
        // constructed, so it can touch views directly. Two message kinds arrive:
        // MESSAGE_STATECHANGE with the new state in arg1, and MESSAGE_READ with a byte array in
        // obj and its valid length in arg1.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case BluetoothService.MESSAGE_STATECHANGE:    /* 状態変化 */
                    switch (msg.arg1) {
                        // A failed attempt leaves the toggle unchecked (onClick already unchecked
                        // it), re-enables it and stops the progress indicator so the user can try
                        // again.
                        case BluetoothService.STATE_CONNECT_FAILED:    /* 接続失敗 */
                            Toast.makeText(MainActivity.this, "接続できませんでした.", Toast.LENGTH_SHORT).show();
                            Global.BluetoothConnect = false;
                            mButton00.setEnabled(true);
                            ButtonSelect();
                            ProgressBarON = false;
                            invalidateOptionsMenu();
                            break;
                        // The connect toggle is checked only here, once the link is up. On the
                        // first connection the download of setting data starts with map MapReadNo;
                        // if all maps were already received, only the screen is refreshed and the
                        // indicator stopped.
                        case BluetoothService.STATE_CONNECTED:    /* 接続完了 */
                            Global.BluetoothConnect = true;
                            mButton00.setChecked(true);
                            mButton00.setEnabled(true);
                            if (!Global.SettingDataReceive) {
                                RequestSettingData();
                            } else {
                                ButtonSelect();
                                ProgressBarON = false;
                                invalidateOptionsMenu();
                            }
                            break;
                        // Only unchecks the toggle; the shared flags are reset in the
                        // STATE_DISCONNECTED case.
                        case BluetoothService.STATE_CONNECTION_LOST:
                            // 切断された
                            Toast.makeText(MainActivity.this, "切断されました", Toast.LENGTH_SHORT).show();
                            mButton00.setChecked(false);
                            break;
                        // Clearing the service lets connect() build a new one next time. Setting
                        // SettingDataReceive to false and MapReadNo to 0 makes the next connection
                        // download every map again, starting from map 0.
                        case BluetoothService.STATE_DISCONNECTED:    /* 切断完了 */
                            mButton00.setEnabled(true);
                            Global.BluetoothService = null;
                            Global.BluetoothConnect = false;
                            Global.SettingDataReceive = false;
                            MapReadNo = 0;
                            ButtonSelect();
                            break;
                    }
                    break;

                // Bytes can arrive split or joined across messages, so they are appended to
                // mReadBuffer one at a time and mReadBufferCounter carries over between messages.
                case BluetoothService.MESSAGE_READ:    /* 受信データ */
                    byte[] abyteRead = (byte[]) msg.obj;
                    int iCountBuf;

                    iCountBuf = msg.arg1;
                    for (int i = 0; i < iCountBuf; i++) {
                        // Guards against overrun: the partial frame is thrown away and the rest of
                        // this chunk is skipped, because break leaves the loop.
                        if (mReadBufferCounter >= READBUFFERSIZE) {
                            mReadBufferCounter = 0;
                            break;
                        }
                        // Until both header bytes are in, the expected length is 2, so the
                        // completion check below cannot fire on the first byte.
                        if (mReadBufferCounter == 0) mReadBufferLen = 0x0002;    /* 最初にデフォルトとして2を指定 */
                        mReadBuffer[mReadBufferCounter] = abyteRead[i];
                        mReadBufferCounter++;
                        // After two bytes, Global.BufToShort reads the header as the frame length.
                        // The frame completes when the counter equals that value, so the length
                        // counts the header too: a value of 4 means two header bytes, a type byte
                        // and one data byte.
                        if (mReadBufferCounter == 2) {
                            mReadBufferLen = Global.BufToShort(mReadBuffer, 0);
                        }
                        // A complete frame is handled by its third byte: 49 carries one map's
                        // setting data and, while maps remain, triggers the request for the next
                        // one; 57 confirms a map change. Other types are ignored, and the counter
                        // resets so the next byte starts a new frame.
                        if (mReadBufferCounter == mReadBufferLen) {
                            if (mReadBuffer[2] == 49) {
                                boolean ret = SettingDataRead(iCountBuf);
                                if (ret) RequestSettingData();
                            }
                            if (mReadBuffer[2] == 57) {
                                onMapChange();
                            }
                            mReadBufferCounter = 0;
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Holds the frame being built; index 2 is the frame type and, for setting data frames, index 3
     * is the map number.
     */
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    /**
     * Bytes of the current frame received so far; 0 means the next byte starts a new frame.
     */
    private int mReadBufferCounter = 0;
    /**
     * Expected total length of the current frame, taken from its first two bytes.
     */
    private int mReadBufferLen = 0;

    // コントロールID
    private ToggleButton mButton00;
    private Button mButton01;
    private Button mButton02;
    private Button mButton03;
    private ToggleButton mButton10;
    private ToggleButton mButton11;
    private ToggleButton mButton12;

    private Button mButton99;    // 停止ボタン

    // スクリーンサイズ
    private int DisplayWidth; // スクリーンの幅ピクセル
    private int DisplayHeight; // スクリーンの高さピクセル
    private float DisplayDensity; // density衝の倍率
    private float scale;

    // アプリ内のオブジェクト
    private Globals Global;

    // マップデータ格納変数
    private SettingData mSettingData;
    /**
     * Per-map setting data from Globals, indexed by map number 0 to 2; onMapChange copies the
     * selected entry into mSettingData.
     */
    private SettingData[] mMapData;
    /**
     * Map whose setting data is requested next during the download after connecting; reset to 0 on
     * disconnect.
     */
    private int MapReadNo;

    private Button mButton04;
    private Button mButton05;
    private Button mButton06;
    private Button mButton07;
    private Button mButton08;


    // プログレスバー
    private boolean ProgressBarON = false;

    /**
     * Wires every button to onClick, takes the shared objects from Globals, paints the buttons and
     * gets the Bluetooth adapter. The activity closes if the phone has no adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the display awake while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // コントロールの初期化とイベントリスナーの登録

        mButton00 = findViewById(R.id.button00);
        mButton01 = findViewById(R.id.button01);
        mButton02 = findViewById(R.id.button02);
        mButton03 = findViewById(R.id.button03);

        mButton04 = findViewById(R.id.button04);
        mButton05 = findViewById(R.id.button05);
        mButton06 = findViewById(R.id.button06);
        mButton07 = findViewById(R.id.button07);
        mButton08 = findViewById(R.id.button08);

        mButton10 = findViewById(R.id.button10);
        mButton11 = findViewById(R.id.button11);
        mButton12 = findViewById(R.id.button12);

        mButton99 = findViewById(R.id.button99);    // 停止ボタン

        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);
        mButton02.setOnClickListener(this);
        mButton03.setOnClickListener(this);

        mButton04.setOnClickListener(this);
        mButton05.setOnClickListener(this);
        mButton06.setOnClickListener(this);
        mButton07.setOnClickListener(this);
        mButton08.setOnClickListener(this);

        mButton10.setOnClickListener(this);
        mButton11.setOnClickListener(this);
        mButton12.setOnClickListener(this);

        mButton99.setOnClickListener(this);

        // アプリ内のオブジェクト受け渡し
        Global = (Globals) this.getApplication();

        // Both are references returned by Globals, so the copy in onMapChange changes that same
        // returned object.
        mSettingData = Global.getSettingData();
        mMapData = Global.getMapData();
        MapReadNo = 0;

        // Fragment Manager
        flagmentManager = getSupportFragmentManager();

        // One dialog instance is reused for every confirmation; the tag given to show() tells the
        // callbacks which action to run.
        dialog = new CheckDialog();
        dialog.setOnClickListener(this);

        ButtonSelect();

        // ディスプレイサイズ取得
        DisplayWidth = this.getResources().getDisplayMetrics().widthPixels;
        DisplayHeight = this.getResources().getDisplayMetrics().heightPixels;
        DisplayDensity = this.getResources().getDisplayMetrics().density;

        // Bluetoothアダプタを取得
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        Global.BluetoothAdapter = bluetoothManager.getAdapter();
        // 端末がBluetooth非対応の場合
        if (Global.BluetoothAdapter == null) {
            Toast.makeText(this, R.string.bluetooth_is_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // From API 23 permissions are granted at run time; this storage request is separate from
        // the location request made on each resume.
        if (Build.VERSION.SDK_INT >= 23) {
            // 許可(パーミッション)のチェックが必要
            requestFileAccessPermission();
        }

    }

    /**
     * 再開処理
     */
    @Override
    protected void onResume() {
        // Runs on every return to this screen, so the location permission and Bluetooth-enabled
        // checks repeat after each child activity or app switch.
        super.onResume();
        requestBluetoothFeature();
    }

    /**
     * 一時停止処理
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 破棄処理
     */
    @Override
    protected void onDestroy() {
        // Closes the link when the activity is destroyed; the service is shared through Globals,
        // so it is cleared there too.
        super.onDestroy();
        // 終了するので接続を切断する
        if (Global.BluetoothService != null) {
            Global.BluetoothService.disconnect();
            Global.BluetoothService = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the key cannot close the main screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {

        Intent intent;

        switch (v.getId()) {
            // The ToggleButton has already flipped when onClick runs, so checked means the user
            // asks to connect. The toggle is unchecked again at once and disabled, and only
            // STATE_CONNECTED checks it. With unsaved edits, the dialog tagged connect asks first.
            case R.id.button00:
                mButton00.setEnabled(false);
                if (mButton00.isChecked()) {
                    mButton00.setChecked(false);
                    if ((!Global.EditInit) && (!Global.EditIntakeMap) && (!Global.EditMap)) {
                        ConnectButtonClick();
                    } else {
                        dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                        dialog.show(flagmentManager, "connect");
                    }
                } else {
                    disconnect();
                }
                break;
            // Screens opened by buttons 01 to 08 use request codes 1 to 8. onActivityResult has no
            // case for these, but it still refreshes the buttons on return.
            case R.id.button01:
                intent = new Intent(getApplicationContext(), MonitorActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.button02:
                intent = new Intent(getApplicationContext(), OperationTestActivity.class);
                startActivityForResult(intent, 2);
                break;
            case R.id.button03:
                // Writing to the ECU and loading a file both discard unsaved edits, so they ask
                // first when any edit flag is set.
                if ((!Global.EditInit) && (!Global.EditIntakeMap) && (!Global.EditMap)) {
                    intent = new Intent(getApplicationContext(), EcuWriteActivity.class);
                    startActivityForResult(intent, 3);
                } else {
                    dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                    dialog.show(flagmentManager, "ecuwrite");
                }
                break;
            case R.id.button04:
                intent = new Intent(getApplicationContext(), InitActivity.class);
                startActivityForResult(intent, 4);
                break;
            case R.id.button05:
                intent = new Intent(getApplicationContext(), IgMapActivity.class);
                startActivityForResult(intent, 5);
                break;
            case R.id.button06:
                if ((!Global.EditInit) && (!Global.EditIntakeMap) && (!Global.EditMap)) {
                    intent = new Intent(getApplicationContext(), FileLoadActivity.class);
                    startActivityForResult(intent, 6);
                } else {
                    dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                    dialog.show(flagmentManager, "fileload");
                }
                break;
            case R.id.button07:
                intent = new Intent(getApplicationContext(), FileSaveActivity.class);
                startActivityForResult(intent, 7);
                break;
            case R.id.button08:
                intent = new Intent(getApplicationContext(), IntakeMapActivity.class);
                startActivityForResult(intent, 8);
                break;
            // Checked after the click means a different map was picked. The toggle is unchecked in
            // MapSelect and stays disabled until the device confirms with a type 57 frame
            // (onMapChange), after which ButtonSelect checks it. A click that unchecks the already
            // selected map is undone by checking it again.
            case R.id.button10:
                mButton10.setEnabled(false);
                if (mButton10.isChecked()) {
                    if ((!Global.EditInit) && (!Global.EditIntakeMap) && (!Global.EditMap)) {
                        MapSelect(0);
                    } else {
                        dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                        dialog.show(flagmentManager, "mapchange0");
                    }
                } else {
                    mButton10.setChecked(true);
                    mButton10.setEnabled(true);
                }
                break;
            case R.id.button11:
                mButton11.setEnabled(false);
                if (mButton11.isChecked()) {
                    if ((!Global.EditInit) && (!Global.EditIntakeMap) && (!Global.EditMap)) {
                        MapSelect(1);
                    } else {
                        dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                        dialog.show(flagmentManager, "mapchange1");
                    }
                } else {
                    mButton11.setChecked(true);
                    mButton11.setEnabled(true);
                }
                break;
            case R.id.button12:
                mButton12.setEnabled(false);
                if (mButton12.isChecked()) {
                    if ((!Global.EditInit) && (!Global.EditIntakeMap) && (!Global.EditMap)) {
                        MapSelect(2);
                    } else {
                        dialog.setMessage("未保存のデータが破棄されます.続行しますか？");
                        dialog.show(flagmentManager, "mapchange2");
                    }
                } else {
                    mButton12.setChecked(true);
                    mButton12.setEnabled(true);
                }
                break;

            case R.id.button99:
                CommandStop();
                break;

            default:
                break;
        }

    }

    /**
     * Records the choice in Global.SelectMap before the device answers, then sends the change
     * command. The toggle stays unchecked, so it shows as pending until onMapChange.
     */
    private void MapSelect(int no) {

        switch (no) {
            case 0:
                mButton10.setChecked(false);
                break;
            case 1:
                mButton11.setChecked(false);
                break;
            case 2:
                mButton12.setChecked(false);
                break;
        }

        Global.SelectMap = no;
        CommandMapChange(Global.SelectMap);

    }

    /**
     * Maps the dialog tag to an action, clears all three edit flags because the user accepted
     * losing them, then runs the action that onClick held back. Example: tag mapchange1 gives id
     * 4, which runs MapSelect(1). An unknown tag leaves id at -1 and does nothing.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        int id = -1;

        switch (dialog.getTag()) {
            case "connect":
                id = 0;
                break;
            case "ecuwrite":
                id = 1;
                break;
            case "fileload":
                id = 2;
                break;
            case "mapchange0":
                id = 3;
                break;
            case "mapchange1":
                id = 4;
                break;
            case "mapchange2":
                id = 5;
                break;
        }

        Intent intent;

        switch (id) {
            case 0:    /* Connect */
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                ConnectButtonClick();
                break;
            case 1:    /* ECU Write */
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                intent = new Intent(getApplicationContext(), EcuWriteActivity.class);
                startActivityForResult(intent, 3);
                break;
            case 2:    /* File Load */
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                intent = new Intent(getApplicationContext(), FileLoadActivity.class);
                startActivityForResult(intent, 6);
                break;
            case 3:    /* Map Change */
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                MapSelect(0);
                break;
            case 4:    /* Map Change */
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                MapSelect(1);
                break;
            case 5:    /* Map Change */
                Global.EditInit = false;
                Global.EditIntakeMap = false;
                Global.EditMap = false;
                MapSelect(2);
                break;
            default:
                break;
        }
    }

    /**
     * Cancelling undoes the state left by onClick: the disabled connect toggle is re-enabled, and
     * for map changes ButtonSelect re-enables and re-checks the current map. A cancelled ecuwrite
     * or fileload needs nothing, since those buttons were not disabled.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        int id = -1;

        switch (dialog.getTag()) {
            case "connect":
                id = 0;
                break;
            case "mapchange0":
            case "mapchange1":
            case "mapchange2":
                id = 3;
                break;
        }

        switch (id) {
            case 0:    /* Connect */
                mButton00.setEnabled(true);
                break;
            case 3:    /* Map Change */
                ButtonSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the progress indicator, then asks the user to pick a device when no address is stored,
     * or connects to the stored one. The indicator is cleared on failure, on a cancelled pick, or
     * when all setting data has arrived.
     */
    private void ConnectButtonClick() {
        ProgressBarON = true;
        invalidateOptionsMenu();

        if (Global.DeviceAddress.equals("")) {
            Intent intent = new Intent(getApplicationContext(), BluetoothListActivity.class);
            startActivityForResult(intent, REQUEST_CONNECTDEVICE);
        } else {
            connect();
        }
    }

    /**
     * Called when any child activity returns. The handler is attached to the shared service first,
     * so connection and data messages come to this activity's handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Global.BluetoothService != null) Global.BluetoothService.setHandler(mHandler);
        switch (requestCode) {

            case REQUEST_CONNECTDEVICE:
                if (Activity.RESULT_OK == resultCode) {
                    // The chosen address is kept in Globals, so later connects skip the device
                    // list.
                    Global.DeviceAddress = data.getStringExtra("DEVICE_ADDRESS");
                    connect();
                } else {
                    // A cancelled pick clears the address and restores the connect toggle and the
                    // indicator.
                    Global.DeviceAddress = "";
                    mButton00.setChecked(false);
                    mButton00.setEnabled(true);
                    ProgressBarON = false;
                    invalidateOptionsMenu();
                }
                break;

            case REQUEST_ENABLEBLUETOOTH:
                // Bluetooth有効化要求
                if (resultCode == Activity.RESULT_CANCELED) {
                    //　有効化されなった
                    Toast.makeText(this, R.string.bluetooth_is_not_working, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                break;

            default:
                break;

        }
        // Every return refreshes the buttons, since the edit flags, map names or selected map in
        // Globals may have changed.
        ButtonSelect();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bluetooth機能の有効化要求
     */
    private void requestBluetoothFeature() {
        // The permission request is not awaited; the Bluetooth-enabled check runs right after it.
        if (Build.VERSION.SDK_INT >= 23) {
            // 許可(パーミッション)のチェックが必要
            requestLocationPermission();
        }
        // Bluetooth機能の有効化要求
        if (Global.BluetoothAdapter.isEnabled()) {
            return;
        }
        // Asks the system to turn Bluetooth on; if the user cancels, onActivityResult closes the
        // activity.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLEBLUETOOTH);
    }

    /**
     * 位置情報の許可を取得する
     */
    private void requestLocationPermission() {
        // Returns at once when the permission is already granted, so the request dialog appears
        // only while it is missing.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 許可が無いので許可を求めるダイアログを表示する
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION_PERMISSIONS);
    }

    /**
     * ファイルアクセスに許可を取得する
     */
    private void requestFileAccessPermission() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 許可が無いので許可を求めるダイアログを表示する
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_FILEACCESS_PERMISSIONS);
    }

    /**
     * ユーザによる許可が得られたかどうか確認する
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results cancel a request made while another was open; location is asked again on
        // the next resume.
        if (grantResults.length == 0) return;
        // Each request asks for a single permission, so only the first result is checked; a denial
        // closes the activity.
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSIONS:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.location_is_not_working,Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                break;
            case REQUEST_FILEACCESS_PERMISSIONS:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.fileaccess_is_not_working,Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Rebuilt after each invalidateOptionsMenu call; the progress item shows the indeterminate
     * progress view while ProgressBarON is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.progressbar, menu);
        if (ProgressBarON) {
            menu.findItem(R.id.menuitem_progress).setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            menu.findItem(R.id.menuitem_progress).setActionView(null);
        }
        return true;
    }

    /**
     * Redraws every button from Globals: map labels (default names when a name is blank), a marker
     * drawable on the editing buttons that have unsaved changes, which map toggle is checked, and
     * which buttons are enabled for the connection state.
     */
    private void ButtonSelect() {

        // Each label goes into text, textOn and textOff alike, so the toggle shows the same name
        // whether checked or not.
        if (Global.MapName[0].trim().equals("")) {
            mButton10.setText("マップ１");
            mButton10.setTextOn("マップ１");
            mButton10.setTextOff("マップ１");
        } else {
            mButton10.setText(Global.MapName[0].trim());
            mButton10.setTextOn(Global.MapName[0].trim());
            mButton10.setTextOff(Global.MapName[0].trim());
        }
        if (Global.MapName[1].trim().equals("")) {
            mButton11.setText("マップ２");
            mButton11.setTextOn("マップ２");
            mButton11.setTextOff("マップ２");
        } else {
            mButton11.setText(Global.MapName[1].trim());
            mButton11.setTextOn(Global.MapName[1].trim());
            mButton11.setTextOff(Global.MapName[1].trim());
        }
        if (Global.MapName[2].trim().equals("")) {
            mButton12.setText("マップ３");
            mButton12.setTextOn("マップ３");
            mButton12.setTextOff("マップ３");
        } else {
            mButton12.setText(Global.MapName[2].trim());
            mButton12.setTextOn(Global.MapName[2].trim());
            mButton12.setTextOff(Global.MapName[2].trim());
        }

        // Button 04 tracks EditInit, 08 tracks EditIntakeMap and 05 tracks EditMap.
        if (Global.EditInit) mButton04.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bikkuri, 0);
        else mButton04.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (Global.EditIntakeMap) mButton08.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bikkuri, 0);
        else mButton08.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        if (Global.EditMap) mButton05.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bikkuri, 0);
        else mButton05.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // A SelectMap value other than 0, 1 or 2 leaves the checks as they are.
        switch (Global.SelectMap) {
            case 0:
                mButton10.setChecked(true);
                mButton11.setChecked(false);
                mButton12.setChecked(false);
                break;
            case 1:
                mButton10.setChecked(false);
                mButton11.setChecked(true);
                mButton12.setChecked(false);
                break;
            case 2:
                mButton10.setChecked(false);
                mButton11.setChecked(false);
                mButton12.setChecked(true);
                break;
        }

        // While connected, the device buttons are on and file load (06) is off. Maps 2 and 3 can
        // be picked only if they have a name. Example: names "A", "" and "B" enable the first and
        // third map toggles but not the second.
        if (Global.BluetoothConnect) {
            mButton01.setEnabled(true);
            mButton02.setEnabled(true);
            mButton03.setEnabled(true);
            mButton05.setBackgroundResource(R.drawable.button_o);
            mButton06.setEnabled(false);
            mButton10.setEnabled(true);
            if (Global.MapName[1].trim().equals("")) mButton11.setEnabled(false);
            else mButton11.setEnabled(true);
            if (Global.MapName[2].trim().equals("")) mButton12.setEnabled(false);
            else mButton12.setEnabled(true);
            mButton99.setEnabled(true);
        } else {
            mButton01.setEnabled(false);
            mButton02.setEnabled(false);
            mButton03.setEnabled(false);
            mButton05.setBackgroundResource(R.drawable.button_g);
            mButton06.setEnabled(true);
            mButton10.setEnabled(false);
            mButton11.setEnabled(false);
            mButton12.setEnabled(false);
            mButton99.setEnabled(false);
        }
    }

    /*
     *
     *  Bluetooth制御サービスへの接続開始 アドレス指定
     *
     */
    private void connect() {
        // Does nothing when no address is stored or a service already exists, so a second tap
        // cannot start a second connection. The service is cleared on STATE_DISCONNECTED, which
        // allows connecting again.
        if (Global.DeviceAddress.equals("")) return;
        if (Global.BluetoothService != null) return;
        // デバイス情報の取得
        BluetoothDevice device = Global.BluetoothAdapter.getRemoteDevice(Global.DeviceAddress);
        // Bluetooth制御サービスを生成する。
        Global.BluetoothService = new BluetoothService(this, mHandler, device);
        // Bluetooth制御サービスへの接続を開始する。
        Global.BluetoothService.connect();
    }

    /*
     *
     *  Bluetooth制御サービスを切断する
     *
     */
    private void disconnect() {
        // The service stays in Globals until STATE_DISCONNECTED arrives and clears it.
        if (Global.BluetoothService == null) { return; }
        // Bluetooth制御サービスの切断
        Global.BluetoothService.disconnect();
    }

    /**
     * Bluetooth制御サービス経由でデータ送信
     *
     * @param data 送信データ
     */
    private void write(byte[] data) {
        // Sending does nothing while there is no service.
        if (Global.BluetoothService == null) return;
        Global.BluetoothService.write(data);
    }

    /**
     * 設定データの読み出し要求を送信
     *
     */
    private void RequestSettingData() {
        // Request frame: bytes 0 and 1 hold 4 and 0, the frame length; byte 2 is type 49 and byte
        // 3 the wanted map. The device's type 49 reply goes to SettingDataRead, which may ask for
        // the next map.
        byte[] SendBuf = new byte[4];
        SendBuf[0] = 4;
        SendBuf[1] = 0;
        SendBuf[2] = 49;
        SendBuf[3] = (byte) MapReadNo;
        write(SendBuf);
    }

    /**
     * マップ切替コマンドを送信
     *
     */
    private void CommandMapChange(int no) {
        // Same 4-byte layout with type 57 and the map number; the device's type 57 reply triggers
        // onMapChange.
        byte[] SendBuf = new byte[4];
        SendBuf[0] = 4;
        SendBuf[1] = 0;
        SendBuf[2] = 57;
        SendBuf[3] = (byte) no;
        write(SendBuf);
    }

    /**
     * Handles the device's confirmation: loads the selected map's stored data into the working
     * settings, re-enables the toggle that onClick disabled, and redraws so that toggle becomes
     * checked.
     */
    private void onMapChange() {
        mSettingData.Copy(mMapData[Global.SelectMap]);
        switch (Global.SelectMap) {
            case 0: mButton10.setEnabled(true); break;
            case 1: mButton11.setEnabled(true); break;
            case 2: mButton12.setEnabled(true); break;
        }
        ButtonSelect();
    }

    /**
     * Stores one received map through Global.GetSettingData and decides whether to go on. Trace:
     * after connecting, map 0 is requested; its reply sets MapReadNo to 0, which is then raised to
     * 1 and requested; map 1's reply leads to a request for 2; map 2's reply ends the download,
     * sets SettingDataReceive and stops the indicator. The map number is read from the reply, not
     * from the request.
     */
    private boolean SettingDataRead(int len) {
        MapReadNo = mReadBuffer[3];
        Global.GetSettingData(mReadBuffer);
        // 最後のマップまで受信したら完了
        if (MapReadNo == 2) {
            ProgressBarON = false;
            invalidateOptionsMenu();
            ButtonSelect();
            Global.SettingDataReceive = true;
            return false;
        }
        MapReadNo++;
        return true;
    }

    /**
     * Three-byte frame with length 3, type 90 and no data.
     */
    private void CommandStop() {
        byte[] SendBuf = new byte[3];
        SendBuf[0] = 3;
        SendBuf[1] = 0;
        SendBuf[2] = 90;
        write(SendBuf);
    }

}
