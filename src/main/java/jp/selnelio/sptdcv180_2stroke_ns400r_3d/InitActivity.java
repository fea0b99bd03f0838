/*
 * Edits the shared SettingData axes and scalar settings through an on-screen keypad: 20 RPM
 * breakpoints and 12 load percentages in two one-row spreadsheets, plus six numbers in
 * keyboard-less text fields. GlobalRead copies values into the views when the activity is created,
 * and GlobalWrite parses them back into SettingData on each pause, so the views hold the working
 * copy in between. Focus and cursor callbacks record the targeted view in mFocusID and mFocusX,
 * and Enter writes the typed digits to that target.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InitActivity extends AppCompatActivity implements View.OnClickListener,
                                                               View.OnFocusChangeListener,
                                                               SpreadSheet.OnCursorSelectListener {

    private Globals Global;
    private SettingData mSettingData;

    /**
     * The six fields edit00 to edit05; each field's tag is its index, which onFocusChange uses as
     * mFocusID.
     */
    private EditText[] mEdit = new EditText[6];
    private SpreadSheet mSpreadRpm;
    private SpreadSheet mSpreadLoad;
    private TextView mDsp00;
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
    private ImageButton mKey_bs;
    private ImageButton mKey_enter;

    private String mTextbuf = "";
    /**
     * Target of Enter: 101 for the RPM sheet, 102 for the load sheet, 0 to 5 for a text field, -1
     * for none.
     */
    private int mFocusID = -1;
    /**
     * Column of the selected cell in the sheet named by mFocusID, or -1 when none.
     */
    private int mFocusX = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        for (int i=0;i<=5;i++) {
            String str = "edit" + String.format("%02d", i);
            // Looks up each field by resource name; i = 3 gives "edit03".
            int id = getResources().getIdentifier(str, "id", getPackageName());
            mEdit[i] = findViewById(id);
            mEdit[i].setTag(i);
            // With no key listener the system keyboard cannot change the text, so it changes only
            // through the keypad and setText.
            mEdit[i].setKeyListener(null);
            mEdit[i].setOnFocusChangeListener(this);
        }

        mSpreadRpm = findViewById(R.id.spread_rpm);
        mSpreadLoad = findViewById(R.id.spread_load);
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
        mKey_bs = findViewById(R.id.key_bs);
        mKey_enter = findViewById(R.id.key_enter);

        mSpreadRpm.setOnOnCursorSelectListener(this);
        mSpreadLoad.setOnOnCursorSelectListener(this);

        mSpreadRpm.setOnFocusChangeListener(this);
        mSpreadLoad.setOnFocusChangeListener(this);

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

        Global = ((Globals)getApplication());
        mSettingData = Global.getSettingData();

        // The RPM sheet is one row of 20 cells headed 1 to 20, and the load sheet below is one row
        // of 12.
        String[] xtitle_rpm = new String[20];
        String[] ytitle_rpm = new String[1];

        for(int i=0;i<20;i++) {
            xtitle_rpm[i] = String.valueOf(i+1);
        }
        ytitle_rpm[0] = "RPM";

        mSpreadRpm.CreatWorkSheet(20, 1, 5, xtitle_rpm, ytitle_rpm);

        String[] xtitle_load = new String[12];
        String[] ytitle_load = new String[1];

        for(int i=0;i<12;i++) {
            xtitle_load[i] = String.valueOf(i+1);
        }
        ytitle_load[0] = "％";

        mSpreadLoad.CreatWorkSheet(12, 1, 4, xtitle_load, ytitle_load);

        GlobalRead();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause writes the views back into SettingData, whether or not anything was edited.
        GlobalWrite();
    }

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
            case R.id.key_bs:
                int len = mTextbuf.length();
                if (len>0) {
                    mTextbuf = mTextbuf.substring(0, len-1);
                }
                break;
            case R.id.key_enter:
                try {
                    Integer.parseInt(mTextbuf);
                } catch (NumberFormatException e) {
                    // An empty or over-long entry could not be read back on pause, so it is not
                    // taken.
                    break;
                }
                // RPM cells accept any selected column, but load cells accept only columns 2 to
                // 10, so the first two and the last load values cannot be changed here. The load
                // value keeps a percent sign for display, which GlobalWrite removes.
                switch (mFocusID) {
                    case 101:
                        if (mFocusX>=0) {
                            mSpreadRpm.SetData(mTextbuf);
                            mTextbuf = "";
                            Global.EditInit = true;
                        }
                        break;
                    case 102:
                        if ( (mFocusX>=2) && (mFocusX<=10)) {
                            mSpreadLoad.SetData(mTextbuf+"%");
                            mTextbuf = "";
                            Global.EditInit = true;
                        }
                        break;
                    default:
                        // -1 means nothing has focus
                        if (mFocusID >= 0) {
                            // Here mFocusID is a field tag from 0 to 5, which indexes mEdit.
                            mEdit[mFocusID].setText(mTextbuf);
                            mTextbuf = "";
                            Global.EditInit = true;
                        }
                        break;
                }
                break;
        }

        mDsp00.setText(mTextbuf);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // Losing focus clears the target, so Enter does nothing until another view gains focus or
        // a cell is selected.
        if (!hasFocus) {
            mFocusID = -1;
            mFocusX = -1;
            return;
        }

        switch (v.getId()) {
            // Gaining focus on a sheet sets only mFocusID; the column comes from OnCursorSelect.
            case R.id.spread_rpm:
                mFocusID = 101;
                break;
            case R.id.spread_load:
                mFocusID = 102;
                break;
            default:
                // Other views are matched by resource name; an edit field shows its current text
                // and clears the typed buffer.
                String str = getResources().getResourceEntryName(v.getId());
                if (str.startsWith("edit")) {
                    mFocusID = (int)v.getTag();
                    mDsp00.setText(mEdit[mFocusID].getText().toString());
                    mTextbuf = "";
                }
                break;
        }
    }

    @Override
    public void OnCursorSelect(View v, int x, int y) {

        // A cursor selection targets its sheet directly, even without a focus change, and shows
        // the cell's text.
        switch (v.getId()) {
            case R.id.spread_rpm:
                mFocusID = 101;
                mFocusX = x;
                mDsp00.setText(mSpreadRpm.GetData().toString());
                mTextbuf = "";
                break;
            case R.id.spread_load:
                mFocusID = 102;
                mFocusX = x;
                mDsp00.setText(mSpreadLoad.GetData().toString());
                mTextbuf = "";
                break;
        }
    }

    /**
     * Load factors are shown with a trailing percent sign, and PickupBase is shown as a tenth of
     * its stored value by integer division, so 125 is shown as 12.
     */
    private void GlobalRead() {

        String[][] data_rpm = new String[20][1];

        for(int i=0;i<20;i++) {
            data_rpm[i][0] = String.valueOf(mSettingData.RpmRange[i]);
        }

        mSpreadRpm.SetData(data_rpm);

        String[][] data_load = new String[12][1];

        for(int i=0;i<12;i++) {
            data_load[i][0] = String.valueOf(mSettingData.LoadFactor[i])+"%";
        }

        mSpreadLoad.SetData(data_load);

        mEdit[0].setText(String.valueOf(mSettingData.IGcoilOnTime));
        mEdit[1].setText(String.valueOf(mSettingData.PickupBase / 10));
        mEdit[2].setText(String.valueOf(mSettingData.RevLimit));
        mEdit[3].setText(String.valueOf(mSettingData.ExDeviceOnRpm));
        mEdit[4].setText(String.valueOf(mSettingData.StrokeValue));
        mEdit[5].setText(String.valueOf(mSettingData.AtmPressure));
    }

    /**
     * Parses every view back into SettingData; each cell and field must hold an integer string,
     * which GlobalRead and the Enter check supply.
     */
    private void GlobalWrite() {
        String data;

        for(int i=0;i<20;i++) {
            // The keypad takes only entries that parse, so each cell reads back here.
            mSettingData.RpmRange[i] = Integer.parseInt(mSpreadRpm.GetData(i, 0));
        }

        for(int i=0;i<12;i++) {
            data = mSpreadLoad.GetData(i, 0);
            // Drops the last character, the percent sign, so "85%" becomes "85".
            data = data.substring(0, data.length()-1);
            mSettingData.LoadFactor[i] = Integer.parseInt(data);
        }

        mSettingData.IGcoilOnTime = Integer.parseInt(mEdit[0].getText().toString());
        // Multiplying by 10 reverses the division in GlobalRead, so 12 becomes 120, and a stored
        // 125 that is read and written back without edits becomes 120.
        mSettingData.PickupBase = Integer.parseInt(mEdit[1].getText().toString()) * 10;
        mSettingData.RevLimit = Integer.parseInt(mEdit[2].getText().toString());
        mSettingData.ExDeviceOnRpm = Integer.parseInt(mEdit[3].getText().toString());
        // The cast keeps the low 16 bits, so 40000 becomes -25536.
        mSettingData.StrokeValue = (short)Integer.parseInt(mEdit[4].getText().toString());
        mSettingData.AtmPressure = Integer.parseInt(mEdit[5].getText().toString());
    }

}
