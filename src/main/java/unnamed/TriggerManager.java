/*
 * Stores map triggers and scripted map steps read from binary streams, plus the player's item,
 * skill, equipment and talent flags and the upgrade shop. trigger looks up an enabled trigger at a
 * floor and tile and runs its action, which may show story text, grant an item, open the upgrade
 * menu or start a script; disableTrigger and enableTrigger keep the trigger table and the monster
 * cells at that tile in step. Trigger and step tables are static and shared by all instances, so
 * readTriggers and readSteps must run before any lookup or reset.
 */
package unnamed;

import java.io.DataInputStream;

public class TriggerManager
{
    private GameScene game;
	 /**
	  * Length of each parallel trigger array below; index i across them describes one trigger.
	  */
	 private static int triggerCount;
    public static byte[ ] triggerEnabled;//触发启用标记
	 //触发数据
    private static byte[ ] triggerFloor;//触发的楼层
    private static byte[ ] triggerCol;//触发的列
    private static byte[ ] triggerRow;//触发的行
    private static byte[ ] triggerAction;//触发的行动（事件）类型
    /**
     * Action argument: story text id, item slot or script id, depending on triggerAction.
     */
    private static short[ ] triggerArg;//触发的参数
    //物品
    public int  itemSlotCount = 15;//最大数量
    public byte[ ] items;
    //技能
    public int  skillSlotCount = 25;//最大数量
    public byte[ ] skills;
    //装备
    public int  equipSlotCount = 11;//最大数量
    public byte[ ] equipped;
    //天赋
    public int  talentSlotCount = 25;//最大数量
    public byte[ ] talents;
    //数量
    public int purchaseCount;//购买/升级的次数
    /**
     * Steps are map edits: when step i is done, tile (stepCol, stepRow) of map stepMap takes
     * stepValue.
     */
    private int stepCount;
    public byte[ ] stepDone;
    private static byte[ ] stepMap;
    private static byte[ ] stepCol;
    private static byte[ ] stepRow;
    private static byte[ ] stepValue;

	 public TriggerManager(GameScene g)
	 {
	     game = g;
	     items = new byte[itemSlotCount];
	     skills = new byte[skillSlotCount];
	     equipped = new byte[equipSlotCount];
	     talents = new byte[talentSlotCount];
	 }

	 /**
	  * monsters is updated even when no trigger matches, and only the first entry at that
	  * position is disabled.
	  */
	 public void disableTrigger(int floor, int col, int row)
	 {
	     game.monsters.disableCell(floor, col, row);
	     for(int i = 0; i < triggerCount; i++)
	        if(triggerFloor[i] == floor && triggerCol[i] == col && triggerRow[i] == row)
	        {
	            triggerEnabled[i] = 0;
	            break;
	        }
	 }
    
	 /**
	  * Mirror of disableTrigger: monsters is always updated, and only the first matching entry
	  * is enabled.
	  */
	 public void enableTrigger(int floor, int col, int row)
	 {
	     game.monsters.enableCell(floor, col, row);
	     for(int i = 0; i < triggerCount; i++)
	        if(triggerFloor[i] == floor && triggerCol[i] == col && triggerRow[i] == row)
	        {
	            triggerEnabled[i] = 1;
	            break;
	        }
	 }

    public void reset()
	 {
        for(int i = 0; i < triggerCount; i++)
        {
            triggerEnabled[i] = 1;
        }
        //物品
        for(int i = 0; i < itemSlotCount; i++)
        {
            items[i] = 0;
        }
        //技能
        for(int i = 0; i < skillSlotCount; i++)
        {
            skills[i] = 0;
        }
        //装备
        for(int i = 0; i < equipSlotCount; i++)
        {
            // Equipment slots reset to 1, not 0, unlike the other flag arrays.
            equipped[i] = 1;
        }
        //天赋
        for(int i = 0; i < talentSlotCount; i++)
        {
            talents[i] = 0;
        }
        //步骤
        for(int i = 0; i < stepCount; i++)
        {
            stepDone[i] = 0;
        }
     }

    public void trigger(int floor, int col, int row)
    {
        if(isTriggerActive(floor, col, row))
        {
            // Action and argument come from the first trigger at the tile, whether enabled or not;
            // types other than 0, 1, 3 and 4 do nothing.
            int actionType = getTriggerAction(floor, col, row);
            int arg = getTriggerArg(floor, col, row);
            switch (actionType)
            {
                //剧情
                case 0:
                    game.showStoryText(arg);
                    // Story triggers fire once, and disabling also removes the monster cell at the
                    // tile; item, upgrade and script triggers stay enabled.
                    disableTrigger(floor, col, row);
                    game.changeState(5);
                    break;
                //物品
                case 1:
                    // arg indexes items, so it must be below itemSlotCount.
                    items[arg] = 1;
                    break;
                //升级
                case 3:
                    showUpgradeMenu();
                    break;
                //脚本
                case 4:
                    game.startScript(arg);
                    break;
            }
        }
    }
     
