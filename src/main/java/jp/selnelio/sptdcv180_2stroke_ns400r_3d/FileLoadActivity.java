/*
 * Loads a settings CSV from the SP_TDC folder into the app-wide Globals through SettingFileLoad(),
 * then closes. The name is typed in, or chosen through FileListActivity with request code 1, which
 * fills the same field.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

public class FileLoadActivity extends AppCompatActivity implements View.OnClickListener  {
    private Globals Global;
    private EditText mEdit00;
    private Button mButton00, mButton01;
    private FragmentManager flagmentManager;
    private CheckDialog dialog;
    private String FolderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileload);

        mEdit00 = findViewById(R.id.edit00);
        mButton00 = findViewById(R.id.button00);
        mButton01 = findViewById(R.id.button01);
        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);

        Global = (Globals)getApplication();

        // 外部ストレージ状態確認
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "ファイル読込できません。USBを外してください", Toast.LENGTH_SHORT).show();
            finish();
        }
        SetupDirectry();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.button00:
                intent = new Intent(getApplicationContext(), FileListActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.button01:
                // ".csv" is added here, so names are entered without it, the way FileListActivity
                // returns them. Unlike the write screen, the name is not trimmed.
                File file = new File(FolderName + "/" + mEdit00.getText() + ".csv");
                if (file.exists()) {
                    Global.SettingFileLoad(FolderName + "/" + mEdit00.getText() + ".csv");
                    // The screen closes only after a successful load; a missing file keeps it open
                    // and shows a message.
                    finish();
                }
                else Toast.makeText(this, "ファイルがありません.", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        String filename;
        // A cancelled pick leaves the typed name as it was.
        if( requestCode == 1 )
        {
            if( RESULT_OK == resultCode )
            {
                filename =  data.getStringExtra("FileName");
                mEdit00.setText( filename );
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    private void SetupDirectry() {
        // The same folder FileListActivity lists; it is created if absent so that picks and loads
        // point at one place.
        File file = new File(Environment.getExternalStorageDirectory(),"SP_TDC");
        if(!file.exists()){
            file.mkdir();
        }
        FolderName = file.getPath();
    }
}
