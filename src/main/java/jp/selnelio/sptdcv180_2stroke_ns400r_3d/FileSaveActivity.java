/*
 * Lets the user choose a name and save the current settings as a CSV file in an SP_TDC folder on
 * external storage. The name can be typed or picked in FileListActivity. The save button builds
 * the path from the folder, the name and a .csv suffix, then asks for confirmation through
 * CheckDialog, warning when the file already exists. Only the dialog's positive answer writes the
 * file, through the shared Globals object.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

public class FileSaveActivity extends AppCompatActivity implements View.OnClickListener,
        CheckDialog.CheckDialogListener {
    private EditText mEdit00;
    private Button mButton00;
    private Button mButton01;
    /**
     * Built once in onCreate and reused for every save confirmation; this activity is its
     * listener, so the answer arrives in onDialogPositiveClick or onDialogNegativeClick.
     */
    private CheckDialog dialog;
    private Globals Global;
    /** FragmentManagerオブジェクトの取得 */
    private FragmentManager flagmentManager;
    /**
     * Absolute path of the SP_TDC folder, set by SetupDirectry; each save path is this plus "/"
     * plus the typed name plus ".csv".
     */
    private String FolderName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filesave);

        mEdit00 = findViewById(R.id.edit00);
        mButton00 = findViewById(R.id.button00);
        mButton01 = findViewById(R.id.button01);
        mButton00.setOnClickListener(this);
        mButton01.setOnClickListener(this);

        // The Application object is the shared Globals instance whose settings a save writes and
        // whose edit flags it clears.
        Global = (Globals) this.getApplication();
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            // 外部ストレージに読み込めない
            Toast.makeText(this, "ファイル読込できません。USBを外してください", Toast.LENGTH_SHORT).show();
            // 前の画面に戻る
            finish();
        }
        SetupDirectry();

        this.flagmentManager = getSupportFragmentManager();
        //ALERTダイアログ生成
        dialog = new CheckDialog();
        //ＯＫボタン処理の登録
        dialog.setOnClickListener(this); //インタフェースのセット
    }

    // イベントの処理
    @Override
    public void onClick(View v) {
        switch( v.getId() ){
            case R.id.button00:
                Intent intent = new Intent(getApplicationContext(), FileListActivity.class);
                startActivityForResult(intent, 1);  // ファイル一覧画面起動
                break;
            case R.id.button01:
                // The path is rebuilt in onDialogPositiveClick from the field's text at that
                // moment, so the file written is the one named when the user answers. The name
                // "test" gives <folder>/test.csv.
                File f = new File(FolderName + "/" + mEdit00.getText() + ".csv");
                if(f.exists()){
                    // 既に存在している フラグメントの呼び出し
                    dialog.setMessage(mEdit00.getText() + "は既に存在します.上書きしますか？");
                }else{
                    // フラグメントの呼び出し
                    dialog.setMessage(mEdit00.getText() + "に保存しますか？");
                }
                dialog.show(flagmentManager, "savechack");
                break;
            default:
                break;
        }
    }

    /** ダイアログの「はい」ボタン選択時の処理 */
    @Override
    public void onDialogPositiveClick(DialogFragment Dialog) {
        // Clearing the edit flags after the save marks the current settings as stored; a failed
        // save keeps them and the screen.
        if (!Global.SettingFileSave(FolderName + "/" + mEdit00.getText() + ".csv")) {
            Toast.makeText(this, "保存できませんでした.", Toast.LENGTH_SHORT).show();
            return;
        }
        Global.EditInit = false;
        Global.EditIntakeMap = false;
        Global.EditMap = false;
        // The scan is requested only after a successful write, so the new file is registered with
        // the media store; the empty listener ignores the result.
        String[] path = {FolderName + "/" + mEdit00.getText() + ".csv"};
        //結果ハンドラを呼ぶためのリスナ。
        MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener(){
            public void onScanCompleted(String path, Uri uri){}
        };
        //ファイル名とリスナを引数にスキャンを依頼。
        MediaScannerConnection.scanFile(getApplicationContext(), path, null, listener);

        finish();
    }

    /** ダイアログの「キャンセル」ボタン選択時の処理 */
    @Override
    public void onDialogNegativeClick(DialogFragment Dialog) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the FileListActivity launch in onClick; a cancelled list leaves
        // the field unchanged.
        if(requestCode == 1 && RESULT_OK == resultCode){
            // ファイル一覧画面から戻ってきたとき
            String filename = data.getStringExtra("FileName");
            mEdit00.setText(filename);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called from onCreate, before any click can build a path from FolderName.
     */
    private void SetupDirectry(){
        // 外部ストレージ (SDカード) の特定ディレクトリにフォルダ作成
        // 保存先のフォルダ
        final File sdcard = Environment.getExternalStorageDirectory();
        File file = new File(sdcard, "SP_TDC");
        if(!file.exists()) {
            file.mkdir(); // ディレクトリ作成
        }
        FolderName = file.getPath(); // ディレクトリ取得
    }
}
