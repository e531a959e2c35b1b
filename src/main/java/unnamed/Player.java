/*
 * Holds the hero's stats, keys, pixel position and facing, and runs movement, combat and item
 * pickups against the shared GameScene. A key press goes from handleKey to a move method, which
 * turns the hero, advances the walk frame and calls tryStep. tryStep finds the target tile with
 * computeTarget, then checks magic damage, a monster fight, a floor trigger and a pickup, and only
 * then map walkability. A fight copies a monster into the monster fields with loadMonster, and
 * battleRound or fightToEnd lowers monsterHp until winBattle. Owned items are flags in
 * game.progress.items, which pickUpTile sets and useItem spends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Player
{
   /**
    * Shared scene that owns progress, monsters, floors, mapView, sounds and the state machine;
    * every method here reaches the rest of the game through it.
    */
   private GameScene game;

   private final int actionDown = 1;
   private final int actionUp = 2;
   private final int actionRight = 3;
   private final int actionLeft = 4;

   /**
    * Tile codes compared in pickUpTile against the map tile with its high bit masked off (tile &
    * 0x7f).
    */
   private final int redGem = 5;
   private final int yellowKey = 6;
   private final int blueKey = 7;
   private final int redKey = 8;

   /**
    * A door uses up one matching key and is cleared. With no key the tile stays, but pickUpTile
    * still returns true, so the step is refused.
    */
   private final int yellowDoor = 9;
   private final int blueDoor = 10;
   private final int redDoor = 11;

   private final int ironSword = 14;
   private final int silverSword = 15;
   private final int godSword = 16;

   private final int holySword = 17;
   private final int knightSword = 57;

   private final int ironShield = 18;
   private final int silverShield = 19;
   private final int godShield = 20;

   private final int holyShield = 21;
   private final int knightShield = 58;

   private final int wisdomStaff = 22;
   private final int windStaff = 24;

   private final int feather = 25;
   private final int upFeather = 26;
   private final int downFeather = 27;

   private final int hammer = 28;
   private final int superHammer = 29;

   private final int hatredCross = 30;

   /**
    * Tile that clearTile writes in place of any consumed item, opened door or broken tile.
    */
   private final byte floorTile = 32;
   /**
    * This tile is cleared only when items[12], set by the ice pickup, is 1; otherwise it blocks
    * like a locked door.
    */
   private final byte passTile = 56;

   /**
    * These tiles are handled but never consumed, so they always refuse the step and stay on the
    * map.
    */
   private final int noopItemA = 33;
   private final int noopItemB = 34;

   private final int ice = 46;
   private final int luckPurse = 47;
   private final int superKey = 54;
   private final int dragonSword = 59;
   private final int emptyItem = 12;

   /**
    * Because these are final int fields with constant initialisers, Java treats them as
    * compile-time constants, which lets computeTarget use them as switch case labels.
    */
   public final int facingLeft = 0;
   public final int facingDown = 1;
   public final int facingUp = 2;
   public final int facingRight = 3;
   /**
    * Alternates between 0 and 1 through nextAnimFrame.
    */
   public int animFrame = 0;
   public int floor = 0;
   /**
    * Highest floor reached. moveTo raises it and caps it at 48.
    */
   public int maxFloor = 0;
   /**
    * Pixels moved per step. Tiles are 16 pixels (col = posX >> 4), so four accepted steps cross
    * one tile.
    */
   private final int moveStep = 4;

   /**
    * Copy of the monster in the current fight, filled by loadMonster. Battle lowers monsterHp here
    * while the MonsterTable entry keeps its value.
    */
   public String monsterName;
   public int monsterIndex;
   public int monsterAtk;
   public int monsterDef;
   public int monsterHp;
   /**
    * Tile the hero is stepping into, set by computeTarget. applyEventResult uses it to disable the
    * trigger that fired there.
    */
   public int targetCol;
   public int targetRow;

   public int gold;
   public int yellowKeys;
   public int blueKeys;
   public int redKeys;
   public int hp;
   public int atk;
   public int def;
   public int facing;
   /**
    * Pixel position of the hero's top-left corner. The start (96, 160) is column 6, row 10.
    */
   public int posX = 12 * 8;
   public int posY = 20 * 8;
   /**
    * When true, drawHero also draws the blinking marker at markerCol/markerRow.
    */
   public boolean arrowVisible;
   public int markerCol;
   public int markerRow;
   public int markerFrame;
   /**
    * Set true by winBattle; nothing in this class clears it.
    */
   public boolean actionPending;
   /**
    * Set true by checkMagicAttack when the hero survives the damage; nothing in this class clears
    * it.
    */
   public boolean hitByMagic;



   public Player(GameScene game)
   {
      this.game = game;
      // resetStats writes game.progress, so the GameScene must already have progress set when a Player
      // is built.
      resetStats();
   }

   /**
    * Restores the starting hero with 1000 hp, 100 attack and 100 defence, no gold or keys, on
    * floor 0 at pixel (96, 160). Items, talents, marker and monster fields are left as they are,
    * and the only progress value cleared is purchaseCount.
    */
   public void resetStats()
   {
      hp = 1000;
      atk = 100;
      def = 100;
      gold = 0;
      yellowKeys = 0;
      blueKeys = 0;
      redKeys = 0;
      floor = 0;
      maxFloor = 0;
      animFrame = 0;
      // Facing values 0-3 pick the sprite row as facing * 2 + animFrame.
      facing = facingUp;
      posX = 96;
      posY = 160;
      game.progress.purchaseCount = 0;
   }

   /**
    * index is a map cell index. cellImage turns it into a monster type, and the type indexes the
    * atk, def and hp tables. The stats are copied, so damage in battle changes only monsterHp.
    */
   public void loadMonster(int index)
   {
      monsterIndex = index;
      byte type = MonsterTable.cellImage[index];
      monsterName = game.monsters.getMonsterName(type);
      monsterAtk = MonsterTable.atk[type];
      monsterDef = MonsterTable.def[type];
      monsterHp = MonsterTable.hp[type];
   }

   /**
    * When talents[21] is 4 and talents[22] is 0, divides monster type 28's stats in the shared
    * table by ten. Integer division truncates, so hp 1234 becomes 123. The change is made in
    * place, so each call that meets the condition divides again.
    */
   public void refreshStats()
   {
      if (game.progress.talents[21] == 4 && game.progress.talents[22] == 0)
      {
         MonsterTable.atk[28] /= 10;
         MonsterTable.def[28] /= 10;
         MonsterTable.hp[28] /= 10;
      }
   }

   /**
    * Sets type 17's attack and defence in the shared table to 610 and 310 when findCell reports no
    * monster at floor 24, column 6, row 6. winBattle tests the same cell for type 17, and moveTo
    * calls this method on entering floor 49.
    */
   public void strengthenFinalBoss()
   {
      if (game.monsters.findCell(24, 6, 6) == 1000)
      {
         MonsterTable.atk[17] = 610;
         MonsterTable.def[17] = 310;
      }
   }

   // Returns the hp the hero would lose fighting this monster type, or -1 if the fight cannot be won.
   public int estimateDamage(int type)
   {
      int enemyAtk = MonsterTable.atk[type];
      int enemyDef = MonsterTable.def[type];
      int enemyHp = MonsterTable.hp[type];
      int heroHp = hp;
      // If attack does not exceed the enemy's defence, no hit does damage, so the fight cannot be
      // won.
      if (atk <= enemyDef)
      {
         return -1;
      }
      // If defence is at least the enemy's attack, the hero never loses hp, so this returns 0
      // without simulating.
      if (def >= enemyAtk)
      {
         return 0;
      }
      // The hero strikes first in each round. Example: hero atk 100, def 50, hp 1000 against enemy
      // atk 80, def 60, hp 100. Each hit does 40: enemy 60, hero 970; enemy 20, hero 940; enemy
      // -20, so the result is 60.
      while (heroHp > 0 && enemyHp > 0)
      {
         int damage = atk - enemyDef;
         // These bonuses use the same item and type tests as attackDamage, so the estimate follows
         // the real fight.
         if (game.progress.items[4] == 1 && (type == 11 || type == 13 || type == 16))
         {
            damage = 2 * atk - enemyDef;
         }
         if (game.progress.items[5] == 1 && type == 30)
         {
            damage = 2 * atk - enemyDef;
         }
         enemyHp -= damage;
         if (enemyHp <= 0)
         {
            return hp - heroHp;
         }
         // A hero who reaches exactly 0 hp counts as a loss.
         heroHp -= enemyAtk - def;
         if (heroHp <= 0)
         {
            return -1;
         }
      }
      // Reached without any round only when hp or the enemy's hp starts at zero or below.
      return -1;
   }

   /**
    * One exchange: the hero hits first, and the monster answers only if it survived. The monster
    * does no damage when its attack does not exceed def.
    */
   public void battleRound()
   {
      monsterHp -= attackDamage();
      if (monsterHp <= 0)
      {
         winBattle();
         return;
      }
      if (monsterAtk - def > 0)
      {
         hp -= monsterAtk - def;
      }
   }

   /**
    * Runs rounds in the same hero-first order until the monster dies, then calls winBattle. The
    * loop ends because each hit is positive, which tryStep's estimateDamage check established
    * before the fight started.
    */
   public void fightToEnd()
   {
      while (monsterHp > 0)
      {
         monsterHp -= attackDamage();
         if (monsterHp > 0 && monsterAtk - def > 0)
         {
            hp -= monsterAtk - def;
         }
      }
      winBattle();
   }

   /**
    * Base damage is atk minus the monster's defence. items[4] (hatredCross pickup) doubles atk
    * against types 11, 13 and 16, and items[5] (dragonSword pickup) does the same against type 30.
    * Example: atk 100 against def 60 gives 40, or 140 with the bonus.
    */
   public int attackDamage()
   {
      int damage = atk - monsterDef;
      byte type = MonsterTable.cellImage[monsterIndex];
      if (game.progress.items[4] == 1 && (type == 11 || type == 13 || type == 16))
      {
         damage = 2 * atk - monsterDef;
      }
      if (game.progress.items[5] == 1 && type == 30)
      {
         damage = 2 * atk - monsterDef;
      }
      return damage;
   }

   public void winBattle()
   {
      // Beating type 17 while floor 24's cell (6, 6) holds no monster switches to state 17 at
      // once. No reward is given and the cell stays enabled.
      if (MonsterTable.cellImage[monsterIndex] == 17 && game.monsters.findCell(24, 6, 6) == 1000)
      {
         game.changeState(17);
         return;
      }
      MonsterTable.cellEnabled[monsterIndex] = 0;
      // Math.abs makes the gold value positive even if the table stores it negative. items[14]
      // (luckPurse pickup) doubles it, so 25 becomes 50.
      int reward = Math.abs(MonsterTable.gold[MonsterTable.cellImage[monsterIndex]]);
      if (game.progress.items[14] == 1)
      {
         reward *= 2;
      }
      game.setMessage(new StringBuffer().append("\u83b7\u5f97\u91d1\u5e01").append(reward).toString());
      game.setSubMessage("");
      gold += reward;
      game.victorySound.play();
      actionPending = true;
      game.changeState(8);
   }

   /**
    * Codes 50, 52, 54 and 56 are the ASCII digits 2, 4, 6 and 8. They share cases with -1 to -4
    * for up, left, right and down.
    */
   public void handleKey(int key)
   {
      switch (key)
      {
         case -4:
         case 54:
            moveRight();
            break;
         case -3:
         case 52:
            moveLeft();
            break;
         case -2:
         case 56:
            moveDown();
            break;
         case -1:
         case 50:
            moveUp();
            break;
         default:
            break;
      }
      // The map view's cursor is synced to the hero's tile after the move and before the key is
      // passed on, so the view sees the new position.
      game.mapView.cursorX = posX >> 4;
      game.mapView.cursorY = posY >> 4;
      game.mapView.handleKey(key);
   }

   /**
    * Clearing the low four bits snaps each coordinate down to its tile's top-left pixel, so 100
    * becomes 96. The 0xfff0 mask also clears every bit above 15.
    */
   public void alignToGrid()
   {
      posX &= 0xfff0;
      posY &= 0xfff0;
      nextAnimFrame();
   }

   /**
    * Only moveLeft checks posX > 0 before turning. At the left edge the key does nothing at all,
    * not even turn the hero.
    */
   public void moveLeft()
   {
      if (posX > 0)
      {
         facing = facingLeft;
         nextAnimFrame();
         if (tryStep())
         {
            posX -= moveStep;
         }
      }
   }

   /**
    * The turn and the walk frame happen even when tryStep refuses the move, so a blocked key still
    * changes the facing.
    */
   public void moveRight()
   {
      facing = facingRight;
      nextAnimFrame();
      if (tryStep())
      {
         posX += moveStep;
      }
   }

   public void moveUp()
   {
      facing = facingUp;
      nextAnimFrame();
      if (tryStep())
      {
         posY -= moveStep;
      }
   }

   public void moveDown()
   {
      facing = facingDown;
      nextAnimFrame();
      if (tryStep())
      {
         posY += moveStep;
      }
   }

   public void update()
   {
   }

   // Works out the tile the hero is about to enter in the facing direction.
   private void computeTarget()
   {
      int x = posX;
      int y = posY;
      // Left and up probe 4 pixels past the top-left corner, while right and down probe 19 pixels
      // ahead, which is 3 pixels into the next tile. Example: posX 96 facing right gives x 115,
      // column 7; facing left gives 92, column 5.
      switch (facing)
      {
         case facingLeft:
            x = posX - moveStep;
            y = posY;
            break;
         case facingDown:
            x = posX;
            y = posY + 19;
            break;
         case facingUp:
            x = posX;
            y = posY - moveStep;
            break;
         case facingRight:
            x = posX + 19;
            y = posY;
            break;
         default:
            break;
      }
      targetCol = x >> 4;
      targetRow = y >> 4;
   }

   private boolean tryStep()
   {
      // Order matters here: magic damage, then monster, trigger, pickup and walkability. Each
      // earlier check can end the step before the later ones run.
      computeTarget();
      // items[9], set by the holy shield pickup, skips the magic check. When magic damage lands,
      // the method returns true, so the hero still moves in.
      if (game.progress.items[9] == 0 && checkMagicAttack())
      {
         return true;
      }
      // The code treats 1000 from findCell as "no monster". Any other value is an index into
      // MonsterTable.
      if (game.monsters.findCell(floor, targetCol, targetRow) != 1000)
      {
         int index = game.monsters.findCell(floor, targetCol, targetRow);
         // A fight starts only if estimateDamage says it can be won. Otherwise the step is refused
         // and a message is shown.
         if (estimateDamage(MonsterTable.cellImage[index]) >= 0)
         {
            loadMonster(index);
            game.changeState(6);
            return true;
         }
         game.setMessage("\u654c\u4eba\u592a\u5f3a");
         game.setSubMessage("\u5b8c\u5168\u4e0d\u662f\u5bf9\u624b");
         game.changeState(8);
         return false;
      }
      if (!game.scriptRunning)
      {
         game.progress.trigger(floor, targetCol, targetRow);
      }
      // A handled tile refuses this step even after it has been consumed. Taking an item or
      // opening a door therefore costs one press, and the next press walks onto the cleared floor.
      if (pickUpTile())
      {
         return false;
      }
      return game.mapView.isWalkable(targetCol, targetRow);
   }

   // Damage from guard monsters next to the target tile, or from standing between two of type 31.
   public boolean checkMagicAttack()
   {
      // Floors below 40 never cause magic damage.
      if (floor < 40)
      {
         return false;
      }
      int damage = 0;
      // Neighbours of the target are stored as left, right, up, down, so indexes 0/1 and 2/3 are
      // the opposite pairs tested below.
      int[] neighbors = {0, 0, 0, 0};
      neighbors[0] = game.monsters.findCell(floor, targetCol - 1, targetRow);
      neighbors[1] = game.monsters.findCell(floor, targetCol + 1, targetRow);
      neighbors[2] = game.monsters.findCell(floor, targetCol, targetRow - 1);
      neighbors[3] = game.monsters.findCell(floor, targetCol, targetRow + 1);
      for (int n = 0; n < 4; n++)
      {
         if (neighbors[n] != 1000)
         {
            // Type 24 adds 100 and type 25 adds 200 for each adjacent monster, so one of each next
            // to the target gives 300.
            if (MonsterTable.cellImage[neighbors[n]] == 24)
            {
               damage += 100;
            }
            else if (MonsterTable.cellImage[neighbors[n]] == 25)
            {
               damage += 200;
            }
         }
      }
      if (neighbors[0] != 1000 && neighbors[1] != 1000 && MonsterTable.cellImage[neighbors[0]] == 31 && MonsterTable.cellImage[neighbors[1]] == 31)
      {
         // A pair flanking the target replaces the summed damage with half the current hp, so 901
         // hp loses 450. Two flanking pairs still cost only hp / 2.
         damage = hp / 2;
      }
      if (neighbors[2] != 1000 && neighbors[3] != 1000 && MonsterTable.cellImage[neighbors[2]] == 31 && MonsterTable.cellImage[neighbors[3]] == 31)
      {
         damage = hp / 2;
      }
      if (damage > 0)
      {
         // No damage is taken when the target tile itself is not walkable.
         if (!game.mapView.isWalkable(targetCol, targetRow))
         {
            return false;
         }
         hp -= damage;
         if (hp > 0)
         {
            game.setMessage("\u53d7\u5230\u9b54\u6cd5\u653b\u51fb");
            game.setSubMessage(new StringBuffer().append("\u635f\u5931").append(damage).append("\u751f\u547d").toString());
            hitByMagic = true;
            game.changeState(8);
            return true;
         }
         // If the damage leaves hp at 0 or below, the state changes to 18 instead of showing the
         // message.
         game.changeState(18);
         return true;
      }
      return false;
   }

   // Multiplier for potions and gems, growing with the floor.
   public int floorBonus()
   {
      if (floor < 10)
      {
         return 1;
      }
      if (floor < 20)
      {
         return 2;
      }
      if (floor < 40)
      {
         return 4;
      }
      if (floor < 50)
      {
         return 5;
      }
      return 1;
   }

   /**
    * item indexes progress.items, and each case clears its own slot when used. When a teleport is
    * blocked, the slot is kept so the item can be tried again.
    */
   public void useItem(int item)
   {
      // Works from the hero's own tile, not from targetCol/targetRow.
      int col = posX >> 4;
      int row = posY >> 4;
      switch (item)
      {
         // Case 3, from the hammer pickup, breaks breakable tiles on the four sides of the hero.
         // The hammer is spent even if nothing broke.
         case 3:
            if (game.floors.isBreakable(floor, col + 1, row))
            {
               clearTile(floor, col + 1, row);
            }
            if (game.floors.isBreakable(floor, col - 1, row))
            {
               clearTile(floor, col - 1, row);
            }
            if (game.floors.isBreakable(floor, col, row - 1))
            {
               clearTile(floor, col, row - 1);
            }
            if (game.floors.isBreakable(floor, col, row + 1))
            {
               clearTile(floor, col, row + 1);
            }
            game.progress.items[3] = 0;
            break;
         // Case 6, from the up feather, needs a floor below 49. The same column and row on the
         // next floor must have bit 0x80 clear and no monster. On floor 49 or higher nothing
         // happens and the item is kept.
         case 6:
            if (floor < 49)
            {
               if ((game.floors.rawTile(floor + 1, col, row) & 0x80) == 0 && game.monsters.findCell(floor + 1, col, row) == 1000)
               {
                  moveTo(floor + 1, col, row);
                  game.progress.items[6] = 0;
                  break;
               }
               game.setMessage("\u6709\u969c\u788d\u7269");
               game.setSubMessage("\u65e0\u6cd5\u4e0a\u5347");
               game.changeState(8);
            }
            break;
         case 7:
         {
            int targetFloor;
            // Going down from floor 0 wraps to floor 50.
            if (floor == 0)
            {
               targetFloor = 50;
            }
            else
            {
               targetFloor = floor - 1;
            }
            if ((game.floors.rawTile(targetFloor, col, row) & 0x80) == 0 && game.monsters.findCell(targetFloor, col, row) == 1000)
            {
               moveTo(targetFloor, col, row);
               game.progress.items[7] = 0;
               break;
            }
            game.setMessage("\u6709\u969c\u788d\u7269");
            game.setSubMessage("\u65e0\u6cd5\u4e0b\u964d");
            game.changeState(8);
            break;
         }
         // Case 8, from the feather pickup, moves to (12 - col, 12 - row), so column 3, row 10
         // goes to column 9, row 2. A failed check leaves the use count unchanged.
         case 8:
            // Mirrors the hero's position across the floor centre.
            if ((game.floors.rawTile(floor, 12 - col, 12 - row) & 0x80) == 0 && game.monsters.findCell(floor, 12 - col, 12 - row) == 1000)
            {
               moveTo(floor, 12 - col, 12 - row);
               // The mirror item keeps a use count in talents[16], which the feather pickup sets
               // to 3. The item is removed when the count reaches 0.
               game.progress.talents[16]--;
               if (game.progress.talents[16] == 0)
               {
                  game.progress.items[8] = 0;
               }
               break;
            }
            game.setMessage("\u6709\u969c\u788d\u7269");
            game.setSubMessage("\u65e0\u6cd5\u77ac\u79fb");
            game.changeState(8);
            break;
         case 10:
            // Case 10 heals atk * 10 + def * 5, so attack 100 and defence 100 give 1500.
            hp += atk * 10 + def * 5;
            game.progress.items[10] = 0;
            break;
         case 11:
            // Case 11, from the super hammer, breaks every breakable tile on the current floor,
            // scanning the map view's full width and height.
            for (int r = 0; r < game.mapView.mapHeight; r++)
            {
               for (int c = 0; c < game.mapView.mapWidth; c++)
               {
                  if (game.floors.isBreakable(floor, c, r))
                  {
                     clearTile(floor, c, r);
                  }
               }
            }
            game.progress.items[11] = 0;
            break;
         // Case 13, from the super key, clears every tile on this floor whose low seven bits equal
         // 9, the yellowDoor code.
         case 13:
            for (int r = 0; r < game.mapView.mapHeight; r++)
            {
               for (int c = 0; c < game.mapView.mapWidth; c++)
               {
                  if ((game.floors.rawTile(floor, c, r) & 0x7f) == 9)
                  {
                     clearTile(floor, c, r);
                  }
               }
            }
            game.progress.items[13] = 0;
            break;
         default:
            break;
      }
   }

   /**
    * Results 0 and 1 disable the trigger at the target tile so the reward is given once. Result 2
    * sets fixed low stats and leaves the trigger active. Result 1 adds 3% truncated, so attack 150
    * gains 4.
    */
   public void applyEventResult(int result)
   {
      switch (result)
      {
         case 0:
            gold += 1000;
            game.progress.disableTrigger(floor, targetCol, targetRow);
            break;
         case 1:
            atk += atk * 3 / 100;
            def += def * 3 / 100;
            game.progress.disableTrigger(floor, targetCol, targetRow);
            break;
         case 2:
            atk = 10;
            def = 10;
            hp = 400;
            maxFloor = 2;
            break;
         default:
            break;
      }
   }

   // Handles the item or door on the target tile; returns true when the tile was something special.
   private boolean pickUpTile()
   {
      // Only the low seven bits of the map tile choose the case.
      int tile = game.mapView.getTile(targetCol, targetRow) & 0x7f;
      // consumed decides whether the tile becomes floor. handled is what tryStep receives, and it
      // stays true for locked doors and no-op tiles so that they block.
      int consumed = 1;
      boolean handled = true;
      switch (tile)
      {
         // Potions scale with floorBonus: a red potion heals 50 per bonus step and a blue potion
         // 200.
         case 1:
         {
            int amount = floorBonus() * 50;
            hp += amount;
            game.setMessage("\u670d\u7528\u7ea2\u836f\u74f6");
            game.setSubMessage(new StringBuffer().append("\u751f\u547d+").append(amount).toString());
            game.pickupSound.play();
            game.changeState(8);
            break;
         }
         case 2:
         {
            int amount = floorBonus() * 200;
            hp += amount;
            game.setMessage("\u670d\u7528\u84dd\u836f\u74f6");
            game.setSubMessage(new StringBuffer().append("\u751f\u547d+").append(amount).toString());
            game.pickupSound.play();
            game.changeState(8);
            break;
         }
         case 3:
            game.setMessage("\u5f97\u5230\u751f\u547d\u4e4b\u58f6");
            game.setSubMessage("\u5728\u7269\u54c1\u680f\u4e2d\u53ef\u7528");
            game.progress.items[10] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case 4:
         {
            int bonus = floorBonus();
            def += bonus;
            game.setMessage("\u5f97\u5230\u84dd\u5b9d\u77f3");
            game.setSubMessage(new StringBuffer().append("\u9632\u5fa1\u529b+").append(bonus).toString());
            game.pickupSound.play();
            game.changeState(8);
            break;
         }
         case redGem:
         {
            int bonus = floorBonus();
            atk += bonus;
            game.setMessage("\u5f97\u5230\u7ea2\u5b9d\u77f3");
            game.setSubMessage(new StringBuffer().append("\u653b\u51fb\u529b+").append(bonus).toString());
            game.pickupSound.play();
            game.changeState(8);
            break;
         }
         case yellowKey:
            yellowKeys++;
            game.setMessage("\u5f97\u5230\u9ec4\u94a5\u5319");
            game.setSubMessage("\u9ec4\u94a5\u5319\u6570+1");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case blueKey:
            blueKeys++;
            game.setMessage("\u5f97\u5230\u84dd\u94a5\u5319");
            game.setSubMessage("\u84dd\u94a5\u5319\u6570+1");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case redKey:
            redKeys++;
            game.setMessage("\u5f97\u5230\u7ea2\u94a5\u5319");
            game.setSubMessage("\u7ea2\u94a5\u5319\u6570+1");
            game.pickupSound.play();
            game.changeState(8);
            break;
         // Doors open with no message, sound or state change.
         case yellowDoor:
            if (yellowKeys > 0)
            {
               yellowKeys--;
               break;
            }
            consumed = 0;
            break;
         case blueDoor:
            if (blueKeys > 0)
            {
               blueKeys--;
               break;
            }
            consumed = 0;
            break;
         case redDoor:
            if (redKeys > 0)
            {
               redKeys--;
               break;
            }
            consumed = 0;
            break;
         case ironSword:
            atk += 10;
            game.setMessage("\u94c1\u5251\u5165\u624b");
            game.setSubMessage("\u653b\u51fb\u529b+10");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case silverSword:
            atk += 20;
            game.setMessage("\u767d\u94f6\u4e4b\u5251\u5165\u624b");
            game.setSubMessage("\u653b\u51fb\u529b+20");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case godSword:
            atk += 50;
            game.setMessage("\u795e\u7f5a\u4e4b\u5251\u5165\u624b");
            game.setSubMessage("\u653b\u51fb\u529b+50");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case holySword:
            atk += 100;
            game.setMessage("\u5723\u5251\u5165\u624b");
            game.setSubMessage("\u653b\u51fb\u529b+100");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case ironShield:
            def += 10;
            game.setMessage("\u94c1\u76fe\u5165\u624b");
            game.setSubMessage("\u9632\u5fa1\u529b+10");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case silverShield:
            def += 20;
            game.setMessage("\u767d\u94f6\u4e4b\u76fe\u5165\u624b");
            game.setSubMessage("\u9632\u5fa1\u529b+20");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case godShield:
            def += 50;
            game.setMessage("\u795e\u7f5a\u4e4b\u76fe\u5165\u624b");
            game.setSubMessage("\u9632\u5fa1\u529b+50");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case holyShield:
            def += 100;
            game.setMessage("\u5723\u76fe\uff0c\u9632+100");
            game.setSubMessage("\u9b54\u6cd5\u62b5\u6297");
            game.progress.items[9] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case wisdomStaff:
            game.setMessage("\u667a\u6167\u6743\u6756\u5165\u624b");
            game.setSubMessage("\u63093\u53ef\u67e5\u770b\u4fe1\u606f\u8bb0\u5f55");
            game.progress.items[2] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case windStaff:
            game.setMessage("\u98ce\u4e4b\u6743\u6756\u5165\u624b");
            game.setSubMessage("\u63099\u952e\u53ef\u4ee5\u5207\u6362\u697c\u5c42");
            game.progress.items[1] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case feather:
            game.setMessage("\u5f97\u5230\u98de\u7fd4\u4e4b\u7fbd");
            game.setSubMessage("\u5728\u7269\u54c1\u680f\u4e2d\u4f7f\u7528");
            game.progress.items[8] = 1;
            game.progress.talents[16] = 3;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case upFeather:
            game.setMessage("\u5f97\u5230\u4e0a\u5347\u4e4b\u7fbd");
            game.setSubMessage("\u5728\u7269\u54c1\u680f\u4e2d\u4f7f\u7528");
            game.progress.items[6] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case downFeather:
            game.setMessage("\u5f97\u5230\u4e0b\u964d\u4e4b\u7fbd");
            game.setSubMessage("\u5728\u7269\u54c1\u680f\u4e2d\u4f7f\u7528");
            game.progress.items[7] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case hammer:
            game.setMessage("\u94c1\u9524\u5165\u624b");
            game.setSubMessage("\u5728\u7269\u54c1\u680f\u4e2d\u4f7f\u7528");
            game.progress.items[3] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case superHammer:
            game.setMessage("\u8d85\u7ea7\u9524\u5b50\u5165\u624b");
            game.setSubMessage("\u5728\u7269\u54c1\u680f\u4e2d\u4f7f\u7528");
            game.progress.items[11] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case hatredCross:
            game.setMessage("\u5341\u5b57\u67b6\u5165\u624b\uff0c\u5bf9\u50f5\u5c38");
            game.setSubMessage("\u5438\u8840\u9b3c\u653b\u51fb\u529b\u52a0\u500d");
            game.progress.items[4] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case noopItemA:
            consumed = 0;
            break;
         case noopItemB:
            consumed = 0;
            break;
         case ice:
            game.setMessage("\u51b0\u94f2\u5165\u624b");
            game.setSubMessage("\u80fd\u5c06\u5ca9\u6d46\u5316\u4e3a\u5e73\u5730");
            game.progress.items[12] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case luckPurse:
            game.setMessage("\u5e78\u8fd0\u94b1\u888b\u5165\u624b");
            game.setSubMessage("\u6218\u6597\u6536\u5165\u52a0\u500d");
            game.progress.items[14] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case superKey:
            game.setMessage("\u8d85\u7ea7\u94a5\u5319\u5165\u624b");
            game.setSubMessage("\u80fd\u5f00\u4e00\u5c42\u7684\u95e8");
            game.progress.items[13] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         case passTile:
            // handled is already true here. With items[12] from the ice pickup the tile is
            // consumed.
            handled = true;
            if (game.progress.items[12] == 1)
            {
               consumed = 1;
               break;
            }
            consumed = 0;
            break;
         case knightSword:
            atk += 40;
            game.setMessage("\u9a91\u58eb\u4e4b\u5251\u5165\u624b");
            game.setSubMessage("\u653b\u51fb\u529b+40");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case knightShield:
            def += 40;
            game.setMessage("\u9a91\u58eb\u4e4b\u76fe\u5165\u624b");
            game.setSubMessage("\u9632\u5fa1\u529b+40");
            game.pickupSound.play();
            game.changeState(8);
            break;
         case dragonSword:
            game.setMessage("\u6740\u9f99\u5251\u5165\u624b");
            game.setSubMessage("\u5bf9\u9f99\u7684\u653b\u51fb\u529b\u52a0\u500d");
            game.progress.items[5] = 1;
            game.pickupSound.play();
            game.changeState(8);
            break;
         // Only an ordinary tile returns false, which leaves walkability to mapView.isWalkable.
         default:
            consumed = 0;
            handled = false;
            break;
      }
      if (consumed != 0)
      {
         clearTile(floor, targetCol, targetRow);
      }
      return handled;
   }

   public void clearTile(int floorIndex, int col, int row)
   {
      // The tile is flagged in MapData and then overwritten in the loaded map, so both stay in
      // agreement.
      MapData.setFlag(floorIndex, col, row);
      game.mapView.setTile(floorIndex, col, row, floorTile);
   }

   public void moveTo(int floor, int col, int row)
   {
      // Floor 49 calls strengthenFinalBoss before the layer loads. maxFloor stays capped at 48
      // even when floor 49, or floor 50 reached by wrapping, is entered.
      this.floor = floor;
      if (this.floor > maxFloor)
      {
         maxFloor = this.floor;
      }
      if (maxFloor > 48)
      {
         maxFloor = 48;
      }
      if (this.floor == 49)
      {
         strengthenFinalBoss();
      }
      game.floors.loadLayer(this.floor);
      // The view origin is set four tiles left of and above the hero. col << 4 puts the hero on
      // the tile's top-left pixel, so column 6 gives 96.
      game.mapView.setOrigin(col - 4, row - 4);
      posX = col << 4;
      posY = row << 4;
      game.changeState(11);
   }

   public void nextAnimFrame()
   {
      animFrame++;
      animFrame %= 2;
   }

   public void drawHero(Graphics graphics)
   {
      int screenX = game.mapView.toScreenX(posX);
      int screenY = game.mapView.toScreenY(posY);
      game.interfaceRenderer.drawTile(graphics, screenX, screenY, 0, facing * 2 + animFrame);
      if (arrowVisible)
      {
         drawMarker(graphics);
      }
   }

   /**
    * The marker uses interface tiles 12 and 13. Its frame flips on each call made while tick % 8
    * is below 4, so how fast it blinks depends on how often it is drawn.
    */
   public void drawMarker(Graphics graphics)
   {
      int screenX = game.mapView.toScreenX(markerCol << 4);
      int screenY = game.mapView.toScreenY(markerRow << 4);
      game.interfaceRenderer.drawTile(graphics, screenX, screenY, 0, 12 + markerFrame);
      if (game.tick % 8L < 4L)
      {
         markerFrame = (markerFrame + 1) % 2;
      }
   }

   public void drawBattle(Graphics graphics)
   {
      // The window grows during the first frames before the stats are shown.
      if (game.frame < 4)
      {
         // Example: frame 2 draws a 24 by 32 box at (51, 47), centred on (63, 63), and the box
         // grows from that centre each frame.
         game.drawFramedBox(graphics, 64 - 6 * game.frame - 1, 64 - 8 * game.frame - 1, 12 * game.frame, 16 * game.frame);
         return;
      }
      game.drawFramedBox(graphics, 0, 16, 96, 128);
      int frame;
      // The frame flips every four ticks and is shared by the monster sprite and the icon at (88,
      // 18).
      if (game.tick % 8L < 4L)
      {
         frame = 1;
      }
      else
      {
         frame = 0;
      }
      // The second animation frame of each monster type comes after all entryCount types in the
      // sprite sheet.
      MonsterTable.renderer.drawTile(graphics, 24, 18, 0, MonsterTable.cellImage[monsterIndex] + frame * MonsterTable.entryCount);
      game.interfaceRenderer.drawTile(graphics, 88, 18, 0, 2 + frame);
      // 16777215 is 0xFFFFFF, white.
      graphics.setColor(16777215);
      // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each x is the centre of the text.
      graphics.drawString(monsterName, 32, 36, 17);
      graphics.drawString(new StringBuffer().append("\u751f\u547d ").append(monsterHp).toString(), 32, 52, 17);
      graphics.drawString(new StringBuffer().append("\u653b\u51fb  ").append(monsterAtk).toString(), 32, 68, 17);
      graphics.drawString(new StringBuffer().append("\u9632\u5fa1  ").append(monsterDef).toString(), 32, 84, 17);
      graphics.drawString("\u52c7\u8005", 96, 36, 17);
      graphics.drawString(new StringBuffer().append("\u751f\u547d ").append(hp).toString(), 96, 52, 17);
      graphics.drawString(new StringBuffer().append("\u653b\u51fb ").append(atk).toString(), 96, 68, 17);
      graphics.drawString(new StringBuffer().append("\u9632\u5fa1 ").append(def).toString(), 96, 84, 17);
      graphics.drawString("VS", 64, 30, 17);
      game.drawTileArea(graphics, 0, 112, 8, 1);
      game.drawRightSoftKey(graphics, "\u5feb\u901f\u6218\u6597", 0);
   }

   /**
    * Lays out rows 17 pixels apart below the panel drawn at y 16. Interface tiles 8, 9 and 10 sit
    * beside the yellow, blue and red key counts.
    */
   public void drawStatus(Graphics graphics)
   {
      int y = 16;
      game.drawTileArea(graphics, 0, 16, 8, 7);
      // Colour 0 is black.
      graphics.setColor(0);
      y += 4;
      // floor is stored from 0 and shown from 1.
      graphics.drawString(new StringBuffer().append("\u7b2c").append(floor + 1).append("\u5c42").toString(), 64, y, 17);
      y += 17;
      graphics.drawString(new StringBuffer().append("\u91d1\u5e01 ").append(gold).append(" \u679a").toString(), 64,
            y + 1, 17);
      y += 21;
      game.interfaceRenderer.drawTile(graphics, 16, y, 0, 17);
      graphics.drawString(new StringBuffer().append(" ").append(hp).toString(), 48, y + 1, 17);
      game.interfaceRenderer.drawTile(graphics, 68, y, 0, 8);
      graphics.drawString(new StringBuffer().append(yellowKeys).append(" \u628a").toString(), 100, y + 1, 17);
      y += 17;
      game.interfaceRenderer.drawTile(graphics, 16, y, 0, 15);
      graphics.drawString(new StringBuffer().append(" ").append(atk).toString(), 48, y + 1, 17);
      game.interfaceRenderer.drawTile(graphics, 68, y, 0, 9);
      graphics.drawString(new StringBuffer().append(blueKeys).append(" \u628a").toString(), 100, y + 1, 17);
      y += 17;
      game.interfaceRenderer.drawTile(graphics, 16, y, 0, 16);
      graphics.drawString(new StringBuffer().append(" ").append(def).toString(), 48, y + 1, 17);
      game.interfaceRenderer.drawTile(graphics, 68, y, 0, 10);
      graphics.drawString(new StringBuffer().append(redKeys).append(" \u628a").toString(), 100, y + 1, 17);
      game.drawRightSoftKey(graphics, "\u8fd4\u56de", 0);
   }

}
