/*
 * Holds monster stat tables and per-floor monster cells read from binary streams, and draws the
 * living cells of the player's floor. readEntries fills attack, defence, life and gold by entry
 * index; readCells fills parallel per-cell arrays that must be stored grouped by floor, because
 * getGroupStart and getGroupEnd turn a floor into a contiguous index range by summing groupSizes.
 * findCell, buildName and drawCells scan that range, while disableCell and enableCell flip
 * cellEnabled for the first cell at a floor and tile. All tables are static, so every instance
 * shares them and readCells must run before any lookup.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class MonsterTable
{
    public static int entryCount;
    public static int cellCount;
    public static int groupCount;
    
    /**
     * 1 marks a cell as present; 0 hides it from findCell, buildName and drawCells. readCells and
     * enableAllCells set every entry to 1.
     */
    public static byte[ ] cellEnabled;//启用标记
    
    public static byte[ ] groupSizes;//每组的格数
    public static byte[ ] cellGroup;//按分组序列
    public static byte[ ] cellImage;//按分组的图例
    public static byte[ ] cellCol;
    public static byte[ ] cellRow;
    public static int[ ]  atk;//攻击
    public static int[ ]  def;//防御
    public static int[ ]  hp;//生命
    public static short[ ]  gold;//金币
    
    /**
     * Filled by buildName with one char per distinct image index found among the floor's enabled
     * cells.
     */
    public StringBuffer nameBuffer = new StringBuffer();

    public static TileRenderer renderer;
    private GameScene game;
   
    /**
     * Each name fills exactly four chars, padded with spaces, so getMonsterName slices at the type
     * times four.
     */
    public String monsterNames = "无   青头怪 红头怪 小蝙蝠 牧师  骷髅领主骷髅战士骷髅  仓库卫士大蝙蝠 超级牧师僵尸  大史莱姆僵尸领主岩石巨人史莱姆精吸血鬼 魔王  剑士  战士  幽灵战士骑士  金骑士 宝库卫士魔法师 大魔法师吸血蝙蝠黑骑士 大魔导师巨型章鱼龙   魔导师 史莱姆王王宫卫士";
    
    public MonsterTable(GameScene g)
    {
        game = g;
        renderer = new TileRenderer();
    }

    public static void readEntries(DataInputStream input)
    {
        try {
            // Format: an int count, then attack, defence and life ints plus a short gold per entry
            // (14 bytes). entryCount also serves as the second-frame offset in drawCells. A read
            // error is swallowed.
            entryCount = input.readInt();
            atk = new int[entryCount];
            def = new int[entryCount];
            hp = new int[entryCount];
            gold = new short[entryCount];
            for (int i = 0; i < entryCount; i++)
            {
                atk[i] = input.readInt();
                def[i] = input.readInt();
                hp[i] = input.readInt();
                gold[i] = input.readShort();
            }
        }catch(Exception exception){}
    }

    /// <summary>
    /// 读取怪物配置数据（怪物格）
    /// </summary>
    public static void readCells(DataInputStream input)
    {
        try {
            // Format: int group count, int cell count, one size byte per group, then group, image,
            // col and row bytes per cell. A read error is swallowed; cells not yet read stay 0 and
            // so stay disabled.
            groupCount = input.readInt();
            cellCount = input.readInt();
            cellEnabled = new byte[cellCount];
            groupSizes = new byte[groupCount];
            cellGroup = new byte[cellCount];
            cellImage = new byte[cellCount];
            cellCol = new byte[cellCount];
            cellRow = new byte[cellCount];
    
            for (int i = 0; i < groupCount; i++)// 每组的格数
            {
                groupSizes[i] = input.readByte();
            }
            for (int i = 0; i < cellCount; i++)
            {
                cellGroup[i] = input.readByte();
                cellImage[i] = input.readByte();
                cellCol[i] = input.readByte();
                cellRow[i] = input.readByte();
                cellEnabled[i] = 1;
            }
        }catch(Exception exception){}
    }

    public static int getGroupStart(int group)
    {
        int startCell = 0;
        if (group == 0) return startCell;// 楼层0永远为0
        // Sums the sizes of all earlier groups; with groupSizes {3,5,2}, group 2 starts at cell 8.
        for (int i = 0; i <= group-1; i++)
            startCell += groupSizes[i];//当前楼层前所有块之和（即当前楼层第一个图例索引）
        return startCell;
    }
    
    public void buildName(int group)
    {
        // Clears the buffer, then appends each image index once, in first-seen order, skipping
        // disabled cells.
        nameBuffer.delete(0,nameBuffer.length());
        int cellStart = getGroupStart(group);
        int cellEnd = getGroupEnd(group);
        for (int i = cellStart; i < cellEnd; i++)
        {
            boolean contained = false;
            byte name = cellImage[i];
            int nameLength = nameBuffer.length();
            for (int q = 0; q < nameLength; q++)
            {
                if (nameBuffer.charAt(q) == name) contained = true;
            }
            if (contained== false && cellEnabled[i] == 1) { nameBuffer.append((char)name); }
        }
    }
    
    /**
     * Includes the group's own size, so with groupSizes {3,5,2} group 1 ends at 8, exclusive; a
     * floor's cells are the range from getGroupStart up to this value.
     */
    public static int getGroupEnd(int group)//到当前楼层为止的块数之和
    {
        int endCell = 0;
        for (int i = 0; i <= group; i++)
            endCell += groupSizes[i];
        return endCell;
    }

    /// <summary>
    /// 搜索怪物ID
    /// </summary>
    /// <param name="group">当前楼层</param>
    /// <param name="col">当前列</param>
    /// <param name="row">当前行</param>
    /// <returns>怪物</returns>
    public int findCell(int group, int col, int row)
    {
        int cellStart = getGroupStart(group);
        int cellEnd = getGroupEnd(group);

        for (int i = cellStart; i < cellEnd; i++)//起点到本层终点
        {
            if (cellEnabled[i] == 1)
            {
                // The cellGroup test also rejects a cell whose stored group disagrees with the
                // range it sits in.
                if (col == cellCol[i] && row == cellRow[i] && cellGroup[i] == group)
                    return i;
            }
        }
        // 1000 signals that no enabled cell on this floor sits at the tile.
        return 1000;
    }
    
    /// <summary>
    /// 初始化所有怪物数据
    /// </summary>
    public void enableAllCells()
    {
        for (int i = 0; i < cellCount; i++)
        {
           cellEnabled[i] = 1;
        }
    }
    
    public String getMonsterName(int monsterType)
    {
       // Example: type 2 yields chars 8 to 11. A type whose slice runs past the string's end
       // throws StringIndexOutOfBoundsException.
       return monsterNames.substring(monsterType*4,monsterType*4+4);
    }
    
    ///<summary>
    ///绘制怪物图片
    ///</summary>
    public void drawCells(Graphics g)
    {
        int cellStart = getGroupStart(game.player.floor);
        int cellEnd = getGroupEnd(game.player.floor);
    
        for (int i = cellStart; i < cellEnd; i++)
        {
            if (cellEnabled[ i] == 1)
            {
                byte col = cellCol[ i];
                byte row = cellRow[ i];
                byte tile = cellImage[ i];//地图块数（图块索引）
                
                // Shifting by 4 turns a tile coordinate into a 16-pixel world position before the
                // view's camera offset is applied.
                int tileX = game.mapView.toScreenX(col<< 4);//格坐标+世界坐标（交给相机变换）
                int tileY = game.mapView.toScreenY(row<< 4);
                
                // Alternates frames every four ticks: when tick % 8 is 0 to 3 the image itself is
                // drawn, otherwise the image shifted by entryCount.
                if (game.tick % 8 < 4)
                    renderer.drawTile(g, tileX, tileY, 0, tile);
                else
                    renderer.drawTile(g, tileX, tileY, 0, tile + entryCount);
            }
        }
    }
    
    ///<summary>
    ///禁用怪物图例
    ///</summary>
    public void disableCell(int group, int col, int row)
    {
	    // Scans all cells rather than one floor's range and stops at the first match, so only one
	    // cell per floor and tile changes.
	    for (int i = 0; i < cellCount; i++)
            if (cellCol[i] == col && cellRow[i] == row && cellGroup[i] == group)
            {
		        cellEnabled[i] = 0;
                break;
            }
	}
    
    public void enableCell(int group, int col, int row)
    {
	    for (int i = 0; i < cellCount; i++)
            if (cellCol[i] == col && cellRow[i] == row && cellGroup[i] == group)
            {
                cellEnabled[i] = 1;
                break;
            }
	}
}
