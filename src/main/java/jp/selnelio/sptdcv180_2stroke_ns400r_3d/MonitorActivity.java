/*
 * Drives a dashboard screen that draws four gauges from data frames received over Bluetooth and
 * can record each frame to a CSV file. In onCreate, two background timers are started: the first
 * (500) plays the opening sweep of every gauge, and the second (1500, which is 500 plus the two
 * 500 ms halves of that sweep) sends the start command. mHandler collects incoming bytes into
 * length-prefixed frames, and setMeter turns each frame that carries the '3' command byte into
 * shared values on Globals, pointer angles, bar widths and text. The layout is fitted to a
 * 1184×602 design once the window first gains focus, and the resulting scale is reused by the
 * opening animation.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class MonitorActivity extends AppCompatActivity implements View.OnClickListener {

    //グローバル定数
    private final static int READBUFFERSIZE = 256 * 5;  //受信バッファサイズ

    //グローバル変数
    private Globals Global;
    private SettingData mSettingData;
    private int DisplayWidth;           //ディスプレイ幅
    private int DisplayHeight;          //ディスプレイ高さ
    private float DisplayDensity;       //ディスプレイ密度

    private ImageView mPanel;                 //パネルイメージ
    private ImageView mPanelLight;            //パネルイルミネーション
    private ImageView mLoadPonter;            //負荷率計メーター
    private ImageView mRpmPonter;             //回転速度計メーター
    private ImageView mIgnitionBar;           //点火時期スケール
    private ImageView mVoltsBar;              //電圧ゲージスケール
    private ImageView mAtacOn;                //A/TAC ON表示

    private TextView mIgnition;               //デジタル表示
    private TextView mLoad;                   //デジタル表示
    private TextView mRpm;                    //デジタル表示
    private TextView mVolts;                  //デジタル表示
    private ToggleButton mButton00;           //ボタン00
    private Button mButton99;                 //ボタン99

    private BackgroundTimer tmr1;

    /**
     * Fits each gauge image to its design size, then sweeps it once. The image matrix factor is
     * the design width times scale divided by the view's current width; for example, with scale
     * 1.5 and a 370 px wide load pointer view, f = 1.5·185/370 = 0.75. It reads scale, which
     * onWindowFocusChanged computes.
     */
    private BackgroundTimer.onTimerListener Timer1Listener() {
        return new BackgroundTimer.onTimerListener() {

            public void onTimer() {

                Matrix mat;
                float f;

                //スケール設定
                mat = mLoadPonter.getImageMatrix();                         //負荷率計
                f = scale * 185f / mLoadPonter.getWidth();
                mat.reset(); mat.postScale(f, f);
                mLoadPonter.setImageMatrix(mat);
                mLoadPonter.setTranslationX(scale * 756f);
                mLoadPonter.setTranslationY(scale * 351f);
                mat = mRpmPonter.getImageMatrix();                          //回転速度計
                f = scale * 244f / mRpmPonter.getWidth();
                mat.reset(); mat.postScale(f, f);
                mRpmPonter.setImageMatrix(mat);
                mRpmPonter.setTranslationX(scale * 186f);
                mRpmPonter.setTranslationY(scale * 321f);
                mat = mIgnitionBar.getImageMatrix();                        //点火時期スケール
                f = scale * 200f / mIgnitionBar.getWidth();
                mat.reset(); mat.postScale(f, f);
                mIgnitionBar.setImageMatrix(mat);
                mIgnitionBar.setTranslationX(scale * 700.5f);
                mIgnitionBar.setTranslationY(scale * 49f);
                mat = mVoltsBar.getImageMatrix();                           //電圧計スケール
                f = scale * 160f / mVoltsBar.getWidth();
                mat.reset(); mat.postScale(f, f);
                mVoltsBar.setImageMatrix(mat);
                mVoltsBar.setTranslationX(scale * 960.5f);
                mVoltsBar.setTranslationY(scale * 49f);

                //メーター類を表示
                mLoadPonter.setAlpha(1f); mRpmPonter.setAlpha(1f);
                mIgnitionBar.setAlpha(1f); mVoltsBar.setAlpha(1f);

                //Pivot設定
                setPivot(mLoadPonter, scale * 185f, scale * 6f);
                setPivot(mRpmPonter, scale * 244f, scale * 6f);
                setPivot(mIgnitionBar, scale * 0f, scale * 0f);
                setPivot(mVoltsBar, scale * 0f, scale * 0f);

                //イグニッションオン時のメーターアニメーション（往復）
                OpenningAnimation(mLoadPonter, -54, 180);               //負荷率計
                OpenningAnimation(mRpmPonter, -44, 180);                //回転速度計
                OpenningAnimationBar(mIgnitionBar);                     //点火時期スケール
                OpenningAnimationBar(mVoltsBar);                        //電圧計スケール
                OpenningText(mIgnition); OpenningText(mLoad);
                OpenningText(mRpm); OpenningText(mVolts);
                OpenningAlpha(mPanelLight);                             //パネルイルミネーション

            }

        };
    }

    private BackgroundTimer tmr2;

    /**
     * Fires after the opening sweep, marks the monitor as started so onResume repeats the start
     * command, and sends the command only while a Bluetooth service exists.
     */
    private BackgroundTimer.onTimerListener Timer2Listener() {
        return new BackgroundTimer.onTimerListener() {

            public void onTimer() {

                MonitorStart = true;

                if (Global.BluetoothService != null) CommandStart();    //スタートコマンド送信

            }

        };
    }

    /**
     * Sets both pivots through a zero-duration animator on the "pivotX"/"pivotY" properties, so
     * the change applies as soon as the animator starts.
     */
    private void setPivot(ImageView Obj, float x, float y) {
        PropertyValuesHolder h1 = PropertyValuesHolder.ofFloat("pivotX", x);
        PropertyValuesHolder h2 = PropertyValuesHolder.ofFloat("pivotY", y);
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(Obj, h1, h2);
        a.setDuration(0); a.start(); Obj.invalidate();
    }

    /**
     * Rotates from st to en in 500 ms, then back to st in another 500 ms, for a 1000 ms round
     * trip.
     */
    private void OpenningAnimation(ImageView Obj, float st, float en) {
        ObjectAnimator a1 = ObjectAnimator.ofFloat(Obj, "rotation", st, en);
        a1.setDuration(500);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(Obj, "rotation", en, st);
        a2.setDuration(500);
        AnimatorSet as=new AnimatorSet();
        as.playSequentially(a1, a2);
        as.start();
    }

    /**
     * Same 1000 ms round trip as the pointers, but on scaleX, so the bar grows to full width and
     * shrinks back to nothing.
     */
    private void OpenningAnimationBar(ImageView Obj) {
        ObjectAnimator a1 = ObjectAnimator.ofFloat(Obj, "scaleX", 0, 1);
        a1.setDuration(500);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(Obj, "scaleX", 1, 0);
        a2.setDuration(500);
        AnimatorSet as=new AnimatorSet();
        as.playSequentially(a1, a2);
        as.start();
    }

    /**
     * Fades the view from transparent to fully opaque over 1000 ms; OpenningText does the same for
     * a TextView.
     */
    private void OpenningAlpha(ImageView Obj) {
        ObjectAnimator a1 = ObjectAnimator.ofFloat(Obj, "alpha", 0, 1);
        a1.setDuration(1000);
        AnimatorSet as=new AnimatorSet();
        as.playSequentially(a1);
        as.start();
    }

    private void OpenningText(TextView Obj) {
        ObjectAnimator a1 = ObjectAnimator.ofFloat(Obj, "alpha", 0, 1);
        a1.setDuration(1000);
        AnimatorSet as=new AnimatorSet();
        as.playSequentially(a1);
        as.start();
    }

    /**
     * Ratio between the panel's on-screen size and the 1184×602 design coordinates that every
     * position, size and text height in this class is written in.
     */
    private float scale;                        //表示フリースケール縮尺
    /**
     * Keeps the focus-driven layout from running more than once, even when focus returns after a
     * dialog or a resume.
     */
    private boolean ActivityInit;               //アクティビティ内初期化フラグ
    /**
     * True once the start command has been due (timer 2 fired, or a pause cancelled it), so
     * onResume knows to send it again.
     */
    private boolean MonitorStart;

    //アクティビティが生成されるとき
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);

        //画面スリープしない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //変数初期化
        mPanel = findViewById(R.id.imageView_Panel);
        mPanelLight = findViewById(R.id.imageView_PanelLight);
        mAtacOn = findViewById(R.id.imageView_AtacOn);
        mLoadPonter = findViewById(R.id.imageView_loadpointer);
        mRpmPonter = findViewById(R.id.imageView_rpmpointer);
        mIgnitionBar = findViewById(R.id.imageView_ignitionbar);
        mVoltsBar = findViewById(R.id.imageView_voltsbar);
        mIgnition = findViewById(R.id.textView_ignition);
        mLoad = findViewById(R.id.textView_load);
        mRpm = findViewById(R.id.textView_rpm);
        mVolts = findViewById(R.id.textView_volts);
        mButton00 = findViewById(R.id.button00);
        mButton99 = findViewById(R.id.button99);
        mButton00.setOnClickListener(this);
        mButton99.setOnClickListener(this);

        DisplayWidth = getResources().getDisplayMetrics().widthPixels;
        DisplayHeight = getResources().getDisplayMetrics().heightPixels;
        DisplayDensity = getResources().getDisplayMetrics().density;

        //設定データの読み込み、グローバル変数にも値をセット
        Global = ((Globals)getApplication());
        mSettingData = Global.getSettingData();

        //ストレージマウントチェック
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, "ファイル読込できません。USBを外してください", Toast.LENGTH_SHORT).show();
            finish();
        }

        //ログディレクトリチェック
        SetupDirectry();

        //変数初期化
        MonitorStart = false;

        //変数初期化
        ActivityInit = false;

        //ハンドラーをセット
        if (Global.BluetoothService != null) {
            // Routes the service's read and state messages to mHandler, which runs on the main
            // thread that created it, so it can touch views directly.
            Global.BluetoothService.setHandler(mHandler);
        }

        //OpenningAnimationを実行
        tmr1 = new BackgroundTimer();
        tmr1.setonTimerListener(Timer1Listener());
        tmr1.execute(500);

        //OpenningAnimation完了後にモニターを開始
        tmr2 = new BackgroundTimer();
        tmr2.setonTimerListener(Timer2Listener());
        tmr2.execute(1500);

    }

    //フォーカス変更時
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Works only on the first gain of focus, when the panel has its measured size; before
        // that, getWidth/getHeight can still be zero.
        if (!hasFocus) return;
        if (ActivityInit) return;

        float ws, hs;

        //フリースケール縮尺
        ws = mPanel.getWidth() / 1184f;
        hs = mPanel.getHeight() / 602f;
        // The smaller ratio keeps the design's aspect. For example, a 2368×1500 panel gives ws 2.0
        // and hs about 2.49, so scale is 2.0 and the layout fills the width.
        scale = Math.min(ws, hs);

        //フリースケールでレイアウトを再設定
        mButton00.setTranslationY(scale * 50f);
        // Places the bottom button so that its lower edge sits near design y 580, using button00's
        // height as the button height.
        mButton99.setTranslationY(scale * 580f - mButton00.getHeight());
        mIgnition.setTranslationX(scale * 700f);
        mIgnition.setTranslationY(scale * 78f);
        // Text sizes are given in raw pixels so they follow scale, not the device's sp setting.
        mIgnition.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 40f);
        mIgnition.setWidth((int)(scale * 220f));
        mLoad.setTranslationX(scale * 885f);
        mLoad.setTranslationY(scale * 400f);
        mLoad.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 60f);
        mLoad.setWidth((int)(scale * 150f));
        mRpm.setTranslationX(scale * 296f);
        mRpm.setTranslationY(scale * 375f);
        mRpm.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 60f);
        mRpm.setWidth((int)(scale * 290f));
        mVolts.setTranslationX(scale * 985f);
        mVolts.setTranslationY(scale * 78f);
        mVolts.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale * 40f);
        mVolts.setWidth((int)(scale * 120f));

        // Placeholder readings shown until the first data frame arrives; they match the gauges'
        // resting positions.
        mIgnition.setText("BTDC  0.0 ");
        mLoad.setText("0% ");
        mRpm.setText("0rpm ");
        mVolts.setText("8.0V ");

        ActivityInit = true;

    }

    //アクティビティが開始されるとき
    @Override
    protected void onResume() {
        super.onResume();

        //モニタースタート
        if (MonitorStart) {
            // Restarts the data stream after a pause, because onPause always sends the finish
            // command.
            CommandStart();
        }

    }

    //アクティビティが停止されるとき
    @Override
    protected void onPause() {
        super.onPause();

        //タイマー終了
        if (tmr2 != null) {
            // Stops a pending start so the stream is not requested after the activity has left the
            // foreground; onResume sends it instead.
            tmr2.cancel(true);
            MonitorStart = true;
        }

        //モニター終了
        CommandFinish();

        //ログクローズ
        if (LogFlg) StopLOG();

    }

    //ボタンクリック時
    @Override
    public void onClick(View v) {

        // button00 toggles CSV logging on and off; button99 closes the screen.
        switch (v.getId()) {
            case R.id.button00:
                if (!LogFlg) {
                    StartLOG();
                } else {
                    StopLOG();
                }
                break;
            case R.id.button99:
                finish();
                break;
        }

    }

    //Receive buffer data
    private byte[] mReadBuffer = new byte[READBUFFERSIZE];
    private byte[] mWriteBuffer = new byte[READBUFFERSIZE];
    /**
     * Bytes of the current frame stored so far; it persists across MESSAGE_READ messages, so one
     * frame can arrive split over several chunks.
     */
    private int mReadBufferCounter = 0;
    /**
     * Expected total length of the current frame, including its two length bytes.
     */
    private int mReadBufferLen = 0;
    /**
     * True while a log file is open; setMeter writes one CSV row per data frame only while it is
     * set.
     */
    private boolean LogFlg = false;

    /**
     * Reassembles frames byte by byte: a 2-byte length at [0..1] that counts the whole frame, the
     * command at [2], and the payload after it. For example, a frame whose length reads 19
     * completes after byte index 18, which is the last byte setMeter reads at offset 17 and 18.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case BluetoothService.MESSAGE_READ: {       //受信データ

                    byte[] abyteRead = (byte[])msg.obj;
                    // arg1 is the number of valid bytes in msg.obj; only that many bytes are
                    // consumed.
                    int iCountBuf = msg.arg1;

                    for (int i = 0; i < iCountBuf; i++) {

                        //バッファチェック
                        if (mReadBufferCounter >= READBUFFERSIZE) {
                            // An overlong or malformed frame is discarded. The rest of this chunk
                            // is also dropped by returning, and the next chunk starts a fresh
                            // frame.
                            mReadBufferCounter = 0;
                            return;
                        }

                        //1バイト目が来たときは仮のレングスを入れる
                        if (mReadBufferCounter == 0) mReadBufferLen = 2;

                        //出力バッファへ
                        mReadBuffer[mReadBufferCounter] = abyteRead[i];

                        //ポインタを進める
                        mReadBufferCounter++;

                        //レングス2バイトが来たら
                        if (mReadBufferCounter == 2) {
                            // Until this point the provisional length of 2 keeps a stale length
                            // from the previous frame from completing the frame after its first
                            // byte.
                            mReadBufferLen = Global.BufToShort(mReadBuffer, 0);
                        }

                        //所定のレングスを受信したらコマンド処理へ
                        if (mReadBufferCounter == mReadBufferLen) {

                            //[2]にコマンドデータが格納されている
                            if (mReadBuffer[2] == (byte)'3') {
                                // Only frames with command byte '3' update the meters; frames with
                                // any other command are consumed and ignored.
                                setMeter(iCountBuf);                //メーター類のセット
                            }

                            // Resetting to zero makes the next byte the first length byte of a new
                            // frame.
                            mReadBufferCounter = 0;
                        }

                    }

                    break;
                }

                case BluetoothService.MESSAGE_STATECHANGE:  //接続状態の変化
                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECT_FAILED: {   //接続失敗
                            Toast.makeText(MonitorActivity.this, "Failed to connect to the device.", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case BluetoothService.STATE_DISCONNECTED: {     //接続切断
                            // Clearing the shared service makes write and the start timer skip
                            // sending until a new service is set.
                            Global.BluetoothService = null;
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Decodes fixed offsets of the completed frame into Globals, then updates text, pointers, bars
     * and the A/TAC lamp, and appends a log row.
     */
    private void setMeter(int len) {

        int iLoadFactorValue;               //一時退避負荷率計
        float er;                           //アニメーション量

        //グローバル変数に代入
        Global.RPM               = Global.BufToShort(mReadBuffer, 3);            //0 - 14000rpm
        // The device sends the angle as an offset from 400 in tenths of a degree; for example, raw
        // 250 gives 150, shown as "BTDC15.0 ".
        Global.IgnitionAngle     = 400 - Global.BufToShort(mReadBuffer, 5);
        Global.LoadFactorValue   = Global.BufToSignedShort(mReadBuffer, 7);
        Global.VoltageValue      = Global.BufToShort(mReadBuffer, 9);            //8V-16V
        Global.LoadValue         = Global.BufToSignedShort(mReadBuffer, 11);
        Global.PressureHighValue = Global.BufToSignedShort(mReadBuffer, 13);
        Global.PressureLowValue  = Global.BufToSignedShort(mReadBuffer, 15);
        Global.ExDeviceSw        = Global.BufToChar(mReadBuffer, 17);            //A/TAC SW

        //数値表示
        mRpm.setText(String.valueOf(Global.RPM) + "rpm ");
        mIgnition.setText("BTDC" + String.format("%.1f", Global.IgnitionAngle / 10f) + " ");
        mLoad.setText(String.valueOf(Global.LoadFactorValue) + "% ");
        // The raw voltage is divided by 61 to give volts; for example, raw 732 shows "12.0V ".
        mVolts.setText(String.format("%.1f", Global.VoltageValue / 61f) + "V ");

        //負荷率計
        iLoadFactorValue = Global.LoadFactorValue;
        // Clamping to -30..100 keeps the pointer between -54° (-30/100·180) and 180° (100%); a 50%
        // reading gives 90°.
        if (iLoadFactorValue < -30) iLoadFactorValue = -30;
        if (iLoadFactorValue > 100) iLoadFactorValue = 100;
        er = iLoadFactorValue / 100f * 180f;                                //MAX CCW -54 CW 180
        PointerAnimation(mLoadPonter, er);

        //回転速度計
        er = Global.RPM / 14000f * 224f - 44f;                              //MAX CCW -44 CW 180
        // 224° covers 0 to 14000 rpm, starting at -44°; 7000 rpm gives 7000/14000·224−44 = 68°.
        if (er < -44) er = -44;
        if (er > 180) er = 180;
        PointerAnimation(mRpmPonter, er);

        //点火時期スケール
        er = Global.IgnitionAngle / 400f;
        // Angle over 400 gives the bar fraction; 150 (15.0°) gives scaleX 0.375.
        BarAnimation(mIgnitionBar, er);

        //電圧計スケール
        er = (Global.VoltageValue / 61f - 8f) / 8f;                         //8-16Vを0-1に
        // Raw 732 is 12.0 V, so the bar fraction is (12−8)/8 = 0.5.
        BarAnimation(mVoltsBar, er);

        //A/TAC ON表示
        if (Global.ExDeviceSw == 1) {
            // A switch value of exactly 1 shows the lamp; every other value hides it.
            mAtacOn.setVisibility(View.VISIBLE);
        } else {
            mAtacOn.setVisibility(View.INVISIBLE);
        }

        //ログ
        if (LogFlg) WriteLOG();

    }

    /**
     * Uses the single-value form, which animates from the current rotation. With zero duration,
     * the pointer jumps straight to er on each frame.
     */
    private void PointerAnimation(ImageView Obj, float er) {
        ObjectAnimator a1 = ObjectAnimator.ofFloat(Obj, "rotation", er);
        a1.setDuration(0);
        a1.start();
        Obj.invalidate();
    }

    /**
     * Same immediate jump as PointerAnimation, but on scaleX, so er 0 hides the bar and er 1 shows
     * its full design width.
     */
    private void BarAnimation(ImageView Obj, float er) {
        ObjectAnimator a1 = ObjectAnimator.ofFloat(Obj, "scaleX", er);
        a1.setDuration(0);
        a1.start();
        Obj.invalidate();
    }

    /**
     * Sends nothing, silently, when no device address is set or no Bluetooth service exists, so
     * callers need no checks of their own.
     */
    private void write(byte[] data) {

        //アドレス設定チェック
        if (Global.DeviceAddress.equals("")) return;
        if (Global.BluetoothService == null) return;

        //データ送信
        Global.BluetoothService.write(data);

    }

    /**
     * A 3-byte frame whose length field 3 counts the whole frame. Command '3' is also the command
     * byte the handler matches for meter data frames.
     */
    private void CommandStart() {
        byte[] SendBuf = new byte[3];
        SendBuf[0] = 3;                     //レングス（2バイト）、0x00,0x03
        SendBuf[1] = 0;
        SendBuf[2] = (byte)'3';
        write(SendBuf);
    }

    /**
     * Same frame layout as CommandStart, with command '4'; it is sent on every pause.
     */
    private void CommandFinish() {
        byte[] SendBuf = new byte[3];
        SendBuf[0] = 3;                     //レングス（2バイト）、0x00,0x03
        SendBuf[1] = 0;
        SendBuf[2] = (byte)'4';
        write(SendBuf);
    }

    //ログ関連
    private String FolderName;
    private FileWriter LogFile;
    private BufferedWriter LogFileBuf;
    private String LogFilePath;
    private int LogCnt;

    /**
     * Ensures the SP_TDCLOG directory exists under external storage and records its path for
     * StartLOG.
     */
    private void SetupDirectry() {
        File logDir = new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG");
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        FolderName = logDir.getPath();
    }

    /**
     * Opens a CSV named LOG plus the date (yyyyMMdd) and 1–24 hour time (kkmm), then writes the
     * header row. If opening fails, the flag and toggle are cleared and no writer is created.
     */
    private void StartLOG() {

        String buf;

        // Set first; a file that cannot be opened below clears it again.
        LogFlg = true;

        //File open
        buf = ""; buf = buf + FolderName;
        buf = buf + "/LOG";
        buf = buf + DateFormat.format("yyyyMMdd", Calendar.getInstance()).toString();
        // The name changes only once a minute, so two starts within the same minute use the same
        // path, and FileWriter(String) opens it for overwriting.
        buf = buf + DateFormat.format("kkmm", Calendar.getInstance()).toString();
        buf = buf + ".csv";
        LogFilePath = buf;
        try {
            LogFile = new FileWriter(buf);                      //ファイル生成
        } catch (IOException e) {
            e.printStackTrace();
            LogFlg = false;
            mButton00.setChecked(false);
            Toast.makeText(this, "ログファイルを作成できませんでした.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Buffering means rows reach the file only on flush or close, which StopLOG performs.
        LogFileBuf = new BufferedWriter(LogFile);               //バッファー生成

        //ヘッダー書き込み
        buf = ""; buf = buf + "RPM"; buf = buf + ",";
        // The column order must match WriteLOG: VC% holds LoadFactorValue, VC holds LoadValue, and
        // VCMAX/VCMIN hold the high and low pressure values.
        buf = buf + "VC%"; buf = buf + ",";
        buf = buf + "BTDC"; buf = buf + ",";
        buf = buf + "VOLTS"; buf = buf + ",";
        buf = buf + "VC"; buf = buf + ",";
        buf = buf + "VCMAX"; buf = buf + ",";
        buf = buf + "VCMIN"; buf = buf + ",";
        buf = buf + "ATAC";
        try {
            LogFileBuf.write(buf); LogFileBuf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes one row per data frame from the values setMeter just stored in Globals, in the
     * header's column order.
     */
    private void WriteLOG() {
        String buf;
        buf = ""; buf = buf + String.valueOf(Global.RPM); buf = buf + ",";
        buf = buf + String.valueOf(Global.LoadFactorValue); buf = buf + ",";
        // Angle and voltage are logged unrounded, as float strings, so 150/10f is "15.0" and
        // 733/61f gives its full float digits.
        buf = buf + String.valueOf(Global.IgnitionAngle / 10f); buf = buf + ",";
        buf = buf + String.valueOf(Global.VoltageValue / 61f); buf = buf + ",";
        buf = buf + String.valueOf(Global.LoadValue); buf = buf + ",";
        buf = buf + String.valueOf(Global.PressureHighValue); buf = buf + ",";
        buf = buf + String.valueOf(Global.PressureLowValue); buf = buf + ",";
        buf = buf + String.valueOf(Global.ExDeviceSw);
        try {
            LogFileBuf.write(buf); LogFileBuf.newLine();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write ends logging: the file is closed, the toggle is cleared and the user
            // is told.
            StopLOG();
            Toast.makeText(this, "ログを書き込めませんでした.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the flag and toggle first, so setMeter stops calling WriteLOG, then closes the file
     * and hands it to the media scanner so it becomes visible to other apps.
     */
    private void StopLOG() {
        //File close
        LogFlg = false;
        mButton00.setChecked(false);
        try {
            LogFileBuf.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Close is tried even when flush failed, so the file handle is still released.
        try {
            LogFileBuf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //MediaScanner
        String[] paths = new String[1];
        paths[0] = LogFilePath;
        // The scan uses the application context; its callback shows a toast through this activity
        // once the file has been indexed.
        MediaScannerConnection.scanFile(getApplicationContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Toast.makeText(MonitorActivity.this, "スキャン完了", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
