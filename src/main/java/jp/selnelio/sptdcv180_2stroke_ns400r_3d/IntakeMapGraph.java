/*
 * Draws the intake map into an image view from two bitmap layers: a log layer holding a scatter of
 * logged samples on black, and a composite layer that DrawMap rebuilds each time from the log
 * layer, a grid, the map polyline and a green marker at the selected column. CreateGraph must run
 * first, after the view has been laid out, because it reads the view size and sets up the bitmaps,
 * ranges and y scale that every other method uses. The setters change the data, marker or log
 * layer and then call DrawMap, which pushes the result to the view.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class IntakeMapGraph extends AppCompatImageView{

    /**
     * LogImage keeps the scatter across redraws; GraphImage is overwritten by DrawMap each time.
     */
    private Bitmap GraphImage, LogImage;
    private int Graph_Width, Graph_Height;

    private int MaxX, MaxY;
    /**
     * Column index of the marker; a negative value hides it.
     */
    private int stPointX;
    private int[] AutoData;
    private int[] Data;
    /**
     * Pixels per y unit, view height divided by the last y range entry: a 0..500 range on a
     * 1000-pixel view gives 2.
     */
    private float MapWidth, ScaleY;
    private float dp;

    private int[] RangeX;
    private int[] RangeY;

    private float sx, sy;


    public IntakeMapGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Needs a laid-out view, since the width and height read here size both bitmaps.
     */
    public void CreateGraph(int xmax, int ymax, int[] xrange, int[] yrange){

        //ビューのサイズを取得
        Graph_Width = this.getWidth();
        Graph_Height = this.getHeight();

        MaxX = xmax;
        MaxY = ymax;

        MapWidth = Graph_Width;
        stPointX = 0;


        //描画用Bitmapの作成
        GraphImage = Bitmap.createBitmap(Graph_Width, Graph_Height, Bitmap.Config.ARGB_8888);
        LogImage = Bitmap.createBitmap(Graph_Width, Graph_Height, Bitmap.Config.ARGB_8888);

        Canvas cv = new Canvas(LogImage);
        cv.drawColor(Color.BLACK);

        // Data starts as zeros until SetData supplies real values.
        Data = new int[MaxX];
        AutoData = new int[MaxX];
        for(int i=0; i<MaxX; i++){
            Data[i] = 0;
            AutoData[i] = 0;
        }

        // The arrays are kept by reference.
        RangeX = xrange;
        RangeY = yrange;
        ScaleY = (float)Graph_Height/yrange[yrange.length-1];

        DrawMap();

    }

    public void SetData(int[] data){
        // Keeps the caller's array itself, so each redraw shows whatever that array holds then.
        Data = data;
        DrawMap();
    }

    public void SetData(int x, int data){
        // x must be below the array length; only that point changes before the full redraw.
        Data[x] = data;
        DrawMap();
    }

    public void SetPoint(int x){
        stPointX = x;
        DrawMap();
    }

    /**
     * Reads the CSV, skipping the header, and draws one dot per row on the log layer, which is
     * cleared first so only the latest log shows.
     */
    public void SetLog(String filepath, int atm){

        Canvas cv = new Canvas(LogImage);
        Paint paint = new Paint();
        cv.drawColor(Color.BLACK);

        paint.setColor(Color.rgb(0, 150, 255));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);

        FileReader LogReadFile = null; //ログファイル読み出し用

        String buf = "";
        int rpm, data;

        String[] dt;

        float stpx, stpy;

        //ファイル読み込みの準備
        try {
            LogReadFile = new FileReader(filepath);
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
                rpm = Integer.parseInt(dt[0]);
                // Same units as the activity's import: atmospheric pressure minus the seventh
                // column.
                data = atm - Integer.parseInt(dt[6]);


                // Values outside the axes are clamped to the edges, so an rpm 0 row plots at the
                // left edge and every dot stays on screen.
                if(rpm < RangeX[0]) rpm = RangeX[0];
                if(rpm > RangeX[RangeX.length-1]) rpm = RangeX[RangeX.length-1];
                if(data < RangeY[0]) data = RangeY[0];
                if(data > RangeY[RangeY.length-1]) data = RangeY[RangeY.length-1];
                // Integer math before the float store: width 1100, rpm 6500 and range 1000..12000
                // give 1100*5500/11000 = 550.
                stpx = Graph_Width * (rpm - RangeX[0]) / (RangeX[RangeX.length-1] - RangeX[0]);
                // Canvas y grows downward, so the value is measured up from the bottom; with scale
                // 2, a value of 100 lands 200 pixels above it.
                stpy = Graph_Height - ScaleY * data;


                cv.drawCircle(stpx, stpy, 4, paint);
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

        DrawMap();

    }

    public void ClearLog(){
        // Paints the log layer black again, dropping the scatter from the next composite.
        Canvas cv = new Canvas(LogImage);
        cv.drawColor(Color.BLACK);

        DrawMap();
    }

    private void DrawMap() {

        Canvas cv = new Canvas(GraphImage);
        Paint paint = new Paint();
        Matrix matrix = new Matrix();

        // Starting from the log layer wipes the previous map line and marker.
        cv.drawBitmap(LogImage, matrix, paint);

        //格子線の描画設定
        paint.setColor(Color.argb(255, 64, 64, 64));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);

        //格子線の描画
        for(int y=0; y<MaxY; y++) cv.drawLine(0, MapPosY(y), Graph_Width, MapPosY(y), paint);
        for(int x=0; x<MaxX; x++) cv.drawLine(MapPosX(x), 0, MapPosX(x), Graph_Height, paint);

        //マップデータの描画
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);

        float stpx = 0;
        float stpy = 0;

        for(int x=0; x<MaxX; x++){
            // Each segment joins column x-1 to x, so MaxX points give MaxX-1 segments.
            if(x > 0) cv.drawLine(MapPosX(x-1), Graph_Height - ScaleY * Data[x-1], MapPosX(x), Graph_Height - ScaleY * Data[x], paint);

            if(x==stPointX){
                stpx = MapPosX(x);
                stpy = Graph_Height - ScaleY * Data[x];
            }
        }

        // The marker position was captured in the loop when x matched stPointX; a negative index
        // never matches and is skipped here.
        if(stPointX >= 0){
            paint.setColor(Color.GREEN);
            cv.drawCircle(stpx, stpy, 8, paint);
        }

        //ビューに反映
        this.setImageBitmap(GraphImage);

    }

    /**
     * Maps a column index to pixels linearly over the rpm span: index 2 (2000 rpm) on 1000..12000
     * lands at 1000/11000 of the width.
     */
    private float MapPosX(int x){
        float xwidth = RangeX[RangeX.length-1] - RangeX[0];
        float val = RangeX[x] - RangeX[0];
        return Graph_Width * val / xwidth;
    }

    /**
     * Inverted so the first y value sits at the bottom edge and the last at the top: with 0..500
     * on a 1000-pixel view, index 1 (100) is at 800.
     */
    private float MapPosY(int y){
        float ywidth = RangeY[RangeY.length-1] - RangeY[0];
        float val = RangeY[y] - RangeY[0];
        return Graph_Height - Graph_Height * val / ywidth;
    }


}
