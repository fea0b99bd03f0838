/*
 * Displays a grid of strings as a scrollable image, with a fixed header row and title column
 * framing a body of MaxX by MaxY cells whose data rows are stacked from the bottom up.
 * CreatWorkSheet must run first, since it sets the density, the cell sizes and three same-sized
 * layer bitmaps: a static grid with titles, the cell text, and the marker and cursor highlights.
 * Each data, cursor or marker change redraws one layer and then calls SetViewWorkSheet, which
 * flattens the layers and crops them at the scroll offset PosX, PosY. Touch drags move that
 * offset, and a short tap sets the cursor and reports it to the listener.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class SpreadSheet extends AppCompatImageView {
    /**
     * Display density from CreatWorkSheet; every layout unit below, including the 40-unit title
     * column, is multiplied by it to get pixels.
     */
    private float dp;
    /**
     * Mirrors the view's focus state, kept by onFocusChanged, so a touch only requests focus when
     * it is not already held.
     */
    private Boolean FocusFlg=false;
    private int MaxX,MaxY,CellSize,TextSize;
    private int[] RangeX,RangeY;
    private String Data[][],TitleX[],TitleY[];
    /**
     * Counts ACTION_MOVE events since the last ACTION_DOWN; fewer than 10 on release makes the
     * gesture a tap.
     */
    private int TouchMode;
    /**
     * Touch-down position in view pixels, against which drag distance is measured.
     */
    private float sx,sy;
    private float CellWidth,CellHeight;
    private float TextWidth;
    /**
     * Committed scroll offset in pixels into the full sheet, updated only on ACTION_UP and kept
     * within the ranges OffsetX and OffsetY allow.
     */
    private float PosX,PosY;
    private int View_Width,View_Height;
    private int WorkSheet_Width,WorkSheet_Height;
    /**
     * Selected cell as data indices; -1 on an axis means its title cell, so a whole row or column,
     * and -2 on both means no cursor.
     */
    private int WorkSheet_CursorX,WorkSheet_CursorY;
    /**
     * Inclusive column and row ranges highlighted in red by SetMarker; -1 means no marker.
     */
    private int MarkerX1, MarkerX2,MarkerY1, MarkerY2;
    /**
     * Same-sized layers stacked in this order by SetViewWorkSheet: grid and titles, cell text on a
     * transparent background, then marker and cursor highlights.
     */
    private Bitmap SpreadSheetImage,WorkSheet,CursorSheet;
    private OnCursorSelectListener listener;

    //リスナーインタフェース
    interface OnCursorSelectListener{
        /**
         * Called after a tap with the new cursor indices, which may be -1 for a title cell.
         */
        void OnCursorSelect(View view, int workSheetCursorX, int workSheetCursorY);
    }

    public SpreadSheet(Context context, AttributeSet attrs){
        super(context, attrs);
        // The TypedArray is recycled in finally even if reading the attribute fails.
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.SpreadSheet,0,0);
        try {
            // Defaults to 18.
            TextSize = a.getInteger(R.styleable.SpreadSheet_TextSize,18);
        } finally {
            a.recycle();
        }
    }

    public void setOnOnCursorSelectListener(OnCursorSelectListener l){
        listener=l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking keeps only the action code; secondary-pointer actions match no case and only
        // reach the focus request.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        float x,y,zx,zy;

        // Cached for OffsetX and OffsetY, which clamp against the view size.
        View_Width=this.getWidth();
        View_Height=this.getHeight();

        switch (action){
            case MotionEvent.ACTION_DOWN:
                TouchMode=0;
                sx=event.getX();    //タッチ開始位置
                sy=event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                TouchMode++;
                // Dragging the finger left or up raises the offset, e.g. PosX 100, start 300, now
                // 250 gives 150.
                x=PosX + (sx - event.getX());
                y=PosY + (sy - event.getY());
                zx=OffsetX((int) x);
                zy=OffsetY((int) y);

                // The view is redrawn at the clamped offset, but PosX and PosY stay unchanged
                // until release, so each move is measured from the committed offset.
                SetViewWorkSheet((int) zx,(int) zy);
                break;
            case MotionEvent.ACTION_UP:
                x=PosX + (sx - event.getX());  //移動量を加える
                y=PosY + (sy - event.getY());

                //オフセットの上限を制限する
                zx=OffsetX((int) x);
                zy=OffsetY((int) y);

                // Committed before SetCursor, so a tap's small drift is included when the touched
                // cell is found.
                PosX=zx;
                PosY=zy;

                // Fewer than 10 move events counts as a tap and selects a cell; longer gestures
                // only scroll.
                if(TouchMode<10) {
                    SetCursor(event.getX(), event.getY());
                    if (listener != null) {
                        listener.OnCursorSelect(this, WorkSheet_CursorX, WorkSheet_CursorY);
                    }
                }

                SetViewWorkSheet((int)zx,(int)zy);
                break;
        }
        // Holding focus lets a later focus loss clear the cursor through onFocusChanged.
        if(!FocusFlg) {
            requestFocus();
        }
        // Returning true claims the whole gesture so MOVE and UP events keep arriving.
        return true;
    }

    /**
     * Builds the grid layer and allocates all three layers; titleX and titleY need at least maxX
     * and maxY entries.
     */
    public void CreatWorkSheet(int maxX,int maxY,int cellSize,String titleX[],String titleY[]) {
        dp=getResources().getDisplayMetrics().density;
        MaxX=maxX;
        MaxY=maxY;
        CellSize=cellSize;
        PosX=0;
        PosY=0;

        // -2 on both axes marks no cursor, which SetData(String) and DrawCursor check.
        WorkSheet_CursorX=-2;
        WorkSheet_CursorY=-2;

        MarkerX1=-1;
        MarkerX2=-1;
        MarkerY1=-1;
        MarkerY2=-1;

        //セルのサイズを決める
        TextWidth=TextSize /2;
        CellHeight=TextSize+6;
        CellWidth=TextWidth * (cellSize+1);

        //縦横のイメージサイズを決める
        // A 40-unit title column plus maxX cells, scaled by density. For example, maxX 10 at dp 2
        // gives (40+540)*2 = 1160 px.
        WorkSheet_Width=(int)(40+CellWidth*maxX);
        // The compound assignment multiplies by the float density and truncates back to int.
        WorkSheet_Width*=dp;

        // One header row plus maxY data rows, e.g. 24*(1+10) = 264 units, 528 px at dp 2.
        WorkSheet_Height=(int)(CellHeight);
        WorkSheet_Height=(int)(WorkSheet_Height+CellHeight*maxY);
        WorkSheet_Height*=dp;

        //ワークシートの作成
        SpreadSheetImage=Bitmap.createBitmap(WorkSheet_Width,WorkSheet_Height,Bitmap.Config.ARGB_8888);
        WorkSheet=Bitmap.createBitmap(WorkSheet_Width,WorkSheet_Height,Bitmap.Config.ARGB_8888);
        CursorSheet=Bitmap.createBitmap(WorkSheet_Width,WorkSheet_Height,Bitmap.Config.ARGB_8888);

        Canvas disply = new Canvas(SpreadSheetImage);
        Paint paint=new Paint();

        //ワークシートに罫線をつける
        disply.drawColor(0xFFFFFFFF);
        paint.setColor(0xFF303F9F); //濃いブルー　タイトル表示用に塗りつぶす
        paint.setStyle(Paint.Style.FILL);
        // Fills the header row and the 40-unit title column, which stay fixed while the body
        // scrolls.
        disply.drawRect(0,0,WorkSheet_Width,CellHeight*dp,paint);
        disply.drawRect(0,0,40*dp,WorkSheet_Height,paint);

        // Each column's left edge gets a line, white across the header and gray through the body.
        for(int x=0;x<maxX;x++){
            paint.setColor(0xFFFFFFFF);         //白色
            disply.drawLine((x*CellWidth+40)*dp,0,(x*CellWidth+40)*dp,CellHeight*dp,paint);
            paint.setColor(0xFFB2B2B2);         //灰色
            disply.drawLine((x*CellWidth+40)*dp,CellHeight*dp,(x*CellWidth+40)*dp,WorkSheet_Height,paint);
        }
        // Each row's lower edge gets a line, white in the title column and gray across the body.
        for(int y=0;y<maxY;y++){
            paint.setColor(0xFFFFFFFF);         //白色
            disply.drawLine(0,(y*CellHeight+CellHeight)*dp,40*dp,(CellHeight+y*CellHeight)*dp,paint);
            paint.setColor(0xFFB2B2B2);         //灰色
            disply.drawLine(40*dp,(y*CellHeight+CellHeight)*dp,WorkSheet_Width,(CellHeight+y*CellHeight)*dp,paint);
        }

        //各軸のレンジを数値で保持
        RangeX=new int[maxX];
        RangeY=new int[maxY];

        TitleX=titleX;
        TitleY=titleY;
        for(int x=0;x<MaxX;x++) {
            try {
                RangeX[x]=Integer.parseInt(TitleX[x]);
            } catch (NumberFormatException e) {
                RangeX[x]=0;
            }
        }
        for(int y=0;y<MaxY;y++) {
            try {
                // The last character of each Y title is dropped before parsing, so "40x" gives 40;
                // an empty Y title makes substring throw StringIndexOutOfBoundsException, which
                // this catch does not handle.
                RangeY[y]=Integer.parseInt(TitleY[y].substring(0,TitleY[y].length()-1));
            } catch (NumberFormatException e) {
                RangeY[y]=0;
            }
        }

        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 *dp);
        paint.setAntiAlias(true);
        //レンジを設定（X軸）
        for(int x=0;x<maxX;x++) {
            // X titles are centred in their header cells, baselined 4 units above the header's
            // bottom.
            disply.drawText(TitleX[x], (CellWidth / 2 + 40 + CellWidth * x) * dp, (CellHeight - 4) * dp, paint);
        }
        //レンジを設定（Y軸）
        for(int y=0;y<maxY;y++) {
            // TitleY[y] goes in screen row MaxY - y, so TitleY[0] sits at the bottom and the last
            // title just under the header.
            disply.drawText(TitleY[y], 20 * dp, (CellHeight - 4 + CellHeight * (MaxY - y)) * dp, paint);
        }

        // Shows the bare grid; cropping at an offset starts once SetData or a touch calls
        // SetViewWorkSheet.
        setImageBitmap(SpreadSheetImage);
    }

    /**
     * Keeps the array reference, indexed [column][row], so it needs at least MaxX by MaxY entries
     * and later cell edits write into it.
     */
    public void SetData(String[][] data) {
        //データの引き渡し
        Data=data;

        //ワークシートのリフレッシュとデータの書き込み
        Canvas work=new Canvas(WorkSheet);
        Paint paint=new Paint();

        // CLEAR wipes the text layer to transparent so old text does not show beneath new text.
        work.drawColor(0, PorterDuff.Mode.CLEAR);

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(TextSize *dp);
        paint.setColor(0xFF000000);
        paint.setAntiAlias(true);
        for (int y = 0; y < MaxY; y++) {
            for (int x = 0; x < MaxX; x++) {
                DrawCell(work,Data[x][y],x,y,paint);
            }
        }

        //ワークシートの再表示
        SetViewWorkSheet((int)PosX,(int)PosY);
    }

    /**
     * Writes to the current selection: one cell, a whole column when the row index is -1, a whole
     * row when the column index is -1, or all cells when both are -1; does nothing with no cursor.
     */
    public void SetData(String data) {
        if(WorkSheet_CursorX==-2) return;

        int x_start,x_end,y_start,y_end;

        //カーソル位置にデータを保存する
        if(WorkSheet_CursorX>=0 && WorkSheet_CursorY>=0) {
            // A single cell is redrawn in place by the three-argument overload instead of
            // redrawing all text.
            SetData(WorkSheet_CursorX,WorkSheet_CursorY,data);
            return;
        }
        // -1 widens that axis to every index, e.g. cursor (-1, 3) fills row 3 across all columns.
        if(WorkSheet_CursorX>=0){    //X単体選択
            x_start=WorkSheet_CursorX;
            x_end=WorkSheet_CursorX;
        } else {    //X全選択
            x_start=0;
            x_end=MaxX-1;
        }
        if(WorkSheet_CursorY>=0){    //Y単体選択
            y_start=WorkSheet_CursorY;
            y_end=WorkSheet_CursorY;
        } else {    //Y全選択
            y_start=0;
            y_end=MaxY-1;
        }
        for(int y=y_start; y<=y_end; y++) {
            for(int x=x_start; x<=x_end; x++) {
                //指定されたタイトルの範囲を塗りつぶす
                Data[x][y]=data;
            }
        }

        //ワークシートのリフレッシュとデータの書き込み
        Canvas work=new Canvas(WorkSheet);
        Paint paint=new Paint();

        work.drawColor(0, PorterDuff.Mode.CLEAR);

        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(TextSize *dp);
        paint.setColor(0xFF000000);
        paint.setAntiAlias(true);
        for (int y = 0; y < MaxY; y++) {
            for (int x = 0; x < MaxX; x++) {
                DrawCell(work,Data[x][y],x,y,paint);
            }
        }

        //ワークシートの再表示
        SetViewWorkSheet((int)PosX,(int)PosY);
    }
    
    /**
     * Replaces one cell and redraws only its rectangle; x and y must lie within the array.
     */
    public void SetData(int x,int y, String data) {
        //カーソル位置にデータを保存する
        Data[x][y] = data;

        Canvas work=new Canvas(WorkSheet);
        Paint paint=new Paint();
        paint.setColor(0x000000);
        // CLEAR mode erases the cell's old text to transparent whatever the paint colour.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        float sx=(x * CellWidth + 40) * dp;
        // Data row y maps to screen row MaxY - y, so row 0 lies at the bottom, matching DrawCell.
        float sy=(MaxY - y) * CellHeight * dp;
        float ex=sx + CellWidth * dp;
        float ey=sy + CellHeight * dp;
        work.drawRect(sx, sy,ex, ey,paint);

        // reset drops the CLEAR mode so the text is drawn normally.
        paint.reset();
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(TextSize *dp);
        paint.setColor(0xFF000000);
        paint.setAntiAlias(true);
        DrawCell(work,Data[x][y],x,y,paint);

        SetViewWorkSheet((int)PosX,(int)PosY);
    }

    /**
     * Only a single selected cell yields data; no cursor or a row, column or whole-sheet selection
     * gives "".
     */
    public String GetData(){
        if(WorkSheet_CursorX>=0 && WorkSheet_CursorY>=0) {
            return Data[WorkSheet_CursorX][WorkSheet_CursorY];
        }
        return "";
    }

    public String GetData(int x,int y){
        return Data[x][y];
    }

    /**
     * Clears the cursor but keeps the red markers, which DrawCursor draws before its -2 check.
     */
    public void ClearCursor(){
        WorkSheet_CursorX = -2;
        WorkSheet_CursorY = -2;

        DrawCursor(WorkSheet_CursorX,WorkSheet_CursorY);
        SetViewWorkSheet((int)PosX,(int)PosY);
    }

    /**
     * The search stops at the first column whose value is at least rpm, and the one before it is
     * the lower bracket; with RangeX {1000,2000,3000}, rpm 2500 marks columns 1 and 2, rpm 2000
     * marks 0 and 1, rpm 500 only 0, rpm 4000 only 2.
     */
    public void SetMarker(int rpm, int load) {
        for (MarkerX2 = 0; MarkerX2 < MaxX; MarkerX2++) {
            if (rpm <= RangeX[MarkerX2]) {
                break;
            }
        }
        // At or below the first value both bounds are index 0.
        if (MarkerX2 == 0) {
            MarkerX1 = 0;
        }
        if (MarkerX2 > 0 && MarkerX2 < MaxX) {
            MarkerX1 = MarkerX2 - 1;
        }
        // Past the last value the loop ends at MaxX, so both bounds move to the last column to
        // stay in range.
        if (MarkerX2 == MaxX) {
            MarkerX1 = MaxX - 1;
            MarkerX2 = MaxX - 1;
        }

        // Rows use the same search on RangeY against load.
        for (MarkerY2 = 0; MarkerY2 < MaxY; MarkerY2++) {
            if (load <= RangeY[MarkerY2]) {
                break;
            }
        }
        if (MarkerY2 == 0) {
            MarkerY1 = 0;
        }
        if (MarkerY2 > 0 && MarkerY2 < MaxY) {
            MarkerY1 = MarkerY2 - 1;
        }
        if (MarkerY2 == MaxY) {
            MarkerY1 = MaxY - 1;
            MarkerY2 = MaxY - 1;
        }

        // Redrawing with the current cursor keeps the selection visible alongside the new markers.
        DrawCursor(WorkSheet_CursorX, WorkSheet_CursorY);
        SetViewWorkSheet((int) PosX, (int) PosY);
    }

    public void ClearMarker() {
        MarkerX1 = -1;
        MarkerX2 = -1;
        MarkerY1 = -1;
        MarkerY2 = -1;

        DrawCursor(WorkSheet_CursorX,WorkSheet_CursorY);
        SetViewWorkSheet((int)PosX,(int)PosY);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect){
        super.onFocusChanged(gainFocus,direction,previouslyFocusedRect);
        FocusFlg=gainFocus;
        // Losing focus drops the selection through ClearCursor.
        if(!gainFocus){
            ClearCursor();
        }
    }

    /**
     * Clamps a horizontal offset to 0 through WorkSheet_Width - w, w being the visible width;
     * sheet 1160 and view 800 turn 400 into 360 and -50 into 0, and a view wider than the sheet
     * makes every offset 0.
     */
    private float OffsetX(float x) {
        float z=x;

        //表示幅の方が大きい場合、オフセットはゼロに固定
        float w=Math.min(WorkSheet_Width,View_Width);

        //インセットを制限する
        if(x<0) {
            z = 0;                 //左
        }
        // Checked after the left limit, so it wins if both hold; for a negative x it cannot hold,
        // as WorkSheet_Width - x then exceeds w.
        if(WorkSheet_Width - x <= w){
            z=WorkSheet_Width - w; //右
        }

        return z;
    }

    /**
     * Same clamp vertically, to 0 through WorkSheet_Height - h.
     */
    private float OffsetY(float y){
        float  z=y;

        //表示幅の方が大きい場合、オフセットはゼロに固定
        float h=Math.min(WorkSheet_Height,View_Height);

        //インセットを制限する
        if(y<0){
            z=0;                                    //上
        }
        if(WorkSheet_Height - y <= h) {
            z=WorkSheet_Height - h;                 //下
        }

        return z;
    }

    /**
     * Maps a tap in view pixels to cell indices; the title column and header row stay fixed on
     * screen, so their tests use the raw view position, while body cells add the scroll offset.
     */
    private void SetCursor(float vx,float vy) {
        int x,y;
        float cellwidth=CellWidth*dp;

        int px=(int)(PosX+vx);
        int py=(int)(PosY+vy);

        if(vx<40*dp) {
            x=-1;   //Xタイトル選択
        } else {
            // e.g. dp 2, cells 108 px, PosX 200, tap at 300: (500 - 80) / 108 = 3.
            x = (int) ((px - 40 * dp) / cellwidth);
        }
        // A tap right of the last column, possible when the view is wider than the sheet, selects
        // the last column.
        if(x>=MaxX) x=MaxX-1;
        if(vy<CellHeight*dp) {
            y=-1;   //Yタイトル選択
        } else {
            // e.g. MaxY 10: the first body row gives index 0, flipped to data row 9.
            y = (int) ((py - CellHeight*dp) / (CellHeight*dp));
            // Converts the screen row, counted from the top, into the data row index, counted from
            // the bottom. A touch below the last row picks the bottom row.
            y=Math.max(MaxY-y-1,0);
        }
        if(y>=MaxY) y=MaxY-1;

        //カーソル座標の保持
        WorkSheet_CursorX=x;
        WorkSheet_CursorY=y;
        //カーソルの描画（カーソルシートのみに描画）
        DrawCursor(x,y);
    }

    /**
     * Rebuilds the cursor layer: markers in red first, then, unless x is -2, the cursor's title
     * cells in green and an outline of the selected cell, row, column or whole body.
     */
    private void DrawCursor(int x,int y){
        Canvas draw=new Canvas(CursorSheet);
        Paint paintbg=new Paint();
        Paint painttxt=new Paint();

        float cellwidth=CellWidth*dp;
        float sx,sy,ex,ey;

        // Clears the whole layer so earlier cursors and markers vanish.
        draw.drawColor(0, PorterDuff.Mode.CLEAR);

        //常時表示のマーカー座標を描画
        paintbg.setColor(Color.argb(255,255,0,0)); // A R G B
        paintbg.setStyle(Paint.Style.FILL);
        paintbg.setAntiAlias(true);

        painttxt.setColor(0xFFFFFFFF);
        painttxt.setTextAlign(Paint.Align.CENTER);
        painttxt.setTextSize(14 *dp);
        painttxt.setAntiAlias(true);

        if (MarkerX1 >= 0) {
            for (int i = MarkerX1; i <= MarkerX2; i++) {
                draw.drawRect(40 * dp + i * cellwidth, 0, 40 * dp + i * cellwidth + cellwidth, CellHeight * dp, paintbg);
                // Titles are redrawn in white because the fill covers the grid layer's title text.
                draw.drawText(TitleX[i], 40 * dp + (cellwidth / 2) + cellwidth * i, (CellHeight - 4) * dp, painttxt);
            }
        }
        if(MarkerY1>=0){
            for(int i=MarkerY1;i<=MarkerY2;i++) {
                draw.drawRect(0, (MaxY-i) * CellHeight*dp, 40*dp,(CellHeight+(MaxY-i) * CellHeight)*dp, paintbg);
                draw.drawText(TitleY[i], 20 * dp, (CellHeight - 4 + CellHeight * (MaxY - i)) * dp, painttxt);
            }
        }

        // Only x is tested, as -2 is always set on both axes together.
        if(x==-2) return;

        //カーソル座標の描画
        paintbg.setColor(Color.argb(255,0,200,0)); // A R G B
        paintbg.setStyle(Paint.Style.FILL);
        paintbg.setAntiAlias(true);

        painttxt.setColor(0xFFFFFFFF);
        painttxt.setTextAlign(Paint.Align.CENTER);
        painttxt.setTextSize(14 *dp);
        painttxt.setAntiAlias(true);

        int x_start,x_end,y_start,y_end;

        // A column cursor lights its header cell; x -1 lights all header cells only when y is also
        // -1, otherwise x_end -1 makes the loop run zero times.
        if(x>=0) {
            x_start=x;
            x_end=x;
        } else {
            if(y==-1){
                x_start=0;
                x_end=MaxX-1;
            } else {
                x_start=0;
                x_end=-1;
            }
        }

        // Likewise for row title cells: all of them only when both axes are -1.
        if(y>=0) {
            y_start=y;
            y_end=y;
        } else {
            if(x==-1){
                y_start=0;
                y_end=MaxY-1;
            } else {
                y_start=0;
                y_end=-1;
            }
        }

        for(int i=x_start;i<=x_end;i++) {
            draw.drawRect(40 * dp + i * cellwidth, 0, 40 * dp + i * cellwidth + cellwidth, CellHeight * dp, paintbg);
            draw.drawText(TitleX[i], 40 * dp + (cellwidth / 2) + cellwidth * i, (CellHeight - 4) * dp, painttxt);
        }
        for(int i=y_start;i<=y_end;i++) {
            draw.drawRect(0, (MaxY-i) * CellHeight*dp, 40*dp,(CellHeight+(MaxY-i) * CellHeight)*dp, paintbg);
            draw.drawText(TitleY[i], 20 * dp, (CellHeight - 4 + CellHeight * (MaxY - i)) * dp, painttxt);
        }

        paintbg.setStyle(Paint.Style.STROKE);
        paintbg.setStrokeWidth(2*dp);
        // The outline starts as the whole body, inset 1 dp at the right and bottom; a selected
        // column or row narrows it, so (-1, 3) outlines row 3 across all columns.
        sx=40*dp;sy=CellHeight*dp;ex=WorkSheet_Width-1*dp;ey=WorkSheet_Height-1*dp;

        if(x>=0) {
            sx=   x * cellwidth+40*dp;
            ex=   x * cellwidth+40*dp + cellwidth;
        }
        if(y>=0){
            sy=   (MaxY-y) * CellHeight*dp;
            ey=   (MaxY-y) * CellHeight*dp + CellHeight*dp;
        }
        draw.drawRect(sx, sy, ex, ey,paintbg);
    }

    /**
     * Draws Data[x][y] right-aligned 2 units inside the cell's right edge and 4 units above its
     * bottom; callers pass that same string as data.
     */
    private void DrawCell(Canvas c,String data,int x,int y,Paint p) {
        c.drawText(Data[x][y], (40 + CellWidth - 2 + CellWidth*x)*dp, (CellHeight - 4+ CellHeight * (MaxY- y))*dp, p);
    }

    /**
     * sx and sy here are scroll offsets shadowing the touch fields; they must lie within the
     * OffsetX and OffsetY ranges, or the crops fall outside the sheet and createBitmap throws.
     */
    private void SetViewWorkSheet(int sx,int sy) {
        //表示領域の決定
        View_Width=this.getWidth();
        View_Height=this.getHeight();
        // Before layout the view size is 0, so the full sheet size is used instead.
        if(View_Width==0)   View_Width=WorkSheet_Width;
        if(View_Height==0)  View_Height=WorkSheet_Height;

        // Crop size is the smaller of sheet and view; when the view is larger, the rest of the
        // output stays transparent.
        int w=Math.min(WorkSheet_Width,View_Width);
        int h=Math.min(WorkSheet_Height,View_Height);

        Paint paint =new Paint();

        Matrix mx=new Matrix();
        // The three layers are flattened into a new bitmap on every call.
        Bitmap source= Bitmap.createBitmap(WorkSheet_Width,WorkSheet_Height,Bitmap.Config.ARGB_8888);
        Canvas src=new Canvas(source);

        src.drawBitmap(SpreadSheetImage,0,0,paint);
        src.drawBitmap(WorkSheet,0,0,paint);
        src.drawBitmap(CursorSheet,0,0,paint);

        // Four crops form frozen panes: the corner never moves, the header row follows sx only,
        // the title column sy only, and the body both.
        Bitmap s0= Bitmap.createBitmap(source,0,0,(int)(40*dp),(int)(CellHeight*dp),mx,true);
        Bitmap s1= Bitmap.createBitmap(source,sx+(int)(40*dp),0,w - (int)(40*dp), (int)(CellHeight*dp),mx,true);
        Bitmap s2= Bitmap.createBitmap(source,0,sy+(int)(CellHeight*dp),(int)(40*dp), h - (int)(CellHeight*dp),mx,true);
        Bitmap s3= Bitmap.createBitmap(source,sx+(int)(40*dp),sy+(int)(CellHeight*dp),w - (int)(40*dp),h - (int)(CellHeight*dp),mx,true);

        Bitmap scurr= Bitmap.createBitmap(View_Width,View_Height,Bitmap.Config.ARGB_8888); // bmp作成
        Canvas disply=new Canvas(scurr);

        disply.drawBitmap(s0,0,0,paint);
        disply.drawBitmap(s1,(int)(40*dp),0,paint);
        disply.drawBitmap(s2,0,(int)(CellHeight*dp),paint);
        disply.drawBitmap(s3,(int)(40*dp),(int)(CellHeight*dp),paint);

        setImageBitmap(scurr);  //WorkSheetの再描画
    }
}
