/*
 * Draws a two-dimensional integer table as an oblique 3D wireframe into an offscreen bitmap that
 * the view then displays. CreateGraph sizes that bitmap from the laid-out view and sets the
 * projection offsets, and it must run before any other call, since drawing reads its bitmap,
 * ranges and table. Every setter and every drag step repaints the whole image through DrawMap.
 * DrawMap places cell (x, y) by a column position from RangeX, a depth shift from RangeY and a
 * height from the cell value. Dragging changes the depth skew, while markers and a selected point
 * highlight lines in red and green.
 */
package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MapGraph extends androidx.appcompat.widget.AppCompatImageView {

    /**
     * Selected cell; a -1 in one coordinate highlights the whole row or column named by the other
     * coordinate instead of a single cell.
     */
    private int stPointX , stPointY;
    /**
     * Index pairs that bracket the last SetMarker position; -1 matches no line, so nothing is
     * drawn red.
     */
    private int  MarkerX1 , MarkerX2 , MarkerY1 , MarkerY2;

    private int Graph_Height , Graph_Width;
    private float ScaleZ;
    /**
     * Indexed [x][y] and read for every x below MaxX and every y below MaxY.
     */
    private int[][] Data;
    private int[] RangeX, RangeY;
    private int MaxX, MaxY;
    private float dp;
    /**
     * Touch position at ACTION_DOWN; the same-named locals in DrawMap hide these fields, so
     * drawing never moves the drag anchor.
     */
    private float sx, sy;
    private float bMapDX, bMapDY;
    /**
     * Depth skew in pixels; dragging keeps MapDX within plus or minus MapDX_Default and MapDY
     * within 0 to MapDY_Default.
     */
    private float MapDX, MapDX_Default, MapDY, MapDY_Default;
    private float MapWidth;
    private Bitmap GraphImage;

    public MapGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        int action=ev.getAction();
        int actionMasked = action & MotionEvent.ACTION_MASK;

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                sx = ev.getX();
                sy = ev.getY();
                bMapDX = MapDX;
                bMapDY = MapDY;
                break;
            // The offset is the touch-down offset plus the total drag distance, not a sum of
            // per-event steps; e.g. start 100, drag +300 gives 400, clamped to a default of 200.
            case MotionEvent.ACTION_MOVE:
                {
                    MapDX = bMapDX + (ev.getX() - sx);
                    if (MapDX < -1.0f * MapDX_Default)
                        MapDX = -1.0f * MapDX_Default;
                    if (MapDX > MapDX_Default)
                        MapDX = MapDX_Default;

                    MapDY = bMapDY + (ev.getY() - sy);
                    if (MapDY < 0.0f)
                        MapDY = 0.0f;
                    if (MapDY > MapDY_Default)
                        MapDY = MapDY_Default;

                    DrawMap();
                }

                break;
        }

        // Returning true on ACTION_DOWN is what makes Android deliver the following ACTION_MOVE
        // events to this view.
        return true; // processed
    }

    /**
     * Reads getWidth and getHeight, so it must run after layout. Example 800x600 with max 100:
     * MapWidth 600, MapDX_Default 200, MapDY_Default 360, MapDY 240, ScaleZ 3 pixels per unit; the
     * int divisions truncate first.
     */
    public void CreateGraph( int mx , int my , int max , int[] rangex , int[] rangey ){
        Graph_Width = getWidth();
        Graph_Height = getHeight();

        MaxX = mx;
        MaxY = my;
        ScaleZ = Graph_Height / 2f / max;
        MapWidth = Graph_Width / 4 * 3;
        MapDX_Default = Graph_Width - MapWidth;
        MapDY_Default = Graph_Height / 10 * 6;
        MapDX = MapDX_Default;
        MapDY = Graph_Height / 10 * 4;
        stPointX = 0;
        stPointY = 0;
        MarkerX1 = -1;
        MarkerX2 = -1;
        MarkerY1 = -1;
        MarkerY2 = -1;

        GraphImage = Bitmap.createBitmap( Graph_Width , Graph_Height , Bitmap.Config.ARGB_8888 );

        // A fresh table is all zeros, so the map draws flat until SetData fills it.
        this.Data = new int[ MaxX ][MaxY];

        // The caller's arrays are kept; the ranges must hold at least MaxX and MaxY entries.
        this.RangeX = rangex;
        this.RangeY = rangey;

        DrawMap();

    }

    public void SetData( int[][] data){
        this.Data = data;
        DrawMap();
    }

    /**
     * Writes into whichever array is held, which after the other overload is the caller's own
     * array.
     */
    public void SetData( int x , int y , int data ){
        this.Data[x][y] = data;
        DrawMap();
    }

    public void SetPoint( int x , int y ){
        stPointX = x;
        stPointY = y;
        DrawMap();
    }

    /**
     * Finds the first index whose range value is at least the input and marks it with the index
     * before it. With RangeX {1000,2000,3000}, rpm 2500 gives 1 and 2, rpm 500 gives 0 and 0, and
     * rpm 4000 gives 2 and 2.
     */
    public void SetMarker( int rpm , int load ) {
        int x;

        for(x=0;x<MaxX;x++){
            if( rpm <= this.RangeX[x] ) break;
        }
        MarkerX2 = x;
        if( MarkerX2 == 0 )
            MarkerX1 = 0;
        if( 0 < MarkerX2 && MarkerX2 < MaxX)
            MarkerX1 = MarkerX2 - 1;
        if( MarkerX2 == MaxX )
            MarkerX2 = MarkerX1 = MaxX-1;

        for(x=0;x<MaxY;x++){
            if( load <= this.RangeY[x] ) break;
        }
        MarkerY2 = x;
        if( MarkerY2 == 0 )
            MarkerY1 = 0;
        if( 0 < MarkerY2 && MarkerY2 < MaxY)
            MarkerY1 = MarkerY2 - 1;
        if( MarkerY2 == MaxY )
            MarkerY2 = MarkerY1 = MaxY-1;

        DrawMap();

    }

    public void ClearMarker() {
        MarkerX1 = MarkerX2 = -1;
        MarkerY1 = MarkerY2 = -1;
        DrawMap();
    }

    private void DrawMap(){
        final int BackColor = Color.BLACK;
        final int MapColor = Color.argb( 255 , 64 , 64 ,64);


        Canvas cv = new Canvas(GraphImage);
        Paint pt = new Paint();
        int x, y;
        float dx1,dy1,dx2,dy2;

        cv.drawColor( BackColor );
        pt.setColor( MapColor );
        pt.setAntiAlias(true);
        pt.setStrokeWidth( 2f );

        // 3Dマップ のベースとなる格子線を描画
        float Origin_Y = ( Graph_Height / 10 * 9 ) + ( MapDY - MapDY_Default) / 2;
        // Front-left corner of the table; a skew change shifts it by half that change. Defaults at
        // 800x600 give (200, 480).
        float Origin_X = ( Graph_Width - MapWidth ) + ( MapDX - MapDX_Default ) / 2;

        for(y=0;y<MaxY;y++) {
            // Each row's base line is moved up and left in proportion to that row's depth.
            dx1 = Origin_X - ( MapPosDX(y) );
            dy1 = Origin_Y - ( MapPosDY(y) );
            dx2 = Origin_X - ( MapPosDX(y) ) + MapWidth;
            dy2 = Origin_Y - ( MapPosDY(y) );

            cv.drawLine( dx1,dy1,dx2,dy2 , pt );
        }

        for(x=0;x<MaxX;x++) {
            dx1 = Origin_X + ( MapPosX(x) );
            dy1 = Origin_Y;
            // Column lines run back by the full skew, which is the shift MapPosDX and MapPosDY
            // give the last RangeY entry.
            dx2 = Origin_X - ( MapDX ) + ( MapPosX(x) );
            dy2 = Origin_Y - (MapDY);
            cv.drawLine( dx1,dy1,dx2,dy2 , pt );
        }

        // マップ のデータを常用グラフ線/点として描画
        final int LineColor = Color.WHITE;
        final int MarkerColor = Color.RED;
        final int CrossLineColor = Color.GREEN;
        final int CircleColor = CrossLineColor;

        pt.setColor( LineColor );
        pt.setAntiAlias(true);
        pt.setStrokeWidth( 2f );

        float sx = 0 , sy = 0;

        Origin_Y = ( Graph_Height / 10 * 9 ) + ( MapDY - MapDY_Default) / 2;
        Origin_X = ( Graph_Width - MapWidth ) + ( MapDX - MapDX_Default ) / 2;

        for(y=0;y<MaxY;y++) {
            for(x=0;x<MaxX;x++) {
                if( 0 < x ){
                    dx1 = Origin_X  - ( MapPosDX(y) ) + ( MapPosX(x-1) );
                    // A cell's height is its value times ScaleZ, drawn upward from its base
                    // position.
                    dy1 = Origin_Y  - ( MapPosDY(y) ) - this.Data[x-1][y] * ScaleZ;
                    dx2 = Origin_X  - ( MapPosDX(y) ) + ( MapPosX(x) );
                    dy2 = Origin_Y  - ( MapPosDY(y) ) - this.Data[x][y] * ScaleZ;

                    pt.setColor( LineColor );
                    pt.setStrokeWidth( 2f );

                    if( MarkerY1 <= y && y <= MarkerY2 ){
                        pt.setColor( MarkerColor );
                        pt.setStrokeWidth( 4f );
                    }

                    // This test comes after the marker test, so a selected row overrides the red
                    // marker colour.
                    if( stPointX == -1 && stPointY == y ){
                        pt.setColor( CircleColor );
                        pt.setStrokeWidth( 4f );
                    }

                    cv.drawLine( dx1,dy1,dx2,dy2 , pt );
                }
                if( 0 < y ){
                    dx1 = Origin_X - ( MapPosDX(y) ) + ( MapPosX(x) );
                    dy1 = Origin_Y - ( MapPosDY(y) ) - this.Data[x][y] * ScaleZ;
                    dx2 = Origin_X - ( MapPosDX(y-1) ) + ( MapPosX(x) );
                    dy2 = Origin_Y - ( MapPosDY(y-1) ) - this.Data[x][y-1] * ScaleZ;

                    pt.setColor( LineColor );
                    pt.setStrokeWidth( 2f );

                    if( MarkerX1 <= x && x <= MarkerX2 ){
                        pt.setColor( MarkerColor );
                        pt.setStrokeWidth( 4f );
                    }

                    if( stPointX == x && stPointY == -1 ){
                        pt.setColor( CircleColor );
                        pt.setStrokeWidth( 4f );
                    }

                    cv.drawLine( dx1,dy1,dx2,dy2 , pt );
                }
                // Keeps the screen position of the selected cell for the circle drawn after the
                // loops.
                if(x == stPointX && y == stPointY) {
                    sx = Origin_X - ( MapPosDX(y) ) + ( MapPosX(x) );
                    sy = Origin_Y - ( MapPosDY(y) ) - this.Data[x][y] * ScaleZ;
                }
            }
        }

        // The circle only appears when both coordinates select a cell; a -1 selects a whole line
        // instead.
        if( stPointX>=0 && stPointY>=0 ){
            pt.setColor( CircleColor );
            cv.drawCircle( sx,sy,8f, pt);
        }

        setImageBitmap( GraphImage );

    }

    /**
     * The span uses the array's last element, not entry MaxX-1. RangeX 1000 to 9000 with MapWidth
     * 600 puts index 2 (3000) at 600*2000/8000 = 150.
     */
    private float MapPosX( int n ){
        float MaxData = this.RangeX[ this.RangeX.length - 1 ] - this.RangeX[0];
        float Data = this.RangeX[ n ] - this.RangeX[0];

        return (  this.MapWidth * Data / MaxData  );
    }

    /**
     * Vertical depth shift: the row's fraction of the RangeY span times MapDY, so the last row
     * sits at the full MapDY.
     */
    private float MapPosDY( int n ){
        float MaxData = this.RangeY[ this.RangeY.length - 1 ] - this.RangeY[0];
        float Data = this.RangeY[ n ] - this.RangeY[0];

        return (  this.MapDY * Data / MaxData  );
    }

    /**
     * Horizontal depth shift with the same RangeY fraction times MapDX, which can be negative
     * while MapDX is negative.
     */
    private float MapPosDX( int n ){
        float MaxData = this.RangeY[ this.RangeY.length - 1 ] - this.RangeY[0];
        float Data = this.RangeY[ n ] - this.RangeY[0];

        return (  this.MapDX * Data / MaxData  );
    }

}
