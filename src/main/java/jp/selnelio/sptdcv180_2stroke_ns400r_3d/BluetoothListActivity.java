/*
 * The bonded set is read once in onCreate into DeviceList, and the list rows are built from that
 * array in the same order, so a tapped row's position is also its index in DeviceList. The result
 * starts as RESULT_CANCELED and is replaced only in onItemClick, which also finishes the screen.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the paired devices and returns the chosen one's address as the "DEVICE_ADDRESS" extra.
 */
public class BluetoothListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Snapshot of the bonded devices taken in onCreate. Row positions in the list index this
     * array, so it must keep the same order as the adapter's items.
     */
    private BluetoothDevice[] DeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filelist);
        // 選択せずに戻ったときはキャンセル
        setResult(RESULT_CANCELED);

        ListView mList00 = findViewById(R.id.list_file);
        mList00.setOnItemClickListener(this);

        // ペアリング済みデバイスの名前とアドレス
        Globals Global = (Globals) getApplication();
        // toArray fixes one order of the bonded set, and the loop below builds the rows from this
        // same array. An empty set gives an empty list.
        DeviceList = Global.BluetoothAdapter.getBondedDevices().toArray(new BluetoothDevice[0]);
        List<Map<String, String>> items = new ArrayList<>();
        for (BluetoothDevice device : DeviceList) {
            Map<String, String> item = new HashMap<>();
            item.put("name", device.getName());
            item.put("address", device.getAddress());
            items.add(item);
        }
        // SimpleAdapter puts the "name" key into text00 and "address" into text01. AppRun.connect
        // reads these two views from row 0.
        mList00.setAdapter(new SimpleAdapter(this, items, R.layout.filelist_item,
                new String[]{"name", "address"}, new int[]{R.id.text00, R.id.text01}));
    }

    // アイテムをクリックしたときに呼び出される
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // position comes from the list, which has one row per DeviceList entry, so it indexes that
        // array directly.
        intent.putExtra("DEVICE_ADDRESS", DeviceList[position].getAddress());
        setResult(RESULT_OK, intent);
        finish();
    }
}
