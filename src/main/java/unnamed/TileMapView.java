/*
 * Keeps a tile map and a circular off-screen buffer one view in size, so that scrolling repaints
 * only the rows or columns that come into view. Map tile (x, y) always lives in buffer slot (x mod
 * viewTilesX, y mod viewTilesY), and subTileX/subTileY give the slot of the view's top-left tile.
 * setViewSize creates the shared buffer and must run before setOrigin paints the whole view;
 * scrolling, setTile and handleKey then keep it current, and draw stitches it onto the screen in
 * four pieces. Each tile byte holds an image index in its low seven bits and a blocking flag in
 * the top bit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 平移镜头
 */
public class TileMapView
{
    /**
     * 每次视野的宽高格数
     */
    public static int viewTilesX = 8;
    public static int viewTilesY = 8;
    public static int viewHeightPx = 128;
    public static int viewWidthPx = 128;
    public static Image mapImage;
    public static Graphics mapGraphics;
    /**
     * Buffer slot of the tile at originX/originY; each method that moves the origin recomputes
     * these as origin modulo view size.
     */
    public static int subTileX = 0;
    public static int subTileY = 0;
    public static int edgeMarginX = 2;
    public static int edgeMarginY = 2;

    private TileRenderer tileRenderer;
    public int mapWidth;
    public int mapHeight;
    public byte[ ] tiles;
    /**
     * setTile repaints the buffer only for writes whose layer equals this value.
     */
    public int activeLayer;
    public int originX;
    public int originY;
    /**
     * Pixel position of the view on screen, added by toScreenX/toScreenY and used by draw as its
     * top-left corner.
     */
    public int offsetX;
    public int offsetY;
    public int cursorX;
    public int cursorY;

    public static void setViewSize(int tilesX, int tilesY)
    {
	    viewTilesX = tilesX;
	    viewTilesY = tilesY;
	    viewWidthPx = tilesX * 16;
	    viewHeightPx = tilesY * 16;
        mapImage = Image.createImage(viewWidthPx, viewHeightPx);
        mapGraphics = mapImage.getGraphics();
    }

    public TileMapView(TileRenderer tileRenderer)
    {
        this.tileRenderer = tileRenderer;
        //默认地图格达到最大
        mapHeight = 13;
        mapWidth = 13;
        //地图格大小
        tiles = new byte[mapWidth * mapHeight];
    }
    public int getTile(int x, int y)
    {
        if (x < 0) return -1;
        if (y < 0) return -1;
        if (x >= mapWidth) return -1;
        if (y >= mapHeight) return -1;
        return tiles[x + y * mapWidth];
    }
    
