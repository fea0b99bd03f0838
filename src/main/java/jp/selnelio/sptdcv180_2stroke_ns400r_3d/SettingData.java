/*
 * Holds one set of ignition settings: a 20 by 12 ignition angle table, rpm and load axis values,
 * intake pressure points derived from AtmPressure, scalar limits and timings, and name, date and
 * time bytes. The constructor fills in default values, and Copy overwrites an existing instance's
 * contents from another one.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import java.util.Arrays;

public class SettingData {

	//*************************************************************************
	//									変数
	//*************************************************************************
	public int [][] IgnAngl = new int[20][12];//点火時期20*12
	public int IGcoilOnTime;
	public int PickupBase;
	public int RevLimit;            //レブリミット
	public int ExDeviceOnRpm;
	public short StrokeValue;
	public int [] RpmRange = new int [20];//回転範囲、20
	public int [] IntakePressure = new int[20 + 3];//23点
	public int AtmPressure;          //大気圧VC
	public int [] LoadFactor = new int[12];//負荷係数12点
	public byte [] FileName = new byte[32];
	public byte [] Date = new byte[10];//日付格納
	public byte [] Time = new byte[5];//時刻格納
	public byte dmy01;	//ダミー
	public byte dmy99;	//ダミー

	//*************************************************************************
	//							コンストラクター
	//*************************************************************************
	public SettingData(){
		int x, y, cnt;
		//-------------------------------------------------------------------------
		RpmRange[0] = 1000;
        RpmRange[1] = 2000;
        RpmRange[2] = 3000;
        RpmRange[3] = 4000;
        // From slot 4 the values rise by 500: x=4 gives 4500, and x=19 gives 4500+7500=12000.
        for(cnt=0, x=4; x < 20; x++){
        	RpmRange[x] = 4500 + cnt;
        	cnt += 500;
        }
        //-------------------------------------------------------------------------
        LoadFactor[0] = -30;
        LoadFactor[1] = 0;
        LoadFactor[2] = 5;
        LoadFactor[3] = 10;
        LoadFactor[4] = 15;
        LoadFactor[5] = 20;
        LoadFactor[6] = 30;
        LoadFactor[7] = 40;
        LoadFactor[8] = 50;
        LoadFactor[9] = 60;
        LoadFactor[10] = 80;
        LoadFactor[11] = 100;
        //-------------------------------------------------------------------------
        AtmPressure = 825;  //大気圧
        int bottom = 675;
        int offset = 525;
        //大気圧からbottom～offsetを線形補間した値を引く
        for(x=0; x < 23; x++){
	        // Integer division follows the multiplication: x=0 gives 825-675=150, x=11 gives
	        // 825-(675-75)=225, and x=22 gives 825-525=300.
	        IntakePressure[x] = AtmPressure - (bottom - ((bottom - offset) * x / 22));
	    }
        //-------------------------------------------------------------------------
        for(x=0; x < 12; x++){
        	for(y=0; y < 20; y++){
        		// Every cell starts at the same value, 100.
        		IgnAngl[y][x] = 100;
        	}
        }
        //-------------------------------------------------------------------------
        IGcoilOnTime = 5000;
        PickupBase = 500;
        RevLimit = 10000;
        ExDeviceOnRpm = 7500;
        StrokeValue = 40;
        //-------------------------------------------------------------------------
        Arrays.fill(FileName, (byte) ' ');//文字配列初期化
        Arrays.fill(Date, (byte) ' ');//文字初期値設定
        Arrays.fill(Time, (byte) ' ');//文字初期値設定
    }

    //*************************************************************************
	//								要素コピー
	//*************************************************************************
	public void Copy(SettingData settDt){
		int x, y;
		for(y=0; y < 20; y++){
			for(x=0; x < 12; x++){
				IgnAngl[y][x] = settDt.IgnAngl[y][x];
			}
		}
		IGcoilOnTime = settDt.IGcoilOnTime;
		PickupBase = settDt.PickupBase;
		RevLimit = settDt.RevLimit;
		ExDeviceOnRpm = settDt.ExDeviceOnRpm;
		StrokeValue = settDt.StrokeValue;
		for(x=0; x < 20; x++){
			RpmRange[x] = settDt.RpmRange[x];
		}
		for(x=0; x < (20 + 3); x++){
			IntakePressure[x] = settDt.IntakePressure[x];
		}
		AtmPressure = settDt.AtmPressure;
		for(x=0; x < 12; x++){
			LoadFactor[x] = settDt.LoadFactor[x];
		}
		for(x=0; x < 32; x++){
			FileName[x] = settDt.FileName[x];
		}
		for(x=0; x < 10; x++){
			Date[x] = settDt.Date[x];
		}
		for(x=0; x < 5; x++){
			Time[x] = settDt.Time[x];
		}
	}
}
