/*
 * Lists the entries of the SP_TDCLOG folder on external storage with their modification times and
 * returns the tapped entry's name to the caller. The result is preset to canceled in onCreate, so
 * leaving without a tap reports RESULT_CANCELED, while a tap sets RESULT_OK with the name under
 * the extra "FileName" and finishes. SetFileList builds two parallel arrays, names and timestamps,
 * which the inner adapter shows row by row through a recycled view holder.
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

public class LogFileListActivity extends AppCompatActivity implements  AdapterView.OnItemClickListener {

    private ListView mList00;

    private String FolderName; //ログファイルフォルダ名
    private File[] FileList; //ログファイル一覧
    private String[] FileName;
    private String[] TimeStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logfilelist);
        // Set before anything else so back navigation reports canceled and the caller ignores it.
        setResult(RESULT_CANCELED);

        mList00 = findViewById(R.id.list_file);

        mList00.setOnItemClickListener(this);

        SetFileList();

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Intent intent = new Intent();

        // position indexes the same array the adapter shows, so the name matches the tapped row;
        // for files it lacks ".csv".
        String selectfile = FileName[position];

        intent.putExtra("FileName", selectfile);

        setResult(RESULT_OK, intent);

        finish();
    }

    private void SetFileList() {
        // Short date and time in the device's default locale.
        DateFormat datef = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);

        File f = new File(Environment.getExternalStorageDirectory(), "SP_TDCLOG");
        FolderName = f.getPath();
        // Rows keep the order listFiles returns; nothing is sorted.
        File [] filelist = new File(FolderName).listFiles();
        FileList = filelist;
        // A missing or unreadable folder gives null, and the list is then left without an adapter,
        // showing nothing.
        if(filelist == null) return;
        FileName = new String[filelist.length];
        TimeStamp = new String[filelist.length];

        int count = 0;
        for(File file :filelist){
            String filename;
            String timestamp;
            if(file.isFile()){
                filename =  file.getName();
                // Cuts at the last ".csv" found, and the caller adds ".csv" back.
                int extpos = filename.lastIndexOf(".csv");
                if(extpos >= 0) filename = filename.substring(0, extpos);
                timestamp = datef.format(new Date(file.lastModified()));

            }
            else{
                // Folders get a trailing slash and an empty timestamp, setting them apart from log
                // files.
                filename =  file.getName() + "/";
                timestamp = "";
            }
            FileName[count] = filename;
            TimeStamp[count] = timestamp;
            count++;
        }


        BaseAdapter adapter=new LogFileListActivity.FileListAdapter(
                getApplicationContext(),
                R.layout.filelist_item,
                FileName,
                TimeStamp );

        mList00.setAdapter(adapter);

    }


    private class FileListAdapter extends BaseAdapter {
        private LayoutInflater infLater;
        private String[] FileName, TimeStamp;
        private  int layoutID;

        public FileListAdapter(Context context, int itemLayoutId, String[] filename, String[] timestamp){
            infLater = LayoutInflater.from(context);
            layoutID = itemLayoutId;
            FileName = filename;
            TimeStamp = timestamp;
        }
        @Override
        public int getCount() {
            // One row per name; the timestamp array has the same length.
            return FileName.length;
        }
        @Override
        public Object getItem(int position) {
            // Items are identified only by position; row contents come straight from the arrays.
            return Integer.valueOf(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // A new row is inflated and its two text views cached in the tag; recycled rows reuse
            // the cached holder and skip the lookups.
            if(convertView == null) {
                convertView = infLater.inflate(layoutID, null);

                viewHolder = new ViewHolder();
                viewHolder.mText00 = convertView.findViewById(R.id.text00);
                viewHolder.mText01 = convertView.findViewById(R.id.text01);

                convertView.setTag(viewHolder);

            }else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            viewHolder.mText00.setText(FileName[position]);
            viewHolder.mText01.setText(TimeStamp[position]);

            return convertView;
        }
        private class ViewHolder {
            TextView mText00;
            TextView mText01;
        }

    }
}