    /// <summary>
    /// 垂直滚动地图，返回滚动的像素数
    /// </summary>
    public int scrollVertical(int direction)
    {
        if (direction == 0) return 0;//滚动量为0则不滚动
        
        int updateTileY = 0;
        int compareTileY = 0;
        int updateRow = 0;
        int updateColumn = 0;
        int wrapTileX = 0;
        int wrapTileY = 0;
        
        if (direction > 0)
        {//慢慢滚到底部
            // Scrolling down exposes rows from the old bottom edge to the new one, capped at
            // mapHeight; with originY 3, viewTilesY 8, mapHeight 13 and direction 1, row 11 is
            // drawn and originY becomes 4.
            updateTileY = originY + viewTilesY;// 可见范围的底部
            compareTileY = originY + direction + viewTilesY;// 底部到达的位置
            if (compareTileY > mapHeight) compareTileY = mapHeight;// 如果超过则取底边
        }
        else if (direction < 0)
        {//慢慢滚到顶部
            // Scrolling up exposes rows from the new top, clamped at 0, to the old top; at originY
            // 0 the range is empty.
            compareTileY = originY;
            updateTileY = originY + direction;
            if (updateTileY < 0) updateTileY = 0;
        }
        
        int scrolledDistance = compareTileY - updateTileY;
        // An empty range means the map edge is already in view; returning 0 tells callers nothing
        // moved.
        if (scrolledDistance == 0) return 0;
        if (direction > 0) originY += scrolledDistance;
        if (direction < 0) originY -= scrolledDistance;
        
        subTileY = originY % viewTilesY;
        updateRow = updateTileY;// 从需要更新的行开始绘制
        // Each new row reuses the slot of a row that just left the view: row 11 with viewTilesY 8
        // goes to slot 3, which row 3 held.
        wrapTileY = updateTileY % viewTilesY;//更新行在缓冲图中的循环位置
        
        for (int row = 0; row < scrolledDistance; row++)
        {
             updateColumn = originX;
             wrapTileX = subTileX;
            for (int column = 0; column < viewTilesX; column++)
            {
                int tile = tiles[updateColumn + updateRow * mapWidth];
                tile &= 127;// 去掉通行标志位
                tileRenderer.drawTile(
                    mapGraphics,//图层
                    wrapTileX<< 4,//格x
                    wrapTileY<< 4,//格y
                    0,
                    tile);
                updateColumn++;
                wrapTileX++;
                wrapTileX %= viewTilesX;// 超出当前屏幕，回到左边
            }
            
            updateRow++;
            wrapTileY++;
            wrapTileY %= viewTilesY;
        }
        
        if (direction > 0) return scrolledDistance * 16;
        return -scrolledDistance * 16;
    }
    public int scrollHorizontal(int direction)
    {
        if (direction == 0) return 0;

        int updateTileX = 0;
        int compareTileX = 0;
        int updateRow = 0;
        int updateColumn = 0;
        int wrapTileY = 0;
        
        if (direction > 0)
        {
            // Mirrors scrollVertical on the x axis: columns from the old right edge to the new
            // one, or from the new left edge (clamped at 0) to the old one.
            updateTileX = originX + viewTilesX;// 可见范围
            compareTileX = originX + direction + viewTilesX;// 更新到达的位置
            if (compareTileX > mapWidth) compareTileX = mapWidth;// 如果超过则取右边界
        }
        else if (direction < 0)
        {
            compareTileX = originX;
            updateTileX = originX + direction;
            if (updateTileX < 0) updateTileX = 0;
        }
        
        int scrolledDistance = compareTileX - updateTileX;
        if (scrolledDistance == 0) return 0;
        if (direction > 0) originX += scrolledDistance;
        if (direction < 0) originX -= scrolledDistance;

        subTileX = originX % viewTilesX;

        // Each newly exposed column is filled for the full view height, starting at the top
        // visible row and its slot subTileY.
        updateRow = originY;
        wrapTileY = subTileY;
        
        // 从上到下逐行绘制新露出的列
        for (int row = 0; row < viewTilesY; row++)
        {
            updateColumn = updateTileX;// 更新列时开始的位置
            int wrapTileX = updateColumn % viewTilesX;

            for (int column = 0; column < scrolledDistance; column++)
            {
                int tile = tiles[updateColumn + updateRow * mapWidth];
                tile &= 127;
                tileRenderer.drawTile(mapGraphics, wrapTileX<< 4, wrapTileY<< 4, 0, tile);
                updateColumn++;
                wrapTileX++;
                wrapTileX %= viewTilesX;
            }

            updateRow++;
            wrapTileY++;
            wrapTileY %= viewTilesY;
        }
        
        if (direction > 0) return scrolledDistance * 16;
        return -scrolledDistance * 16;
    }


    public void setOrigin(int tileX, int tileY)
    {
        // Clamps so the view stays inside the map; if the map is narrower than the view, the
        // origin ends at 0.
        if (tileX > mapWidth - viewTilesX) tileX = mapWidth - viewTilesX;
        if (tileX < 0) tileX = 0;
        originX = tileX;
        if (tileY > mapHeight - viewTilesY) tileY = mapHeight - viewTilesY;
        if (tileY < 0) tileY = 0;
        originY = tileY;
        
        subTileX = originX % viewTilesX;//原点对应的子格坐标
        subTileY = originY % viewTilesY;

        int updateColumn = 0;
        int updateRow = originY;//从原点开始

        // Repaints every slot. subTileX and subTileY advance as slot cursors, and after viewTilesX
        // columns and viewTilesY rows they wrap back to origin modulo view size, so they are
        // correct when the loop ends.
        for (int row = 0; row < viewTilesY; row++)
        {
            updateColumn = originX;
            for (int column = 0; column < viewTilesX; column++)
            {
                int tile = tiles[updateColumn + updateRow * mapWidth];//用传入的格子坐标绘图
		        tile &= 127;
                tileRenderer.drawTile(mapGraphics, subTileX<< 4, subTileY<< 4, 0, tile);
                updateColumn++;
                subTileX++;
                subTileX %= viewTilesX;//检测回到0,然后继续++
            }

            updateRow++;
            subTileY++;
            subTileY %= viewTilesY;
        }
    }
    
    /// <summary>
    /// 根据当前格子和范围比较
    /// </summary>
    public boolean isInView(int x, int y)
    {
        if (x < originX) return false;
        if (y < originY) return false;
        if (x >= originX + viewTilesX) return false;
        if (y >= originY + viewTilesY) return false;
    
        return true;
    }