    //步骤
    public void fireStep(int step)
    {
        // step indexes the step arrays and must be below the count readSteps read.
        stepDone[step] = 1;
        // setTile repaints the view only when stepMap equals the view's active layer and the tile
        // is visible.
        game.mapView.setTile(stepMap[step], stepCol[step], stepRow[step], stepValue[step]);
    }

    //升级菜单
    public void showUpgradeMenu()
    {
        int price = getUpgradeCost();
        // The gains shown here use the same multipliers as purchaseUpgrade, so both must change
        // together.
        int level = game.player.floorBonus();
        game.setDialogLines
        (
            "只需"+price+"金币！",
            "加"+2*level+"攻击力",
            "加"+4*level+"防御力",
            "加"+100*level+"生命"
        );
        game.changeState(12);
    }
    //升级购买
    public boolean purchaseUpgrade(int item)
    {
        int price = getUpgradeCost();
        // A refused purchase leaves gold and the price unchanged.
        if (game.player.gold < price)
        {
            return false;
        }
            
        // price was taken before this increment, so the raise applies from the next purchase on.
        purchaseCount++;
        switch (item)
        {
            case 0:// 攻击
                game.player.gold -= price;
                game.player.atk += 2 *game.player.floorBonus();
                break;
            case 1:// 防御
                game.player.gold -= price;
                game.player.def += 4 * game.player.floorBonus();
                break;
            case 2:// 生命
                game.player.gold -= price;
                game.player.hp += 100 * game.player.floorBonus();
                break;
        }
        return true;
    }
    public void applyStepsToMap()
    {
	     for (int i = 0; i < stepCount; i++)
	        if (stepDone[i] == 1)
    	        MapData.tiles[stepMap[i] * 13 * 13 + 13 * stepRow[i] + stepCol[i]] = stepValue[i];
	 }

    public int getUpgradeCost()
    {
        // Starts at 20 and adds 20 + 20i for each earlier purchase i, so prices run 20, 40, 80,
        // 140, or 10n² + 10n + 20 after n purchases.
        int cost = 20;
        for (int i = 0; i < purchaseCount; i++)
        {
            cost += (20 + 20 * i);
        }
        return cost;
    }

    public boolean isTriggerActive(int floor, int col, int row)
    {
        for(int i = 0; i < triggerCount; i++)
            if(triggerFloor[i] == floor && triggerCol[i] == col && triggerRow[i] == row && triggerEnabled[i] == 1)
                return true;
        return false;
    }

    public int getTriggerAction(int floor, int col, int row)
    {
        for(int i = 0; i < triggerCount; i++)
            if(triggerFloor[i] == floor && triggerCol[i] == col && triggerRow[i] == row)
                return triggerAction[i];
        return 0;
    }

    public int getTriggerArg(int floor, int col, int row)
    {
        for(int i = 0; i < triggerCount; i++)
            if(triggerFloor[i] == floor && triggerCol[i] == col && triggerRow[i] == row)
                return triggerArg[i];
        return 0;
    }

    public void readSteps(DataInputStream input)
    {
	     try {
	         // Format: a signed short count, then map, col, row and value bytes per step. A read
	         // error is swallowed, and entries not yet read stay 0.
	         stepCount = input.readShort();
	         stepDone = new byte[stepCount];
	         stepMap = new byte[stepCount];
	         stepCol = new byte[stepCount];
	         stepRow = new byte[stepCount];
	         stepValue = new byte[stepCount];
	 
	         for (int i = 0; i < stepCount; i++)
	         {
    	         stepMap[i] = input.readByte();
    	         stepCol[i] = input.readByte();
    	         stepRow[i] = input.readByte();
    		     stepValue[i] = input.readByte();
	         }
	     }catch(Exception exception) { }
	}

    public void readTriggers(DataInputStream input)
    {
        try {
            // Format: a signed short count, then floor, col, row and action bytes plus a short arg
            // per trigger (6 bytes). A read error is swallowed, and entries after the failing one
            // stay disabled with zero data.
            triggerCount = input.readShort();
            triggerEnabled = new byte[triggerCount];
            triggerFloor = new byte[triggerCount];
            triggerCol = new byte[triggerCount];
            triggerRow = new byte[triggerCount];
            triggerAction = new byte[triggerCount];
            triggerArg = new short[triggerCount];
    
            for(int i = 0; i < triggerCount; i++)
            {
                triggerEnabled[i] = 1;
                triggerFloor[i] = input.readByte();//floor
                triggerCol[i] = input.readByte();//col
                triggerRow[i] = input.readByte();//row
                triggerAction[i] = input.readByte();//action
                triggerArg[i] = input.readShort();//arg
            }
        } catch(Exception exception) { }
    }
}
