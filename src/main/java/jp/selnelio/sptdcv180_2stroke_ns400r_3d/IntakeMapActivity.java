/*
 * Lets the user edit a 23-point intake pressure map, with one value per 500 rpm step from 1000 to
 * 12000, shown as a one-row spreadsheet and as a line graph. Values come either from an on-screen
 * keypad, written to the selected cell on enter, or from a CSV log picked in LogFileListActivity,
 * whose rows are binned by rpm to refill every cell. Both paths write the setting data's
 * IntakePressure array, redraw the graph and set the global EditIntakeMap flag. The graph is built
 * on the first window focus, once the view has a size.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class IntakeMapActivity extends AppCompatActivity implements SpreadSheet.OnCursorSelectListener, View.OnClickListener{

    private IntakeMapGraph mMap;
    private SpreadSheet mSpreadMap;
    private TextView mDsp00;
    private Button mButton00, mButton01;
    private Button mKey0, mKey1, mKey2, mKey3, mKey4, mKey5, mKey6, mKey7, mKey8, mKey9;
    private ImageButton mKey_bs, mKey_enter;


    /**
     * Column rpm values, filled in onCreate as 1000 + 500*i, so index 0 is 1000 and index 22 is
     * 12000; the same array is handed to the graph as its x range.
     */
    private int[] mRpmRange = new int[23]; //吸気圧マップ作成用RPMレンジ
    private SettingData mSettingData; //設定データ

    private Globals Global; //グローバル変数

    private String FolderName; //ログファイルフォルダ名

    /**
     * Digits typed on the keypad; enter parses it and empties it only when the parse succeeds.
     */
    String mTextbuf = ""; //数値入力用テキストバッファ
    /**
     * Cell chosen in the sheet; -2 means nothing chosen yet, and SetData then ignores input, while
     * any other negative x makes SetData fill all 23 cells.
     */
    private int SelectX, SelectY; //選択位置
    /**
     * Set once the graph exists, so later focus gains do not rebuild it and lose its data.
     */
    private boolean ActivityInit; //初回描画

    /**
     * Full path of the chosen log, set in onActivityResult and read by LogToIntakeMap.
     */
    private String LogFilePath; //ログファイルPath
    private int[] LogVc = new int[23];
    /**
     * Per-bin smallest and largest values of atmospheric pressure minus the log's seventh column;
     * 0 stands for "no sample yet" in LogToIntakeMap.
     */
    private int[] LogVcMin = new int[23];
    private int[] LogVcMax = new int[23];


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intakemap);

        mMap =  findViewById (R.id.intakemap_graph);
        mSpreadMap =  findViewById (R.id.spread_map);
        mButton00 = findViewById(R.id.button00);
        mButton01 = findViewById(R.id.button01);
        mDsp00 = findViewById(R.id.dsp00);
        mKey0 =  findViewById(R.id.key0);
        mKey1 =  findViewById(R.id.key1);
        mKey2 =  findViewById(R.id.key2);
        mKey3 =  findViewById(R.id.key3);
        mKey4 =  findViewById(R.id.key4);
        mKey5 =  findViewById(R.id.key5);
        mKey6 =  findViewById(R.id.key6);
        mKey7 =  findViewById(R.id.key7);
        mKey8 =  findViewById(R.id.key8);
        mKey9 =  findViewById(R.id.key9);
        mKey_bs =  findViewById(R.id.key_bs);
        mKey_enter =  findViewById(R.id.key_enter);

        // The Application must be a Globals; the map edits below write directly into the
        // IntakePressure array of the setting data it returns.
        Global = (Globals)getApplication();
        mSettingData = Global.getSettingData();

        mSpreadMap.setOnOnCursorSelectListener(this);
        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);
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
        mKey_bs.setOnClickListener(this);
        mKey_enter.setOnClickListener(this);


        String[] xtitle = new String[23];
        String[] ytitle = new String[1];
        // Indexed [column][row]: 23 columns by a single row holding the current pressures.
        String[][] data = new String[23][1];
        for(int i=0; i<23; i++){
            mRpmRange[i] = 1000+500*i;
            xtitle[i] = String.valueOf(mRpmRange[i]);
        }
        ytitle[0] = " ";

        for(int x=0; x<23; x++) data[x][0] = String.valueOf(mSettingData.IntakePressure[x]);

        mSpreadMap.CreatWorkSheet(23, 1, 4, xtitle, ytitle);
        mSpreadMap.SetData(data);

        // -2 marks "no cell chosen", so keypad input is dropped until the user taps a cell.
        SelectX = -2;
        SelectY = -2;

        SetupDirectry(); //ログファイルの格納フォルダを作成

        ActivityInit = false;

        // Import from a log stays disabled until a log has been picked, since LogToIntakeMap reads
        // LogFilePath.
        mButton01.setEnabled(false);

    }

    //初回の描画タイミングで実行
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        //フォーカスを失ったときは処理しない
        if (!hasFocus) return;
        // View sizes are only known after layout, so the graph bitmaps are made here rather than
        // in onCreate.
        if (ActivityInit) return;

        // Y axis lines at 0, 100, ..., 500, so the full graph height spans 0 to 500.
        int[] datarange = new int[6];
        for(int i=0; i<6; i++) datarange[i] = i*100;
        mMap.CreateGraph(23, 6, mRpmRange, datarange);
        mMap.SetData(mSettingData.IntakePressure);
        // -1 draws no marker until a cell is selected.
        mMap.SetPoint(-1);

        ActivityInit = true;

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Every branch ends by showing mTextbuf, so the display always tracks the typed digits.
        switch(v.getId()){
            case R.id.button00:
                Intent intent= new Intent(this.getApplicationContext(),LogFileListActivity.class);
                // Request code 1 is the one onActivityResult checks for the chosen log.
                startActivityForResult(intent, 1);
                break;
            case R.id.button01:
                // Overwrites every cell from the chosen log and marks the map as edited.
                LogToIntakeMap();
                Global.EditIntakeMap = true;
                break;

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

            case R.id.key_bs:
                // Backspace on an empty buffer does nothing.
                int len = mTextbuf.length();
                if(len > 0){
                    mTextbuf = mTextbuf.substring(0, len-1);
                }
                break;

            case R.id.key_enter:
                // Enter with no digits typed leaves the map unchanged.
                if(mTextbuf != null){
                    if(!mTextbuf.isEmpty()){
                        int dt;
                        try {
                            dt = Integer.valueOf(mTextbuf);
                        } catch (NumberFormatException e) {
                            // Too many digits for an int; it stays shown so that BS can correct it.
                            break;
                        }
                        // With no cell chosen SetData returns without writing, but the buffer is
                        // still emptied and the edit flag still set.
                        SetData(dt);
                        mTextbuf = "";
                        Global.EditIntakeMap = true;
                    }
                }
                break;
        }
        mDsp00.setText(mTextbuf);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LogFileListActivity presets RESULT_CANCELED, so leaving it without a tap changes nothing
        // here.
        if(requestCode == 1 && RESULT_OK == resultCode){

            // The list returns the name with ".csv" removed, so the extension is added back to
            // rebuild the path inside the log folder.
            LogFilePath = FolderName +"/"+ data.getStringExtra("FileName") + ".csv";
            // Draws each log row as a dot behind the map line, using atmospheric pressure to put
            // rows in the map's units.
            mMap.SetLog(LogFilePath, mSettingData.AtmPressure); //ログをmapに描画
            mButton01.setEnabled(true);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void OnCursorSelect(View v, int x, int y) {
        // Shows the sheet's GetData result as text and drops half-typed digits, so a number
        // started for another cell is not applied here.
        mDsp00.setText(mSpreadMap.GetData().toString());
        mTextbuf = "";
        // Moves the graph marker to the chosen column.
        mMap.SetPoint(x);
        SelectX = x;
        SelectY = y;
    }

    /**
     * Writes dt into the selected cell, or into all 23 cells when the selected x is negative,
     * then redraws the graph.
     */
    private void SetData(int dt){
        if(SelectX == -2) return;

        mSpreadMap.SetData(String.valueOf(dt));

        int sx, ex;
        // Example: SelectX 5 writes only IntakePressure[5]; SelectX -1 writes indexes 0 through
        // 22.
        if(SelectX >= 0){
            sx = SelectX;
            ex = SelectX;
        }
        else{
            sx = 0;
            ex = 22;
        }

        for(int x=sx; x<=ex; x++) mSettingData.IntakePressure[x] = dt;
        // Only a positive column and row take the single-point graph update; every other
        // selection, column 0 included, hands the whole array to the graph again.
        if(SelectX > 0 && SelectY > 0){
            mMap.SetData(SelectX, mSettingData.IntakePressure[SelectX]);
        }
        else{
            mMap.SetData(mSettingData.IntakePressure);
        }
    }

    private void SetupDirectry(){
        //フォルダの作成
        File f = new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG");
        // FolderName is set whether or not the folder already existed.
        if(!f.exists()) {
            f.mkdir();
        }
        FolderName = f.getPath();
    }

    private void LogToIntakeMap(){

        FileReader LogReadFile = null; //ログファイル読み出し用

        String buf = "";
        int rpm, vc;

        String[] dt;
        int cnt = 0;
        int zerocnt = 0;

        // Cleared first so a second import does not mix with the previous log's bins.
        for(int i=0; i<23; i++){
            LogVc[i] = 0;
            LogVcMin[i] = 0;
            LogVcMax[i] = 0;
        }

        //ファイル読み込みの準備
        try {
            LogReadFile = new FileReader(LogFilePath);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        BufferedReader LogReadFileBuf = new BufferedReader(LogReadFile);

        //1行目スキップ
        try {
            buf = LogReadFileBuf.readLine();
        }
        catch (IOException e) {
            e.printStackTrace();
        }


        //ログ解析
        do {
            try {
                buf = LogReadFileBuf.readLine();
                if(buf == null) break;
                dt = buf.split(",");
                cnt++;
                // Column 0 is rpm; vc is atmospheric pressure minus column 6.
                rpm = Integer.parseInt(dt[0]);
                vc = mSettingData.AtmPressure - Integer.parseInt(dt[6]);
                // A row with rpm 0 resets the counter and the next 10 nonzero rows are then
                // ignored; since the counter also starts at 0, the first 10 nonzero rows of the
                // file are ignored too.
                if(rpm == 0){
                    zerocnt = 0;
                }
                else if(zerocnt < 10){
                    zerocnt++;
                }
                else if(rpm >= 1000 && rpm <= 12000){
                    // Rounds to the nearest 500 rpm step: 1240 gives (1240+250-1000)/500 = 0 (1000
                    // rpm), 1250 gives 1 (1500 rpm), 12000 gives 22, so the index stays within the
                    // 23 bins.
                    int rpmrange = (rpm+250-1000)/500;
                    // A bin still at 0 counts as empty, so its first sample is always taken and a
                    // stored 0 is replaced by the next sample.
                    if(LogVcMin[rpmrange] == 0 || LogVcMin[rpmrange] > vc) LogVcMin[rpmrange] = vc;
                    if(LogVcMax[rpmrange] == 0 || LogVcMax[rpmrange] < vc) LogVcMax[rpmrange] = vc;
                }
            }

            catch (IOException e) {
                e.printStackTrace();
            }
            catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                // A short or broken row, such as the last one of a cut-off log, is skipped.
                e.printStackTrace();
            }
        }while(buf != null);


        //ファイルクローズ
        try {
            LogReadFileBuf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String[][] data = new String[23][1];
        for(int i=0; i<23; i++) {
            // An empty bin copies the cell to its left, so gaps take the last filled value, while
            // column 0 keeps its maximum even if 0; maxima 40, 0, 0, 70 become 40, 40, 40, 70.
            if (i > 0 && LogVcMax[i] == 0) {
                mSettingData.IntakePressure[i] = mSettingData.IntakePressure[i - 1];
            } else {
                mSettingData.IntakePressure[i] = LogVcMax[i];
            }
            data[i][0] = String.valueOf(mSettingData.IntakePressure[i]);
        }

        // Refreshes sheet and graph together so both show the imported values.
        mSpreadMap.SetData(data);
        mMap.SetData(mSettingData.IntakePressure);


    }


}