    public int toScreenX(int x)
    {//求出x带入镜头的值，通过绘制（x,y）出的图像
        // World pixels to screen pixels: with originX 2 and offsetX 0, tile column 5 (x 80) is
        // drawn at 48.
        return x - (originX << 4) + offsetX;
    }

    public int toScreenY(int y)
    {
        return y - (originY << 4) + offsetY;
    }

    public void draw(Graphics g)
    {
        // Pixel size of the buffer part from the top-left slot to the buffer's right and bottom
        // edges; with a 128-pixel view and subTileX 3 the width is 80.
        int tileWidthInView = viewWidthPx - (subTileX<< 4);
        int tileHeightInView = viewHeightPx - (subTileY<< 4);
        int viewOffsetX = offsetX;
        int viewOffsetY = offsetY;
        // 循环缓冲图分四块拼接到屏幕上
        GameScene.drawClippedImage(g, mapImage, viewOffsetX, viewOffsetY, subTileX<< 4, subTileY<< 4, tileWidthInView , tileHeightInView);
        GameScene.drawClippedImage(g, mapImage, viewOffsetX + tileWidthInView, viewOffsetY + tileHeightInView, 0, 0, subTileX<< 4, subTileY<< 4);
        GameScene.drawClippedImage(g, mapImage, viewOffsetX + tileWidthInView, viewOffsetY, 0, subTileY<< 4, subTileX<< 4, tileHeightInView);
        GameScene.drawClippedImage(g, mapImage, viewOffsetX, viewOffsetY + tileHeightInView, subTileX<< 4, 0, tileWidthInView, subTileY<< 4);
        g.setClip(0,0,128, 128);
    }
    
    public void setTile(int layer, int x, int y, byte tile)
    {
        if (x < 0) return;
        if (y < 0) return;
        if (x >= mapWidth) return;
        if (y >= mapHeight) return;

        tiles[x + y * mapWidth] = tile;

        // Off-view or other-layer writes only change tiles; they reach the buffer when a scroll or
        // setOrigin paints that tile.
        if (isInView(x, y) && layer == activeLayer)
        {
            drawTile(x, y);
        }
    }

    public void drawTile(int tileX, int tileY)
    {
        int updateRow;
        updateRow = tileY;//更新的y
        // Maps the map position to its buffer slot, so x 10 with viewTilesX 8 lands in slot 2;
        // coordinates must lie inside the map.
        tileY = tileY % viewTilesY;
        int updateColumn = tileX;
        tileX = tileX % viewTilesX;//更新的x
    
        int tile = tiles[updateColumn + updateRow * mapWidth];
        tile &= 127;//位运算
        tileRenderer.drawTile(mapGraphics, tileX<< 4, tileY << 4, 0, tile);
    }

    public void handleKey(int action)
    {
        switch(action)
        {
            case 56:// down
            case -2:
                cursorY++;
                if (cursorY > mapHeight - 1) cursorY = mapHeight - 1;
                // Scrolls only while the cursor is more than edgeMarginY tiles from the map
                // bottom; with 8-tile views and margin 2, moving to cursorY 6 at originY 0 scrolls
                // once to originY 1.
                if(mapHeight - cursorY > edgeMarginY)
                while (cursorY - originY >= viewTilesY - edgeMarginY)
                    scrollVertical(1);
                break;
            case 50:// up
            case -1:
                cursorY--;
                if (cursorY < 0) cursorY = 0;
                // Up mirrors down: no scroll within the top margin rows, otherwise scroll until
                // the cursor is at least edgeMarginY tiles below the view top.
                if (cursorY >= edgeMarginY)
                while (cursorY - originY < edgeMarginY)
                    scrollVertical(-1);
                break;
            case 54:// right
            case -4:
                cursorX++;
                if (cursorX > mapWidth - 1) cursorX = mapWidth - 1;
                if(mapWidth - cursorX > edgeMarginX)
                while (cursorX - originX >= viewTilesX - edgeMarginX)
                    scrollHorizontal(1);
                break;
            case 52:// left
            case -3:
                cursorX--;
                if (cursorX < 0) cursorX = 0;
                if (cursorX >= edgeMarginX)
                while (cursorX - originX < edgeMarginX)
                    scrollHorizontal( -1);
                break;
        }
    }
    /// <summary>
    /// 判断目标格子是否可通行
    /// </summary>
    public boolean isWalkable(int x, int y)
    {
        // No bounds check, so x and y must lie in the map. A negative byte has the top bit set, so
        // tile & 128 is nonzero for it.
        int tile = tiles[y * mapWidth + x];
        // 最高位为0时可通行
        if ( (tile & 128) == 0)
            return true;
        return false;
    }
}
