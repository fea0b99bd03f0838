/*
 * Lists the entries of the SP_TDC folder on external storage and returns the chosen entry's name
 * to the caller as the "FileName" extra. Files are shown with their ".csv" part cut off and with
 * their last-modified time; subfolders get a trailing slash and no date. SetFileList() builds two
 * parallel arrays that back a view-holder adapter, and onItemClick() reads the name back from the
 * same index.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class FileListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ListView mList00;
    private String[] FileName;
    private String[] TimeStamp;
    private String FolderName;
    private File[] FileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filelist);
        // Backing out leaves the caller's field unchanged.
        setResult(RESULT_CANCELED);

        mList00 = findViewById(R.id.list_file);
        mList00.setOnItemClickListener(this);

        // ファイルリストセッティング
        this.SetFileList();
    }

    // アイテムをクリックしたときに呼び出される
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // クリックしたアイテムをセット
        String selectfile = FileName[position];
        intent.putExtra("FileName", selectfile);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void SetFileList() {
        String name;
        int index;
        String date;
        // One formatter is shared for all rows, with short date and short time in the device
        // locale.
        DateFormat datef = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        File file = new File(Environment.getExternalStorageDirectory(),"SP_TDC");
        FolderName = file.getPath();
        // The entries come in whatever order listFiles() gives, which is not sorted.
        FileList = (new File(FolderName)).listFiles();
        // When the folder is missing or cannot be listed, no adapter is set and the list stays
        // empty.
        if(FileList == null) return;

        // ファイル数取得
        int len = FileList.length;
        FileName = new String[len];
        TimeStamp = new String[len];

        // ファイル名、日付取得
        int i = 0;
        for (File f : FileList) {
            if (f.isFile()) {
                name = f.getName();
                index = name.lastIndexOf(".csv");
                // Cuts the name at the last ".csv", so "a.csv.csv" is listed as "a.csv" and
                // "a.csv.bak" as "a"; other files keep their full names.
                if (index >= 0) name = name.substring(0, index);
                date = datef.format(new Date(f.lastModified()));
            }
            else {
                // A folder can be picked too; the caller then receives its name with the slash.
                name = f.getName() + "/";
                date = "";
            }
            // One slot per entry, so the array lengths match FileList and the adapter's count
            // includes folders.
            FileName[i] = name;
            TimeStamp[i] = date;
            i++;
        }

        // アダプタをセット
        BaseAdapter adapter = new FileListAdapter(getApplicationContext(), R.layout.filelist_item, FileName, TimeStamp);

        // アダプタをリストビューにセット
        mList00.setAdapter(adapter);
    }

    /**
     * ファイルリスト用アダプタ
     */
    private class FileListAdapter extends BaseAdapter {
        private LayoutInflater infLater;
        private int layoutID;
        private String[] FileName;
        private String[] TimeStamp;

        /**
         * コンストラクタ
         *
         * @param context 実行するActivityのコンテキスト
         * @param itemLayoutId リストに表示される1アイテムのレイアウト
         * @param filename ファイル名
         * @param timestamp 最終更新日時
         */
        public FileListAdapter(Context context, int itemLayoutId, String[] filename, String[] timestamp) {
            infLater = LayoutInflater.from(context);
            layoutID = itemLayoutId;
            FileName = filename;
            TimeStamp = timestamp;
        }

        @Override
        public int getCount() {
            // The two arrays have the same length, so either one could give the row count.
            return FileName.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 仮想のViewを作成する
         *
         * @param position アイテムの位置
         * @param convertView 利用可能なViewをキャッシュされたもの or 無い場合はNULL
         * @param parent Viewの親になるViewGroup
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Only new rows are inflated. Recycled rows keep their ViewHolder in the tag, so
            // findViewById() runs once per row view.
            if (convertView == null) {
                // 初回の場合にレイアウトファイルを読み込む
                convertView = infLater.inflate(layoutID, null);

                // Viewの保持クラスを生成
                holder = new ViewHolder();

                // Viewの参照を保持する
                holder.mText00 = convertView.findViewById(R.id.text00);
                holder.mText01 = convertView.findViewById(R.id.text01);

                // holderのtagをConvertViewにセットする
                convertView.setTag(holder);
            } else {
                // holderのtagをConvertViewからセットする
                holder = (ViewHolder)convertView.getTag();
            }

            // 画面の表示に反映させる
            holder.mText00.setText(FileName[position]);
            holder.mText01.setText(TimeStamp[position]);

            return convertView;
        }

        // アイテムに配置されるViewを保持するクラス
        private class ViewHolder {
            TextView mText00, mText01;
        }
    }
}
