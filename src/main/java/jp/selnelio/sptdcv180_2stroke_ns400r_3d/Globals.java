/*
 * Holds state that the app's screens share for the life of the process: the settings being edited,
 * three stored maps with their names, edit and connection flags, live readings and Bluetooth
 * objects. It converts settings between three forms. SetSettingData builds a binary frame for the
 * device and GetSettingData reads one back. SettingFileSave and SettingFileLoad write and read a
 * line-based CSV file. The third form is the in-memory SettingData. Multi-byte frame values are
 * 16-bit little-endian and pass through the hex-string helpers at the end.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class Globals extends Application {
    /**
     * Working copy that screens edit and that every conversion reads from or writes to; mMapData
     * holds per-map snapshots of it.
     */
    public SettingData mSettingData = new SettingData();
    /** マップデータ */
    public SettingData[] mMapData = new SettingData[3];
    /** マップ名称 */
    public String[] MapName = new String[3];
    /** セットマップ番号 */
    public int SelectMap;
    /** 初期マップ書き込み済みフラグ */
    public boolean EditInit;
    /** マップ変更フラグ  */
    public boolean EditMap;
    /** 負圧変更フラグ */
    public boolean EditIntakeMap;
    /** Bluetooth接続フラグ */
    public boolean BluetoothConnect;
    /** 設定データ受信完了フラグ */
    public boolean SettingDataReceive;
    /** 通信データ */
    public int RPM;
    public int RotationTime;
    public int PressureHighValue;
    public int PressureLowValue;
    public int PressureValue;
    public int IgnitionAngle;
    public int LoadFactorValue;
    public int LoadValue;
    public int VoltageValue;
    public int ExDeviceSw;
    /** Bluetooth Interface */
    public BluetoothAdapter BluetoothAdapter;    // ローカルのBluetoothアダプタ
    public BluetoothService BluetoothService; // 通信用サービス
    public String DeviceAddress = "";          // デバイスアドレス

    @Override
    public void onCreate() {
        super.onCreate();
        // Each map slot gets its own object so Copy can fill it later. Names start as 32 spaces,
        // the width the frame gives a file name.
        mMapData[0] = new SettingData();
        mMapData[1] = new SettingData();
        mMapData[2] = new SettingData();
        byte[] buf = new byte[32];
        Arrays.fill(buf, (byte)0x20);
        MapName[0] = new String(buf);
        MapName[1] = new String(buf);
        MapName[2] = new String(buf);
        SelectMap = 0;
        EditInit = false;
        EditMap = false;
        EditIntakeMap = false;
        BluetoothConnect = false;
        SettingDataReceive = false;
    }

    public SettingData getSettingData(){
        return mSettingData;
    }

    public SettingData[] getMapData(){
        return mMapData;
    }

    /**
     * Fills buf with a frame carrying mSettingData for map slot no (0 to 2) and returns its
     * length. The slot and its name are updated first, so mMapData[no] matches what is sent. buf
     * must hold at least 655 bytes: 5 header bytes, 480 for the 20x12 angle table, 10 for the
     * scalars and a spare byte, 40, 24 and 46 for three arrays, 2 for AtmPressure, 47 for name,
     * date and time, and a closing zero.
     */
    public int SetSettingData(int no, byte[] buf){
        int cnt = 0;

        mMapData[no].Copy(mSettingData);
        MapName[no] = new String(mSettingData.FileName);
        // The first two bytes are placeholders, overwritten with the frame length at the end.
        buf[cnt] = '\0';
        cnt++;
        buf[cnt] = '\0';
        cnt++;
        buf[cnt] = 50;
        cnt++;
        // マップデータ
        buf[cnt] = (byte)no;
        cnt++;
        buf[cnt] = 'W';
        cnt++;
        for(int n = 0; n < 20; n++){
            for(int m = 0; m < 12; m++){
                // Angles go out as 400 minus the value, and GetSettingData undoes this. An angle
                // of 150 is sent as 250, bytes fa 00. The result must stay within 0 to 65535 for
                // ShortToBuf.
                ShortToBuf(buf, cnt, 400 - mSettingData.IgnAngl[n][m]);
                cnt+=2;
            }
        }

        ShortToBuf(buf, cnt, mSettingData.IGcoilOnTime);
        cnt+=2;
        ShortToBuf(buf, cnt, mSettingData.PickupBase);
        cnt+=2;
        ShortToBuf(buf, cnt, mSettingData.RevLimit);
        cnt+=2;
        ShortToBuf(buf, cnt, mSettingData.ExDeviceOnRpm);
        cnt+=2;
        buf[cnt] = (byte)mSettingData.StrokeValue;
        cnt++;
        buf[cnt] = '\0';        // 未使用
        cnt++;

        for(int n = 0; n < 20; n++){
            ShortToBuf(buf, cnt, mSettingData.RpmRange[n]);
            cnt+=2;
        }

        for(int n = 0; n < 12; n++){
            SignedShortToBuf(buf, cnt, mSettingData.LoadFactor[n]);
            cnt+=2;
        }

        for(int n = 0; n < 23; n++){
            // Intake pressures are sent as their distance below AtmPressure: with AtmPressure 1013
            // and a value of 900, 113 is sent.
            ShortToBuf(buf, cnt, mSettingData.AtmPressure - mSettingData.IntakePressure[n]);
            cnt+=2;
        }

        ShortToBuf(buf, cnt, mSettingData.AtmPressure);
        cnt+=2;

        // ファイル名
        for(int n = 0; n < 32; n++){
            buf[cnt] = mSettingData.FileName[n];
            cnt++;
        }

        // 更新日
        for(int n = 0; n < 10; n++){
            buf[cnt] = mSettingData.Date[n];
            cnt++;
        }
        // 更新時間
        for(int n = 0; n < 5; n++){
            buf[cnt] = mSettingData.Time[n];
            cnt++;
        }
        buf[cnt] = '\0';
        cnt++;

        // 先頭2バイトにデータ長
        ShortToBuf(buf, 0, cnt);
        return cnt;
    }

    /*
        受信データから設定データを取得
     */
    public void GetSettingData(byte[] buf){
        // Bytes 3 and 4 are signed, so values above 127 arrive negative and fail the range check
        // like any index past 2. Such a frame changes nothing.
        int no = buf[3];        // マップデータNo
        int select = buf[4];    // セットマップデータNo
        if(no < 0 || no >= mMapData.length || select < 0 || select >= mMapData.length){
            return;
        }
        SelectMap = select;
        // Unlike an outgoing frame, byte 4 here holds the selected map. The data starts at offset
        // 5, in the same order SetSettingData writes it.
        int cnt = 5;

        for(int n = 0; n < 20; n++){
            for(int m = 0; m < 12; m++){
                mSettingData.IgnAngl[n][m] = BufToShort(buf, cnt);
                cnt+=2;
                // Reverses the 400-minus encoding, so a received 250 becomes 150.
                mSettingData.IgnAngl[n][m] = 400 - mSettingData.IgnAngl[n][m];
            }
        }

        mSettingData.IGcoilOnTime = BufToShort(buf,cnt);
        cnt+=2;
        mSettingData.PickupBase = BufToShort(buf,cnt);
        cnt+=2;
        mSettingData.RevLimit = BufToShort(buf,cnt);
        cnt+=2;
        mSettingData.ExDeviceOnRpm = BufToShort(buf,cnt);
        cnt+=2;
        mSettingData.StrokeValue = BufToChar(buf,cnt);
        cnt+=1;
        cnt++;      // 未使用

        for(int n = 0; n < 20; n++){
            mSettingData.RpmRange[n] = BufToShort(buf,cnt);
            cnt+=2;
        }

        for(int n = 0; n < 12; n++){
            mSettingData.LoadFactor[n] = BufToSignedShort(buf,cnt);
            cnt+=2;
        }

        for(int n = 0; n < 23; n++){
            mSettingData.IntakePressure[n] = BufToShort(buf,cnt);
            cnt+=2;
        }

        mSettingData.AtmPressure = BufToShort(buf,cnt);
        cnt+=2;

        // Done only after AtmPressure is read, since AtmPressure follows the pressure array in the
        // frame.
        for(int n = 0; n < 23; n++){
            mSettingData.IntakePressure[n] = mSettingData.AtmPressure - mSettingData.IntakePressure[n];
        }

        for(int n = 0; n < 32; n++){
            mSettingData.FileName[n] = buf[cnt];
            cnt++;
        }

        // 更新日
        for(int n = 0; n < 10; n++){
            mSettingData.Date[n] = buf[cnt];
            cnt++;
        }
        // 更新時間
        for(int n = 0; n < 5; n++){
            mSettingData.Time[n] = buf[cnt];
            cnt++;
        }

        // The received data goes into slot no, then the working copy is replaced by the selected
        // map. So after a frame for a slot other than SelectMap, mSettingData no longer shows the
        // received values.
        mMapData[no].Copy(mSettingData);
        MapName[no] = new String(mSettingData.FileName);
        mSettingData.Copy(mMapData[SelectMap]);
    }

    /**
     * Reads a file written by SettingFileSave, line by line, into mSettingData. The file has no
     * name, date or time, so those fields keep their values. Only IOException is caught. A missing
     * line, a non-numeric field or a short list throws out of the method after the reader is
     * closed, and fields already read stay changed.
     */
    public void SettingFileLoad(String filename){
        FileReader file;
        BufferedReader in = null;
        String buf;
        try {
            // ファイルから設定値読み込み
            file = new FileReader(filename);
            in = new BufferedReader(file);

            buf = in.readLine();
            mSettingData.IGcoilOnTime = Integer.parseInt(buf);

            buf = in.readLine();
            mSettingData.PickupBase = Integer.parseInt(buf);

            buf = in.readLine();
            mSettingData.RevLimit = Integer.parseInt(buf);

            buf = in.readLine();
            mSettingData.ExDeviceOnRpm = Integer.parseInt(buf);

            buf = in.readLine();
            mSettingData.StrokeValue = (short)Integer.parseInt(buf);

            buf = in.readLine();
            String[] dt;
            dt = buf.split(",");
            for(int n = 0; n < 20; n++) {
                mSettingData.RpmRange[n] = Integer.parseInt(dt[n]);
            }

            buf = in.readLine();
            dt = buf.split(",");
            for(int n = 0; n < 12; n++) {
                mSettingData.LoadFactor[n] = Integer.parseInt(dt[n]);
            }

            buf = in.readLine();
            dt = buf.split(",");
            for(int n = 0; n < 23; n++) {
                mSettingData.IntakePressure[n] = Integer.parseInt(dt[n]);
            }

            buf = in.readLine();
            mSettingData.AtmPressure = Integer.parseInt(buf);

            // Each of the 12 lines holds one column of the table, IgnAngl[0..19][n], matching the
            // write order in SettingFileSave. Values are stored as-is, without the frame's
            // 400-minus encoding.
            for(int n = 0; n < 12; n++){
                buf = in.readLine();
                dt = buf.split(",");
                for(int m= 0; m < 20; m++) {
                    mSettingData.IgnAngl[m][n] = Integer.parseInt(dt[m]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The file is closed here however the read ends.
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one value per line for the scalars and comma-joined lines for the arrays, with no
     * header. SettingFileLoad depends on this exact order. Returns false when the file could not
     * be written.
     */
    public boolean SettingFileSave(String filename){
        FileWriter file;
        BufferedWriter out = null;
        String buf;
        try {
            // ファイルに保存
            file = new FileWriter(filename);
            out = new BufferedWriter(file);

            out.write(String.valueOf(mSettingData.IGcoilOnTime));
            out.newLine();
            out.write(String.valueOf(mSettingData.PickupBase));
            out.newLine();
            out.write(String.valueOf(mSettingData.RevLimit));
            out.newLine();
            out.write(String.valueOf(mSettingData.ExDeviceOnRpm));
            out.newLine();
            out.write(String.valueOf(mSettingData.StrokeValue));
            out.newLine();
            buf = "";
            for(int n = 0; n < 20; n++) {
                buf += String.valueOf(mSettingData.RpmRange[n]);
                if(n < 19)
                    buf += ",";
            }
            out.write(buf);
            out.newLine();
            buf = "";
            for(int n = 0; n < 12; n++) {
                buf += String.valueOf(mSettingData.LoadFactor[n]);
                if(n < 11)
                    buf += ",";
            }
            out.write(buf);
            out.newLine();
            buf = "";
            for(int n = 0; n < 23; n++) {
                buf += String.valueOf(mSettingData.IntakePressure[n]);
                if(n < 22)
                    buf += ",";
            }
            out.write(buf);
            out.newLine();
            out.write(String.valueOf(mSettingData.AtmPressure));
            out.newLine();

            // Transposed on output: line n lists IgnAngl[0..19][n].
            for(int n = 0; n < 12; n++){
                buf = "";
                for(int m= 0; m < 20; m++) {
                    buf += String.valueOf(mSettingData.IgnAngl[m][n]);
                    if(m < 19)
                        buf += ",";
                }
                out.write(buf);
                out.newLine();
            }

            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A write that fails still closes the file.
            try {
                if (out != null) out.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Writes data as two bytes, low byte first, through a four-digit hex string. data must be 0 to
     * 65535 so the string has exactly four digits. 250 gives "00fa", so bt[st] is fa and bt[st+1]
     * is 00.
     */
    public void ShortToBuf(byte[] bt, int st, int data){
        String buf = String.format("%04x", data);
        bt[st] = (byte)Integer.parseInt(buf.substring(2, 4), 16);
        bt[st + 1] = (byte)Integer.parseInt(buf.substring(0, 2), 16);
    }

    public void SignedShortToBuf(byte[] bt, int st, int data){
        // A negative value is mapped into 0 to 65535 as its two's-complement pattern: -5 becomes
        // 65531, hex fffb, written as fb ff.
        if(data < 0){
            // 補正
            data = 65536 + data;
        }
        String buf = String.format("%04x", data);
        bt[st] = (byte)Integer.parseInt(buf.substring(2, 4), 16);
        bt[st + 1] = (byte)Integer.parseInt(buf.substring(0, 2), 16);
    }

    public int BufToShort(byte[] bt, int st){
        // Formatter prints a negative Byte as its unsigned value, so bytes fb ff yield "fffb" and
        // 65531. Two two-digit fields keep the result within 0 to 65535.
        String buf = String.format("%02x%02x", bt[st + 1], bt[st]);
        return Integer.parseInt(buf, 16);
    }

    public int BufToSignedShort(byte[] bt, int st){
        String buf = String.format("%02x%02x", bt[st + 1], bt[st]);
        int i = Integer.parseInt(buf, 16);
        // Values above 32767 are taken as negative two's complement, so 65531 returns -5.
        if(i > 32767 ){
            // 負のデータ
            i = i - 65536;
        }
        return i;
    }

    public short BufToChar(byte[] bt, int st){
        // Returns the byte as an unsigned value from 0 to 255.
        String buf = String.format("%02x", bt[st]);
        return Short.parseShort(buf, 16);
    }

}
