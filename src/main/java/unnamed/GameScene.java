/*
 * Runs a 128×128 game screen as a state machine keyed on `state`. `handleKey`, `update` and
 * `render` each switch on that value. `changeState` is the single place that switches screens and
 * resets cursors and timers for the new screen. A small interpreter runs scripts of 4-byte
 * instructions that move the player, show text, open shops and change screens. Each waiting screen
 * resumes the script by calling `advanceScript` when its key or timer fires. Story text comes from
 * the `/t` resource through `loadStoryText` into `currentText` and `lineData`, which
 * `drawStatusBar` pages through nine characters per row. `initGame` must run before `loadAssets`,
 * because both take streams from `imageBank` in a fixed order. `saveGame` and `loadGame` use the
 * same keys in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {
    public int state;                     // 当前画面状态
    /**
     * changeState writes its target here and copies it straight into state, so between calls this
     * field is back to -1; a negative target leaves state untouched.
     */
    public int nextState = -1;            // 待切换的状态
    /**
     * Zeroed by changeState. It is counted up in update for states 0, 1, 6 and 21, and in render
     * for state 11 and the scroll panels, so for those screens it counts frames drawn rather than
     * ticks.
     */
    public int frame;                     // 当前状态计时
    /**
     * changeState zeroes this, and no code in this class increases it.
     */
    public int stateTime;
    /**
     * Increased once per update call in every state. Its low bits drive the bobbing arrows (tick &
     * 3) and the two-frame monster sprite (tick % 8).
     */
    public long tick;                     // 全局游戏时钟

    private GameCanvas canvas;

    private StringTable startPanel;       // 开始剧情
    private StringTable exitPanel;        // 结束剧情

    /**
     * Shared by all callers of randomRange and seeded from the clock, so sequences differ between
     * runs.
     */
    public static Random random = new Random(System.currentTimeMillis());

    public ResourceReader imageBank;
    public Image titleImage;

    /**
     * Shop slot chosen by script opcode 29 as arg1 - 25; handleShopKey switches on it to pick
     * price and reward.
     */
    private int selectedSlot = 0;        // 当前商人交易的索引
    /**
     * Set while the upgrade trade is open. handleConfirmKey checks it so that dismissing a trade
     * result returns to the upgrade menu instead of resuming the script.
     */
    private boolean tradeMode = false;   // 当前是否处于交易中
    /**
     * Records the last direction pressed on the floor picker; drawFloorConfirm animates only the
     * matching arrow.
     */
    private boolean upward = true;       // 楼层选择的方向是否向上
    /**
     * Zero-based floor index; the picker shows floor + 1, with the remaps done in
     * drawFloorConfirm.
     */
    private int floor;                   // 楼层选择画面中选中的楼层

    /**
     * Read as 4-character slots: drawSystemMenu shows slot i for row i, and swaps row 2 to the
     * slot starting at index 16 when volume is 0.
     */
    private String systemMenuLabels = "继续征程储存游戏音效 开停止冒险音效 关";
    private int subMenuCursor = 0;       // 系统菜单光标

    public int infoIndex;                // 当前重要信息索引
    /**
     * Tile ids indexed by inventory slot, so progress.itemSlotCount must not exceed the 15 entries
     * here.
     */
    public static final int[] itemIconIds = {23, 24, 22, 28, 30, 59, 26, 27, 25, 21, 3, 29, 46, 54, 47};
    public int itemCursor;               // 当前选中的道具格索引

    private int menuCursor;             // 主菜单光标
    /**
     * Five 4-character labels; drawMainMenu takes the label for row i from index i << 2.
     */
    private String mainMenuLabels = "新的故事昔日回忆冒险手册关  \u4e8e结束冒险";

    public SoundPlayer jingle;
    public SoundPlayer pickupSound;
    public SoundPlayer victorySound;

    public TileRenderer tileRenderer;
    public TileRenderer interfaceRenderer;
    public TileMapView mapView;
    public MapData floors;
    public TriggerManager progress;
    public Player player;
    public MonsterTable monsters;

    /**
     * Reused buffers cleared in place by setMessage and setSubMessage; drawMessage prints them as
     * the two lines of state 8.
     */
    private StringBuffer topMessage = new StringBuffer();    // 信息框第一行
    private StringBuffer bottomMessage = new StringBuffer();

    /**
     * Index of the story line being shown; lineData holds two bytes per line, so the line's length
     * is at lineIndex << 1.
     */
    private int lineIndex;              // 剧情文字当前行
    /**
     * Character offset into currentText of the first visible character. It keeps growing across
     * lines because all lines of an entry sit in one string.
     */
    private int scrollX;                // 当前显示到的文字位置
    /**
     * Number of characters the last drawStatusBar call put on screen; the next FIRE press adds it
     * to scrollX and scrollPos.
     */
    private int scrollStep;
    private int scrollPos;             // 当前行内已显示的字数
    private int lineCount;
    /**
     * Pairs of bytes per line: first the line length in characters, then the speaker index used to
     * pick a 4-character name in drawStatusBar.
     */
    private byte[] lineData;
    private String currentText = "";
    /**
     * Two-character labels; drawMonsterInfo shows the first five, taking slot i from index i << 1.
     */
    private String statLabels = "\u653b\u51fb\u9632\u5fa1\u751f\u547d\u91d1\u5e01\u4f24\u5bb3";

    /**
     * Position within monsters.nameBuffer, whose characters serve as monster ids; kept between 0
     * and length - 1 by handleTextKey.
     */
    private int charCursor;
    /**
     * Highlighted row of the trade dialog, always kept in 0..2 by handleTradeKey's modular steps.
     */
    private int tradeCursor = 0;

    /**
     * Title and three option lines for the trade dialog, filled by setDialogLines and drawn by
     * drawDialog.
     */
    private StringBuffer dialogTitle = new StringBuffer();
    private StringBuffer dialogLine1  = new StringBuffer();
    private StringBuffer dialogLine2  = new StringBuffer();
    private StringBuffer dialogLine3 = new StringBuffer();

    public SaveData saveStore;          // 存档

    /**
     * First instruction index of the running script; scriptEnd is exclusive and scriptPc is the
     * instruction being executed.
     */
    private int scriptBase;             // 剧情脚本
    private int scriptEnd;
    private int scriptPc;
    /**
     * True from startScript until stopScript. advanceScript checks it so that key handlers can
     * call it even when no script is active.
     */
    public boolean scriptRunning = false;

    public int instructionCount;
    public int scriptCount;
    /**
     * Start instruction index of each script. A script ends where the next one begins, and the
     * last one ends at instructionCount.
     */
    public short[] scriptStarts;
    /**
     * Four bytes per instruction: opcode followed by three signed byte arguments.
     */
    public byte[] instructions;
    /**
     * Set by opcode 13 when its test passes and consumed by opcode 14, which then skips one
     * instruction, giving an if/else pair.
     */
    private boolean conditionMet = false;
    /**
     * Number of frames opcode 9 waits in state 21 before the script continues.
     */
    private int waitFrames = 0;
    /**
     * For opcode 0: actionMode 0 repeats a move in direction actionKind each frame, any other mode
     * calls player.update; delayFrames counts the frames left.
     */
    private int actionKind;
    private int delayFrames;
    private int actionMode;

    /**
     * Text shown by drawDialogBox, for both the plain dialog (state 22) and the merchant popup
     * (state 25).
     */
    private String dialogText;

    /**
     * Leaves state at -1, which none of the switches match, so nothing is drawn or handled until
     * something calls changeState.
     */
    public GameScene(GameCanvas canvas) {
        this.canvas = canvas;
        GameCanvas.startPulse();
        state = -1;
    }

    /**
     * Returns a value in min..max inclusive. For example, randomRange(0, 3) takes |nextInt()| % 4,
     * giving 0 to 3; equal bounds return min without drawing from the generator.
     */
    public static int randomRange(int min, int max) {
        if (min == max) {
            return min;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Builds the core objects and loads the three tile sets. It takes the first six streams of
     * imageBank, so it must run before loadAssets, which reads the following ones.
     */
    public void initGame() {
        // 游戏标题
        canvas.helpText = new StringBuffer()
                .append("\u5723\u5251\u4f20\u5947II-\u547c\u5578\u6218\u795e")
                .append(canvas.helpText)
                .toString();

        canvas.lineLengths[0] = 6;
        canvas.lineLengths[1] = 5;

        // 加载图形资源包
        imageBank = new ResourceReader('r', 0, 0);

        // 初始化对象
        progress = new TriggerManager(this);
        // Player, MonsterTable and MapData receive this scene so they can reach shared state and
        // call back into it.
        player = new Player(this);
        tileRenderer = new TileRenderer();
        interfaceRenderer = new TileRenderer();
        monsters = new MonsterTable(this);
        mapView = new TileMapView(tileRenderer);
        floors = new MapData(this);

        // 存档存取器
        saveStore = new SaveData();

        // 载入怪物图形
        MonsterTable.renderer.loadPixels(imageBank.nextStream());
        // Each renderer reads a pixel stream and then a palette stream; swapping these calls would
        // feed palettes into the pixel loader.
        MonsterTable.renderer.loadPalettes(imageBank.nextStream());
        MonsterTable.renderer.setTransparentColor(MonsterTable.renderer.transparentColor);

        // 载入界面图形
        interfaceRenderer.loadPixels(imageBank.nextStream());
        // Transparency is set from the renderer's own transparentColor after loading, for the
        // monster and interface sets but not for the map tiles.
        interfaceRenderer.loadPalettes(imageBank.nextStream());
        interfaceRenderer.setTransparentColor(interfaceRenderer.transparentColor);

        // 载入图块图形
        tileRenderer.loadPixels(imageBank.nextStream());
        // After this the next stream in imageBank is the script data read at the start of
        // loadAssets.
        tileRenderer.loadPalettes(imageBank.nextStream());
    }

    /**
     * Reads the rest of imageBank in a fixed sequence: script, three sounds, three string tables,
     * progress steps, title image, monster tables, triggers, map tiles. Each call takes the next
     * stream, so the order must match the resource layout.
     */
    public void loadAssets() {
        // 读取剧情脚本
        readScript(imageBank.nextStream());

        // 创建音效
        jingle = new SoundPlayer(imageBank);
        // Each SoundPlayer takes its data from imageBank itself, so these three constructors also
        // consume streams in order.
        pickupSound = new SoundPlayer(imageBank);
        victorySound = new SoundPlayer(imageBank);

        // 从 r 中读取结束和开始剧情
        exitPanel = new StringTable(imageBank.nextStream());
        // The middle string table becomes the canvas list, which the page count below is built
        // from.
        canvas.strings = new StringTable(imageBank.nextStream());
        startPanel = new StringTable(imageBank.nextStream());

        // 进度触发器
        progress.readSteps(imageBank.nextStream());

        // 启动画面
        titleImage = imageBank.nextImage();

        // 怪物基本信息
        MonsterTable.readEntries(imageBank.nextStream());

        // 怪物摆放信息
        MonsterTable.readCells(imageBank.nextStream());

        // 各层事件触发器
        progress.readTriggers(imageBank.nextStream());

        // 各层地图格子信息
        MapData.loadTiles(imageBank.nextStream());

        // 数据载入完毕
        progress.applyStepsToMap();
        // Runs only after every read above, since progress.applyStepsToMap works on the map tiles
        // and triggers loaded just before.
        imageBank.closeStream();

        // 计算目录页数，每页 8 条
        canvas.itemTotal = canvas.strings.count;
        // Rounds up to whole pages of 8 entries. For example, 19 entries give 19 / 8 = 2 with
        // remainder 3, so 3 pages; 16 give exactly 2; 0 gives 0.
        canvas.pageTotal = canvas.itemTotal / 8;
        if (canvas.itemTotal % 8 != 0) {
            canvas.pageTotal++;
        }
    }

    // 在剪切区域内绘制图像的一部分
    public static void drawClippedImage(Graphics graphics, Image image, int drawX, int drawY,
                                        int offsetX, int offsetY, int clipWidth, int clipHeight) {
        // 设置剪切区域
        graphics.setClip(drawX, drawY, clipWidth, clipHeight);

        // 按偏移量在剪切区域内绘制图像（实现剪切效果）
        graphics.drawImage(image, drawX - offsetX, drawY - offsetY, 20);

        // 恢复画布剪切区域为整个屏幕
        graphics.setClip(0, 0, 128, 128);
    }

    // 主菜单按键处理代码
    private void handleMenuKey(int key) {
        // The cursor is clamped to 0..4 rather than wrapped. Entry 1 only works when the save
        // marker byte is nonzero, which saveGame sets to 1.
        switch (key) {
            case -6: // softkey left
            case 53: // FIRE
                switch (menuCursor) {
                    case 0: // 新的故事：重置数据，播放开始剧情
                        resetWorld();
                        changeState(16);
                        return;
                    case 1: // 昔日回忆：读取存档

                        // The same key that saveGame writes its marker byte to, so this test tells
                        // whether a save exists.
                        if (saveStore.readByte(268500992) != 0) {
                            loadGame();
                            changeState(15);
                        }
                        return;
                    case 2:
                        changeState(4);
                        return;
                    case 3:
                        changeState(3);
                        return;
                    case 4: // 结束冒险
                        canvas.stop();
                        return;
                }
                return;
            case -2: // DOWN
            case 56: // 8 keypad
                menuCursor++;
                if (menuCursor > 4) {
                    menuCursor = 4;
                    return;
                }
                return;
            case -1: // UP
            case 50: // 2 keypad
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    // 系统菜单按键处理代码
    private void handleSubMenuKey(int key) {
        // The right softkey always resumes play. Toggling sound stays in this state so
        // drawSystemMenu can redraw the changed label at once.
        switch (key) {
            case -7: // right softkey
                changeState(15);
                return;
            case -6: // left softkey
            case 53: // FIRE
                switch (subMenuCursor) {
                    case 0: // 继续
                        changeState(15);
                        return;
                    case 1: // 存储游戏
                        saveGame();
                        setMessage("存档完成");
                        setSubMessage("");
                        changeState(8);
                        return;
                    case 2: // 开关音效
                        // Flips between mute and 64; drawSystemMenu shows a different label for
                        // row 2 when the value is 0.
                        SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : 64;
                        return;
                    case 3: // 停止冒险
                        changeState(1);
                        return;
                    default:
                        return;
                }
            case -2: // 下键
            case 56: // 8 keypad
                subMenuCursor++;
                if (subMenuCursor > 3) {
                    subMenuCursor = 3;
                    return;
                }
                return;
            case -1: // 上键
            case 50: // 2 keypad
                subMenuCursor--;
                if (subMenuCursor < 0) {
                    subMenuCursor = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    // 按键处理总代码
    public void handleKey(int key) {
        // Routes each key to the handler for the current screen; states with no case, such as 11,
        // 19, 20 and 21, ignore keys while they run.
        switch (state) {
            case 0: // 标题画面
                // Keys are ignored during the first 8 frames so the intro wipe finishes before the
                // title can be skipped.
                if (frame < 8) {
                    return;
                }
                // Any key code except 268435455 leaves the title, freeing the title image and
                // setting an 8x8 tile view before the main menu opens.
                if (key != 268435455) {
                    GameCanvas.startPulse();
                    titleImage = null;  // 释放标题图
                    TileMapView.setViewSize(8, 8);
                    changeState(1);
                    return;
                }
                return;

            case 1: // 主菜单画面
                if (frame < 8) {
                    return;
                }
                handleMenuKey(key);
                return;

            case 3: // 说明
                switch (key) {
                    case -7: // right softkey
                        changeState(1);
                        return;
                    default:
                        return;
                }

            case 4: // 帮助信息表（目录子画面）
                handleListKey(key);
                return;

            case 5: // 剧情文字
                handleScriptKey(key);
                return;

            case 6:
                switch (key) {
                    case -7: // right softkey
                        player.fightToEnd();
                        return;
                    default:
                        return;
                }

            case 7: // 状态数值
                if (key != 268435455) {
                    changeState(15);
                    return;
                }
                return;

            case 8: // 信息提示
                handleConfirmKey(key);
                return;

            case 9: // 怪物信息
                handleTextKey(key);
                return;

            case 10: // 楼层选择
                handleFloorKey(key);
                return;

            case 12: // 交易
                handleTradeKey(key);
                return;

            case 13: // 地图模式
                handleMapKey(key);
                return;

            case 14: // 系统菜单
                handleSubMenuKey(key);
                return;

            case 15: // 游戏主画面
                switch (key) {
                    case -7: // right softkey - 道具
                        changeState(23);
                        return;
                    case -6: // left softkey - 系统菜单
                        changeState(14);
                        return;

                    case 48: // 0：查看地图
                        changeState(13);
                        return;

                    case 49: // 1：怪物信息
                        // progress.items[0], [1] and [2] unlock the monster book, floor picker and
                        // info list; without them these keys do nothing.
                        if (progress.items[0] == 1) {
                            changeState(9);
                            return;
                        }
                        return;

                    case 51: // 3：状态数值
                        changeState(7);
                        return;

                    case 55: // 7：重要信息
                        if (progress.items[2] == 1) {
                            changeState(24);
                            return;
                        }
                        return;

                    case 57: // 9：楼层选择
                        if (progress.items[1] == 1) {
                            changeState(10);
                            return;
                        }
                        return;
                }
                return;

            case 16: // 开始剧情
                // The state is set to 15 before script 0 starts, so the script's first instruction
                // can change screens itself.
                if (key == -7) { // right softkey - 开始游戏并启动第一段脚本
                    changeState(15);
                    startScript(0);
                    return;
                }
                return;

            case 17: // 结局画面
            case 18: // 失败画面

                if (key == -7) {
                    changeState(1);
                    return;
                }
                return;

            case 22: // 对话框
                // FIRE or the right softkey closes the dialog by resuming the script, which may
                // open the next dialog or return to play.
                if (key == 53 || key == -7) advanceScript();
                return;

            case 23: // 道具信息
                handleItemKey(key);
                return;

            case 24: // 重要信息
                handleInfoKey(key);
                return;

            case 25: // 商人
                handleShopKey(key);
                return;

            default:
                return;
        }
    }

    /**
     * Only the main play screen reacts to key release, snapping the hero back onto the grid.
     */
    public void onKeyReleased(int key) {
        switch (state) {
            case 15: // 游戏主画面
                player.alignToGrid();
                return;
            default:
        }
    }

    /**
     * Held keys move the hero only on the main play screen; gameKey is not used.
     */
    public void onKeyHeld(int key, int gameKey) {
        switch (state) {
            case 15: // 游戏主画面
                player.handleKey(key);
                return;
            default:
        }
    }

    /**
     * The right softkey skips the remaining lines: it resumes the script if one runs, otherwise it
     * returns to play.
     */
    private void handleScriptKey(int key) {
        switch (key) {
            case -7:
                if (scriptRunning) {
                    advanceScript();
                    return;
                }
                changeState(15);
                return;

            case 53:
                // Pages forward by what drawStatusBar last showed. For example, a 20-character
                // line shows 18 characters (scrollStep 18). The first press leaves scrollPos at 18
                // and shows 2 more. The next press reaches 20 and moves to the next line.
                scrollX += scrollStep;
                scrollPos += scrollStep;
                if (scrollPos >= lineData[lineIndex << 1]) {
                    scrollPos = 0;
                    lineIndex++;
                    // After the last line the entry ends; the script continues, or play resumes
                    // when no script is running.
                    if (lineIndex >= lineCount) {
                        if (scriptRunning) {
                            advanceScript();
                            return;
                        }
                        changeState(15);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleShopKey(int key) {
        // selectedSlot comes from opcode 29. A purchase clears the slot's equipped flag, so opcode
        // 29 refuses that slot afterwards. Slots 3 and 5 leave the flag set and can be used again.
        // Slot 5 is the only sale: one yellow key for 100 gold. A slot outside 0..10 does nothing.
        if (key == -6) {
            // Every branch leaves the shop screen: success resumes the script and failure goes
            // through showPoorMessage into state 8. The price check and its deduction use the same
            // amount.
            switch (selectedSlot) {
                case 0:
                    if (player.gold >= 50) {
                        player.gold -= 50;
                        player.atk += 1;
                        progress.equipped[selectedSlot] = 0;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 1:
                    if (player.gold >= 50) {
                        player.gold -= 50;
                        player.yellowKeys += 5;
                        progress.equipped[selectedSlot] = 0;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 2:
                    if (player.gold >= 800) {
                        player.gold -= 800;
                        player.def += 1;
                        progress.equipped[selectedSlot] = 0;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 3:
                    if (player.gold >= 1000) {
                        player.gold -= 1000;
                        player.yellowKeys += 1;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 4:
                    if (player.gold >= 200) {
                        player.gold -= 200;
                        player.atk += 1;
                        progress.equipped[selectedSlot] = 0;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 5:
                    if (player.yellowKeys >= 1) {
                        player.gold += 100;
                        player.yellowKeys -= 1;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 6:
                    if (player.gold >= 200) {
                        player.gold -= 200;
                        player.atk += 1;
                        player.yellowKeys += 4;
                        progress.equipped[selectedSlot] = 0;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 7:
                    if (player.gold >= 200) {
                        player.gold -= 200;
                        player.yellowKeys += 3;
                        progress.equipped[selectedSlot] = 0;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 8:
                    if (player.gold >= 2000) {
                        player.gold -= 2000;
                        player.atk += 3;
                        progress.equipped[selectedSlot] = 0;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 9:
                    if (player.gold >= 1000) {
                        player.gold -= 1000;
                        player.redKeys += 2000;
                        progress.equipped[selectedSlot] = 0;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
                case 10:
                    if (player.gold >= 4000) {
                        player.gold -= 4000;
                        progress.items[11] = 1;
                        progress.equipped[selectedSlot] = 0;
                        advanceScript();
                    } else {
                        showPoorMessage();
                    }
                    break;
            }
        }
        // Declining stops the script before the message, so dismissing state 8 later has no script
        // to resume.
        if (key == -7) {
            stopScript();
            setMessage("噢。。。");
            setSubMessage("那太遗憾了");
            changeState(8);
        }
    }

    /**
     * Stops the running script first so the purchase sequence is dropped. stopScript switches to
     * 15, and the call below then overrides that with 8.
     */
    private void showPoorMessage() {
        stopScript();
        setMessage("不好意思");
        setSubMessage("你的钱不够");
        changeState(8);
    }

    // 信息提示画面的按键处理代码
    private void handleConfirmKey(int key) {
        // Only FIRE dismisses the message. The order matters: trade results go back to the upgrade
        // menu first, then a magic push is applied, then any pending trigger fires.
        if (key == 53) {
            if (tradeMode) {
                progress.showUpgradeMenu();
                return;
            }
            if (player.hitByMagic) {
                // Cell coordinates are turned into pixels with << 4, since each cell is 16 pixels;
                // for example, column 5 becomes x = 80.
                player.posX = player.targetCol << 4;
                player.posY = player.targetRow << 4;
                player.hitByMagic = false;
            }
            // A pending trigger at the target cell fires once and is disabled at once, so stepping
            // on that cell again does nothing.
            if (progress.isTriggerActive(player.floor, player.targetCol, player.targetRow) && player.actionPending) {
                progress.trigger(player.floor, player.targetCol, player.targetRow);
                progress.disableTrigger(player.floor, player.targetCol, player.targetRow);
                player.actionPending = false;
                return;
            }
            // With no trigger to fire, the pending flag is cleared and the script resumes;
            // advanceScript falls back to state 15 if none is running.
            player.actionPending = false;
            advanceScript();
            return;
        }
    }

    private void handleTradeKey(int key) {
        switch (key) {
            case -7: // right softkey
                tradeMode = false;
                changeState(15);
                return;
            case -6: // left softkey
            case 53: // FIRE
                tradeMode = true;
                // Sets tradeMode so that handleConfirmKey returns to the upgrade menu after either
                // result message.
                if (progress.purchaseUpgrade(tradeCursor)) {
                    setMessage("交易完成");
                    setSubMessage("继续么");
                    changeState(8);
                    return;
                }
                setMessage("交易失败");
                setSubMessage("请仔细察看");
                changeState(8);
                return;
            case -2: // 下键
            case 56: // 8 keypad
                // Wraps within 0..2.
                tradeCursor = (tradeCursor + 1) % 3;
                return;
            case -1: // 上键
            case 50: // 2 keypad
                // Adding 3 before subtracting keeps the value non-negative, so 0 goes to 2 rather
                // than -1.
                tradeCursor = ((tradeCursor + 3) - 1) % 3;
                return;
            default:
                return;
        }
    }

    private void handleFloorKey(int key) {
        switch (key) {
            case -7: // right softkey
                changeState(15);
                return;
            case -6: // left softkey
                // Floor scripts begin at script index 113, so floor 0 runs script 113; state 11
                // then plays the transition while the script runs.
                startScript(floor + 113);
                changeState(11);
                return;
            case -2: // 下键
            case 56: // 8 keypad
                // Floor index 43 is skipped in both directions. Going down stops at 0 and going up
                // stops at player.maxFloor.
                if (floor > 0) {
                    floor -= 1;
                    if (floor == 43) {
                        floor -= 1;
                    }
                    upward = false;
                    return;
                }
                return;
            case -1: // 上键
            case 50: // 2 keypad
                if (floor < player.maxFloor) {
                    floor += 1;
                    if (floor == 43) {
                        floor += 1;
                    }
                    upward = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Moves the cursor through the current floor's monster list without wrapping; drawMonsterInfo
     * hides the arrow at each end.
     */
    private void handleTextKey(int key) {
        switch (key) {
            case -7: // right softkey
                changeState(15);
                return;

            case -4: // 右键
            case 54: // 6 keypad
                if (charCursor < monsters.nameBuffer.length() - 1) {
                    charCursor++;
                    return;
                }
                return;

            case -3: // 左键
            case 52: // 4 keypad
                if (charCursor > 0) {
                    charCursor--;
                    return;
                }
                return;

            default:
                return;
        }
    }

    // 每 4 帧更新一次主角
    public void tickWorld() {
        // Battles wait until the entry frames pass, then run one round every 4 ticks, since tick
        // rises by one per update.
        if (frame < 8) {
            return;
        }
        if (tick % 4 == 0) {
            player.battleRound();
        }
    }

    public void update() {
        tick++;
        switch (state) {
            case 0: // 标题画面
                // jingle plays once, at exactly frame 8, because frame keeps rising afterwards and
                // never equals 8 again.
                frame++;
                if (frame == 8) {
                    GameCanvas.startBlink(50L);
                    jingle.play();
                    return;
                }
                return;

            case 1:
                frame++;
                return;

            case 6:
                frame++;
                tickWorld();
                return;

            case 19: // 脚本动作
                // delayFrames is opcode 0's arg3 * 4 + 1. For example, arg3 = 2 gives 9 frames of
                // countdown before the script continues. The movement below is applied on every
                // frame, including the one that resumes the script.
                if (delayFrames > 0) {
                    delayFrames--;
                } else {
                    advanceScript();
                }
                if (actionMode == 0) {
                    switch (actionKind) {
                        case 0:
                            player.moveLeft();
                            return;
                        case 1:
                            player.moveDown();
                            return;
                        case 2:
                            player.moveUp();
                            return;
                        case 3:
                            player.moveRight();
                            return;
                        default:
                            return;
                    }
                } else {
                    player.update();
                    return;
                }

            case 21:
                frame++;
                // frame is 0 on entry and is raised before the test, so a wait of 3 resumes on the
                // 4th update.
                if (frame > waitFrames) {
                    waitFrames = 0;
                    // Resets the hero's animation so the next scripted step starts from frame 0.
                    player.animFrame = 0;
                    advanceScript();
                    return;
                }
                return;
            default:

        }
    }

    public void onResume() {
    }

    /**
     * A negative target returns early and leaves state as it was. Otherwise the switch sets up the
     * new screen: cursors and pages reset, and item and info screens preload their first text
     * entry.
     */
    public void changeState(int target) {
        nextState = target;
        if (nextState < 0) {
            return;
        }
        state = nextState;
        nextState = -1;
        frame = 0;
        stateTime = 0;
        switch (state) {
            case 1:
                menuCursor = 0;
                // Entering the main menu stops any sound, for example the ending jingle, as the
                // game returns to the menu.
                SoundPlayer.stopPlaying();
                return;

            case 4: // 帮助信息表（目录子画面）
                canvas.page = 0;
                return;

            case 9: // 怪物信息
                // Builds the list of monsters on the player's current floor; charCursor is reset
                // so it stays inside the new list.
                monsters.buildName(player.floor);
                charCursor = 0;
                return;

            case 10: // 楼层选择
                // The floor picker starts on the current floor, so pressing confirm at once
                // re-enters it.
                floor = player.floor;
                return;

            case 12: // 交易
                tradeMode = true;
                tradeCursor = 0;
                return;

            case 14: // 系统菜单
                subMenuCursor = 0;
                return;

            case 17: // 结局画面
                jingle.play();
                return;

            case 23: // 道具信息
                itemCursor = 0;
                // Item text entries start at story entry 36 and info entries at 52, offset by the
                // slot index.
                currentText = loadStoryText(itemCursor + 36);
                return;

            case 24: // 重要信息
                infoIndex = 0;
                currentText = loadStoryText(infoIndex + 52);
                return;

            default:
                return;
        }
    }

    /**
     * Draws over the frozen map, so the game view stays visible behind the menu. Color 255 is blue
     * for the selected row and 0 is black for the others.
     */
    private void drawSystemMenu(Graphics graphics) {
        int top = 30;
        int boxX = (128 >> 1) - 32;
        int boxY = top - 14;

        drawTileArea(graphics, boxX, boxY, 5, 5);
        for (int i = 0; i < 4; ++i) {
            graphics.setColor(0);

            int labelStart = i << 2;

            switch (i) {
                case 2:
                    if (SoundPlayer.volume == 0) {
                        labelStart = 16;
                    }
                    break;
                default:
                    break;
            }
            if (subMenuCursor == i) {
                graphics.setColor(255);
            }
            graphics.drawSubstring(systemMenuLabels, labelStart, 4, (128 >> 1) + 5, top + 14 * i, 17);
        }
    }

    // 绘制底部剧情文字框
    private void drawStatusBar(Graphics graphics) {
        // Shows one line of story text in two rows of up to 9 characters and records the count in
        // scrollStep. For example, a 12-character line at scrollPos 0 shows 9 then 3, giving
        // scrollStep 12.
        int textX = 4;
        int boxY = 86;
        drawTileArea(graphics, 0, boxY, 8, 3);
        int nameX = 1;
        int nameY = boxY - 7;
        graphics.setColor(3881529);
        graphics.fillRect(nameX, nameY, 60, 16);
        graphics.setColor(11250603);
        graphics.drawRoundRect(nameX, nameY, 59, 15, 2, 2);
        graphics.setColor(0xffffff);

        String speakerNames = "勇士  老人  大魔导师魔王  杰克  商人  "
                + "黄金骷髅黄金骑士吸血鬼 英雄权杖飞翔之杖智慧之杖锤子  十字架 杀龙  上升之羽下降之羽瞬移之羽圣盾  生命之壶超级锤子冰铲  超级钥匙幸运金块无物品 提示  ";
        // Each speaker name occupies 4 characters, so speaker index 3 starts at offset 12.
        int nameOffset = 4 * lineData[(lineIndex << 1) + 1];

        graphics.drawSubstring(speakerNames, nameOffset, 4, nameX + 3, nameY + 2, 20);
        graphics.setColor(0);
        byte lineLength = lineData[lineIndex << 1];
        scrollStep = 0;
        int firstCount = 9;

        // Shortens the first row when fewer than 9 characters remain in the line, so text from the
        // next line is not drawn.
        if (lineLength - scrollPos < firstCount) {
            firstCount = lineLength - scrollPos;
        }
        scrollStep += firstCount;
        graphics.drawSubstring(currentText, scrollX, firstCount, textX + 2, boxY + 10, 20);
        int nextX = scrollX + firstCount;
        int nextPos = scrollPos + firstCount;
        int secondCount = 9;
        if (lineLength - nextPos < 9) {
            secondCount = lineLength - nextPos;
        }
        // The second row is drawn only when characters remain after the first; otherwise
        // scrollStep stays at the first row's count.
        if (secondCount > 0) {
            scrollStep += secondCount;
            graphics.drawSubstring(currentText, nextX, secondCount, textX + 2, boxY + 10 + 14, 20);
        }
        // tick & 3 moves the continue arrow down by 0 to 3 pixels in a repeating cycle.
        interfaceRenderer.drawTile(graphics, 110, 116 + (int) (tick & 3), 270, 11);
    }

    // 绘制重要信息列表
    private void drawInfoList(Graphics graphics) {
        // The entry's text is paged only when progress.skills marks it as obtained; otherwise a
        // placeholder line replaces the text box.
        drawFramedBox(graphics, 0, 0, 128, 128);

        int titleY = 4;
        graphics.setColor(0xffffff);
        graphics.drawString("重要信息列表", 64, titleY, 17);
        graphics.drawString(new StringBuffer().append("第 ").append(infoIndex + 1).append(" 条").toString(), 64, 17, 17);
        graphics.drawString("方向键切换浏览", 64, 56, 17);
        graphics.drawString("右键退出", 64, 69, 17);
        if (progress.skills[infoIndex] == 1) {
            drawStatusBar(graphics);
            return;
        }
        graphics.drawString("还未获得此信息", 64, 100, 17);
    }

    /**
     * Directional keys wrap around progress.skillSlotCount and reload the entry, which also resets
     * the scroll counters.
     */
    private void handleInfoKey(int key) {
        switch (key) {
            case -7: // right softkey
                changeState(15);
                return;

            case -6: // left softkey
            case 53: // FIRE
                scrollX += scrollStep;
                scrollPos += scrollStep;
                // Paging only moves on when the entry is unlocked. Past the last line, the entry
                // reloads from its start, so it loops instead of closing.
                if (scrollPos >= lineData[lineIndex << 1] && progress.skills[infoIndex] == 1) {
                    scrollPos = 0;
                    lineIndex++;
                    if (lineIndex >= lineCount) {
                        currentText = loadStoryText(infoIndex + 52);
                        return;
                    }
                    return;
                }
                return;

            case -4: // 右键
            case -2: // 下键
                infoIndex = nextIndexWrap(infoIndex, progress.skillSlotCount, true);
                currentText = loadStoryText(infoIndex + 52);
                return;

            case -3: // 左键
            case -1: // 上键
                infoIndex = prevIndexWrap(infoIndex, progress.skillSlotCount, true);
                currentText = loadStoryText(infoIndex + 52);
                return;
        }
    }

    private void drawInventory(Graphics graphics) {
        drawFramedBox(graphics, 0, 0, 128, 128);

        // 道具布局
        int cellWidth = 24;
        // A 5-column grid of 24-pixel cells. For example, slot 7 sits at column 2, row 1, giving x
        // = 4 + 48 = 52 and y = 8 + 24 = 32.
        int cellHeight = cellWidth;
        int originX = 4;
        int originY = 8;

        for (int slot = 0; slot < progress.itemSlotCount; ++slot) {
            int x = originX + slot % 5 * cellWidth;
            int y = originY + (slot - slot % 5) / 5 * cellHeight;

            if (slot == itemCursor) {
                graphics.setColor(0x00FFFF);
                // The 20-pixel frame reaches 2 pixels beyond each side of the 16-pixel icon.
                graphics.drawRect(x - 2, y - 2, 20, 20);
            }
            if (progress.items[slot] == 1) {
                tileRenderer.drawTile(graphics, x, y, 0, itemIconIds[slot]);
            }
        }
        // Shows the text box only for an owned item; an empty slot gets a placeholder line.
        if (itemCursor < progress.itemSlotCount) {
            if (progress.items[itemCursor] == 1) {
                drawStatusBar(graphics);
                return;
            }
            graphics.setColor(0xffffff);
            graphics.drawString("没有此道具", 64, 88, 17);
        }
    }

    private void handleItemKey(int key) {
        switch (key) {
            case -7: // right softkey
                changeState(15);
                return;

            case -2: // 下键
            case 56: // 8 keypad
                // Vertical moves jump by one row of 5. They are allowed only from the top two rows
                // going down, or below the first row going up. With 15 slots, slot 7 goes down to
                // 12.
                if (itemCursor < 10) {
                    itemCursor = (itemCursor + progress.itemSlotCount + 5) % progress.itemSlotCount;
                }
                currentText = loadStoryText(itemCursor + 36);
                return;

            case -1: // 上键
            case 50: // 2 keypad
                if (itemCursor > 4) {
                    itemCursor = (itemCursor + progress.itemSlotCount - 5) % progress.itemSlotCount;
                }
                currentText = loadStoryText(itemCursor + 36);
                return;

            case -4: // 右键
            case 54: // 6 keypad
                // Horizontal moves step one slot and wrap from the last slot to the first and
                // back.
                itemCursor = nextIndexWrap(itemCursor, progress.itemSlotCount, true);
                currentText = loadStoryText(itemCursor + 36);
                return;

            case -3: // 左键
            case 52: // 4 keypad
                itemCursor = prevIndexWrap(itemCursor, progress.itemSlotCount, true);
                currentText = loadStoryText(itemCursor + 36);
                return;

            case -6: // left softkey
            case 53: // FIRE
                // Only an owned item in a valid slot is passed to player.useItem; other presses
                // are ignored.
                if (itemCursor < progress.itemSlotCount && progress.items[itemCursor] != 0) {
                    player.useItem(itemCursor);
                    return;
                }
                return;
            default:
                return;
        }
    }

    // 绘制总代码
    public void render(Graphics graphics) {
        // Draws the current screen each frame. Anchor 17 centers text horizontally at its top
        // edge, and 20 places it by its top-left corner.
        graphics.setFont(GameCanvas.font);
        switch (state) {

            case 0: // 标题画面
                fillScreen(graphics, 0);
                graphics.drawImage(titleImage, 0, 0, 20);

                int promptY = 88;
                // The prompt blinks, visible for 4 of every 8 frames. The four black copies offset
                // by one pixel outline the white copy drawn last.
                if (frame % 8 < 4) {
                    graphics.setColor(0);

                    graphics.drawString("按任意键开始", (128 >> 1) - 1, promptY, 17);
                    graphics.drawString("按任意键开始", (128 >> 1) + 1, promptY, 17);
                    graphics.drawString("按任意键开始", (128 >> 1), promptY + 1, 17);
                    graphics.drawString("按任意键开始", (128 >> 1), promptY - 1, 17);

                    graphics.setColor(0xffffff);
                    graphics.drawString("按任意键开始", (128 >> 1), promptY, 17);
                }
                graphics.setColor(0xffffff);
                graphics.drawString("游戏乐园", (128 >> 1), 104, 17);
                graphics.drawString("www.gamesite.example", (128 >> 1), 116, 17);
                // During the first 8 frames, 16 black bars shrink and drop to uncover the title.
                // For example, at frame 2 column 0 has no jitter: x = 2, y = 8, width 12, height
                // (128 - 8) >> 1 = 60.
                if (frame < 8) {
                    graphics.setColor(0);
                    for (int column = 0; column < 16; ++column) {
                        int jitter = randomRange(0, column);

                        int barX = column * 16 + frame;
                        int barY = frame * 4 + jitter;
                        int barWidth = 16 - frame * 2;
                        if (barY > 64) {
                            barY = 64;
                        }

                        int barHeight = 128 - barY >> 1;
                        graphics.fillRect(barX, barY, barWidth, barHeight);
                    }
                    return;
                }
                return;

            case 1: // 主菜单
                drawMainMenu(graphics);
                return;

            case 3: // 说明
                canvas.drawHelp(graphics);
                return;

            case 4: // 帮助信息表（目录子画面）
                canvas.drawList(graphics);
                return;

            case 5: // 剧情文字
                mapView.draw(graphics);
                monsters.drawCells(graphics);
                player.drawHero(graphics);
                drawStatusBar(graphics);
                return;

            case 6:
                mapView.draw(graphics);
                monsters.drawCells(graphics);
                player.drawBattle(graphics);
                return;

            case 7: // 状态数值
                player.drawStatus(graphics);
                return;

            case 8: // 信息提示
                drawMessage(graphics);
                return;

            case 9: // 怪物信息

                drawMonsterInfo(graphics);

                return;

            case 10: // 楼层选择

                drawFloorConfirm(graphics);
                return;

            // The transition counts frames here in render rather than in update. After 16 frames
            // it resumes the script or returns to play.
            case 11:
                // 楼层切换过场
                frame++;

                mapView.draw(graphics);
                monsters.drawCells(graphics);
                player.drawHero(graphics);

                if (frame >= 16) {
                    if (scriptRunning) {
                        advanceScript();
                    } else {
                        changeState(15);
                    }
                    return;
                }

                // 以螺旋方式逐格填黑
                int leftLimit = 0;
                int rightLimit = 7;
                int topLimit = 0;
                int bottomLimit = 7;
                // Fills 64 - frame * 4 cells along an inward clockwise spiral over the 8x8 grid of
                // 16-pixel cells, so the black area shrinks by 4 cells each frame.
                int step = frame * 4;
                int direction = 0;
                int cellX = 0;
                int cellY = 0;

                graphics.setColor(0);
                while (step < 64) {
                    switch (direction) {
                        case 0:
                            cellX++;
                            if (cellX == rightLimit) {
                                rightLimit--;
                                direction = (direction + 1) % 4;
                            }
                            break;
                        case 1:
                            cellY++;
                            if (cellY == bottomLimit) {
                                bottomLimit--;
                                direction = (direction + 1) % 4;
                            }
                            break;
                        case 2:
                            cellX--;
                            if (cellX == leftLimit) {
                                leftLimit++;
                                direction = (direction + 1) % 4;
                            }
                            break;
                        case 3:
                            cellY--;
                            if (cellY == topLimit) {
                                topLimit++;
                                direction = (direction + 1) % 4;
                            }
                            break;
                        default:
                            break;
                    }
                    ++step;
                    graphics.fillRect(cellX << 4, cellY << 4, 16, 16);
                }
                drawTileArea(graphics, 40, 48, 3, 2);
                int shownFloor = player.floor + 1;
                // A floor value of 50 is displayed as 0.
                if (shownFloor == 51) {
                    shownFloor = 0;
                }
                graphics.drawString(new StringBuffer().append("第").append(shownFloor).append("层").toString(), 64, 57, 17);
                return;

            case 12: // 交易
                drawDialog(graphics);
                return;

            case 13: // 地图模式
                drawMapMode(graphics);
                return;

            case 14: // 系统菜单
                mapView.draw(graphics);
                monsters.drawCells(graphics);
                player.drawHero(graphics);
                drawSystemMenu(graphics);
                return;

            case 15: // 游戏主画面

            case 19: // 脚本动作
            case 21:
            case 22: // 对话框
                mapView.draw(graphics);
                monsters.drawCells(graphics);
                player.drawHero(graphics);
                // Only the dialog state adds the dialog box; the other three states show the plain
                // play view.
                if (state == 22) drawDialogBox(graphics);
                return;

            case 16: // 开始剧情
                drawScrollPanel(graphics, startPanel);
                return;

            case 17: // 结局画面
                drawScrollPanel(graphics, exitPanel);
                return;

            case 18: // 失败画面
                drawFramedBox(graphics, 0, 0, 128, 128);
                graphics.setColor(0xffffff);
                // Anchor 33 centers the first line on its bottom edge, so the two lines meet near
                // the screen middle.
                graphics.drawString("公主，对不起", (128 >> 1), (128 >> 1) - 4, 33);
                graphics.drawString("我没有完成我的使命", (128 >> 1), (128 >> 1) + 2, 17);
                drawRightSoftKey(graphics, "再来", 0xffffff);
                return;

            case 20:
                mapView.draw(graphics);
                monsters.drawCells(graphics);
                return;

            case 23: // 道具信息
                drawInventory(graphics);
                return;

            case 24: // 重要信息
                drawInfoList(graphics);
                return;

            case 25: // 商人
                drawPopup(graphics);
                return;

            default:
                return;
        }
    }

    public void drawLeftSoftKey(Graphics graphics, String softKey, int color) {
        canvas.drawSoftKeyLeft(graphics, softKey, color);
    }

    public void drawRightSoftKey(Graphics graphics, String softKey, int color) {
        canvas.drawSoftKeyRight(graphics, softKey, color);
    }

    /**
     * Draws a tile border, then a framed box that grows over the first 4 frames before the labels
     * appear. Slot 1 is greyed when no save marker exists.
     */
    private void drawMainMenu(Graphics graphics) {
        int top = 24;
        fillScreen(graphics, 0);
        for (int i = 0; i < 8; ++i) {
            tileRenderer.drawTile(graphics, i * 16, 0, 0, 35);
            tileRenderer.drawTile(graphics, i * 16, 112, 0, 35);
        }
        for (int i = 0; i < 7; ++i) {
            tileRenderer.drawTile(graphics, 0, i * 16, 0, 31);
            tileRenderer.drawTile(graphics, 112, i * 16, 0, 31);
        }
        // At frame 2 the box is at x 52, y 40, with height 23 and width 15; drawFramedBox takes
        // height before width.
        if (frame < 4) {
            int boxX = (128 >> 1) - frame * 6;
            int boxY = 64 - frame * 4 - 16;
            int boxHeight = frame * 12 - 1;
            int boxWidth = frame * 8 - 1;
            drawFramedBox(graphics, boxX, boxY, boxHeight, boxWidth);
            return;
        }
        drawFramedBox(graphics, (128 >> 1) - 32, top - 14, 96, 64);
        for (int i = 0; i < 5; ++i) {
            graphics.setColor(0xffffff);
            // The selected row turns yellow, but the greyed color set after it wins for slot 1
            // when no save exists.
            if (menuCursor == i) {
                graphics.setColor(16774657);
            }
            if (saveStore.readByte(268500992) == 0 && i == 1) {
                graphics.setColor(12434106);
            }
            graphics.drawSubstring(mainMenuLabels, i << 2, 4, (128 >> 1), top + 14 * i, 17);
        }
    }


    /**
     * Scrolling moves only the map view. The right softkey puts the cursor back on the hero's cell
     * and sets the origin 4 cells up and left, so the hero is centered in the 8x8 view.
     */
    private void handleMapKey(int key) {
        switch (key) {

            case -7: // right softkey
                mapView.cursorX = player.posX >> 4;
                mapView.cursorY = player.posY >> 4;
                mapView.setOrigin(mapView.cursorX - 4, mapView.cursorY - 4);
                changeState(15);
                return;

            case -4: // 右键
            case 54: // 6 keypad
                mapView.scrollHorizontal(1);
                return;

            case -3: // 左键
            case 52: // 4 keypad
                mapView.scrollHorizontal(-1);
                return;

            case -2: // 下键
            case 56: // 8 keypad
                mapView.scrollVertical(1);
                return;

            case -1: // 上键
            case 50: // 2 keypad
                mapView.scrollVertical(-1);
                return;

            default:
                return;
        }
    }

    /**
     * Pages are clamped rather than wrapped, so right on the last page and left on page 0 do
     * nothing.
     */
    private void handleListKey(int key) {
        switch (key) {
            case -7: // right softkey
                changeState(1);
                return;

            case -4: // 右键
            case 54: // 6 keypad
                canvas.page = nextIndexWrap(canvas.page, canvas.pageTotal, false);
                return;

            case -3: // 左键
            case 52: // 4 keypad
                canvas.page = prevIndexWrap(canvas.page, canvas.pageTotal, false);
                return;

            default:
                return;
        }
    }

    /**
     * Clears and refills the shared buffer in place instead of replacing it.
     */
    public void setMessage(String text) {
        topMessage.delete(0, topMessage.length());
        topMessage.append(text);
    }

    public void setSubMessage(String text) {
        bottomMessage.delete(0, bottomMessage.length());
        bottomMessage.append(text);
    }

    /**
     * The up arrow is hidden at floor index 48 and the down arrow at 0. Only the arrow for the
     * last direction pressed bobs with tick & 3.
     */
    private void drawFloorConfirm(Graphics graphics) {
        drawFramedBox(graphics, 0, 0, 128, 128);
        graphics.setColor(0xffffff);
        if (floor != 48) {
            if (upward) {
                interfaceRenderer.drawTile(graphics, 56, 40 - ((int) (tick & 3)), 90, 11);
            } else {
                interfaceRenderer.drawTile(graphics, 56, 40, 90, 11);
            }
        }
        if (floor != 0) {
            if (!upward) {
                interfaceRenderer.drawTile(graphics, 55, 84 + ((int) (tick & 3)), 270, 11);
            } else {
                interfaceRenderer.drawTile(graphics, 55, 84, 270, 11);
            }
        }
        graphics.setColor(0xffffff);
        int shownFloor = floor + 1;
        // Shown numbers are remapped: index 43 would show 44 but shows 43, and index 50 shows 1.
        if (shownFloor == 44) {
            shownFloor = 43;
        }
        if (shownFloor == 51) {
            shownFloor = 1;
        }
        graphics.drawString(new StringBuffer().append("第").append(shownFloor).append("层").toString(), 64, 64, 17);
        drawLeftSoftKey(graphics, "确定", 0xffffff);
        drawRightSoftKey(graphics, "取消", 0xffffff);
    }

    /**
     * The character under charCursor is used as a monster id to index the MonsterTable stat
     * arrays. The sprite switches between id and id + entryCount every 4 ticks.
     */
    public void drawMonsterInfo(Graphics graphics) {
        drawTileArea(graphics, 0, 0, 8, 8);
        graphics.setColor(0);

        if (monsters.nameBuffer.length() == 0) {
            graphics.drawString("此层无任何魔物", 76, 8, 17);
            drawRightSoftKey(graphics, "返回", 0);
            return;
        }
        for (int i = 0; i < 5; ++i) {
            graphics.drawSubstring(statLabels, i << 1, 2, 32, (i << 4) + 24, 17);
        }
        char monster = monsters.nameBuffer.charAt(charCursor);
        if (tick % 8 < 4) {
            MonsterTable.renderer.drawTile(graphics, 4, 4, 0, monster);
        } else {
            MonsterTable.renderer.drawTile(graphics, 4, 4, 0, (monster + MonsterTable.entryCount));
        }
        graphics.drawString(monsters.getMonsterName(monster), 76, 8, 17);
        graphics.drawString(String.valueOf(MonsterTable.atk[monster]), 76, 24, 17);
        graphics.drawString(String.valueOf(MonsterTable.def[monster]), 76, 40, 17);
        graphics.drawString(String.valueOf(MonsterTable.hp[monster]), 76, 56, 17);
        // Gold is shown as an absolute value, so a negative stored amount still prints as
        // positive.
        graphics.drawString(String.valueOf(Math.abs(MonsterTable.gold[monster])), 76, 72, 17);
        // A negative damage estimate shows a text label instead of a number.
        if (player.estimateDamage(monster) >= 0) {
            graphics.drawString(String.valueOf(player.estimateDamage(monster)), 76, 88, 17);
        } else {
            graphics.drawString("不可力敌", 76, 88, 17);
        }
        if (charCursor != 0) {
            interfaceRenderer.drawTile(graphics, 2, 64, 180, 11);
        }
        if (charCursor != monsters.nameBuffer.length() - 1) {
            interfaceRenderer.drawTile(graphics, 110, 64, 0, 11);
        }
        drawRightSoftKey(graphics, "返回", 0);
    }

    public void setDialogLines(String title, String line1, String line2, String line3) {
        dialogTitle.delete(0, dialogTitle.length());
        dialogLine1.delete(0, dialogLine1.length());
        dialogLine2.delete(0, dialogLine2.length());
        dialogLine3.delete(0, dialogLine3.length());
        dialogTitle.append(title);
        dialogLine1.append(line1);
        dialogLine2.append(line2);
        dialogLine3.append(line3);
    }

    /**
     * All three options are drawn in white, then the one at tradeCursor is redrawn in yellow over
     * itself as the highlight.
     */
    public void drawDialog(Graphics graphics) {
        drawFramedBox(graphics, 0, 16, 96, 128);
        graphics.setColor(0xffffff);
        graphics.drawString(dialogTitle.toString(), 64, 24, 17);
        graphics.drawString(dialogLine1.toString(), 64, 46, 17);
        graphics.drawString(dialogLine2.toString(), 64, 64, 17);
        graphics.drawString(dialogLine3.toString(), 64, 82, 17);
        graphics.setColor(16774657);
        switch (tradeCursor) {
            case 0:
                graphics.drawString(dialogLine1.toString(), 64, 46, 17);
                break;
            case 1:
                graphics.drawString(dialogLine2.toString(), 64, 64, 17);
                break;
            case 2:
                graphics.drawString(dialogLine3.toString(), 64, 82, 17);
                break;
        }
        drawTileArea(graphics, 0, 112, 8, 6);
        drawLeftSoftKey(graphics, "确定", 0);
        drawRightSoftKey(graphics, "离开", 0);
    }

    public void drawMapMode(Graphics graphics) {
        mapView.draw(graphics);
        monsters.drawCells(graphics);
        player.drawHero(graphics);
        // Each line is drawn in blue, then in white one pixel down and right, giving a shadowed
        // label.
        graphics.setColor(255);
        graphics.drawString("地图模式", 64, 2, 17);
        graphics.drawString("按方向键查看", 64, 20, 17);

        graphics.drawString("返回", 102, 115, 20);
        graphics.setColor(16777215);
        graphics.drawString("地图模式", 64 + 1, 2 + 1, 17);
        graphics.drawString("按方向键查看", 64 + 1, 20 + 1, 17);

        graphics.drawString("返回", 102 + 1, 115 + 1, 20);
    }

    /**
     * The hero is drawn before the monster cells here, unlike the other map screens, so monsters
     * overlap the hero.
     */
    public void drawMessage(Graphics graphics) {
        mapView.draw(graphics);
        player.drawHero(graphics);
        monsters.drawCells(graphics);
        drawTileArea(graphics, 0, 32, 8, 5);

        graphics.setColor(0);
        graphics.drawString(topMessage.toString(), 64, 44, 17);
        graphics.drawString(bottomMessage.toString(), 64, 64, 17);
        graphics.drawString("按5键继续", 64, 84, 17);
    }

    /**
     * Takes height before width. Five nested rounded rectangles inset by 0, 1, 2, 4 and 5 pixels
     * build a black, red, orange, yellow and black frame.
     */
    public void drawFramedBox(Graphics graphics, int x, int y, int height, int width) {
        graphics.setColor(0);
        graphics.fillRoundRect(x, y, width, height, 2, 2);

        graphics.setColor(0xFF0000);
        graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);

        graphics.setColor(16747008);
        graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 2, 2);

        graphics.setColor(16774656);
        graphics.fillRoundRect(x + 4, y + 4, width - 8, height - 8, 2, 2);

        graphics.setColor(0);
        graphics.fillRoundRect(x + 5, y + 5, width - 10, height - 10, 2, 2);
    }

    /**
     * Covers cols × rows cells of 16 pixels with interface tile 14, then outlines the whole area
     * in black.
     */
    public void drawTileArea(Graphics graphics, int x, int y, int cols, int rows) {
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                interfaceRenderer.drawTile(graphics, x + (i << 4), y + (j << 4), 0, 14);
            }
        }

        graphics.setColor(0);
        graphics.drawRect(x, y, (cols << 4) - 1, (rows << 4) - 1);
    }

    /**
     * changeState runs first, then the text loads and resets the paging counters that state 5
     * uses.
     */
    public void showStoryText(int startLine) {
        changeState(5);
        currentText = loadStoryText(startLine);
    }

    // 从资源 /t 中读取第 start 段文字及其分行数据
    private String loadStoryText(int start) {
        // Opens a new stream on /t for each call. Layout: byte entry count, short line-pair count,
        // then a 6-byte record per entry (line start, line count, text offset, text length), then
        // 2-byte line pairs, then UTF-8 text. Each skip moves past the entries not wanted.
        String text = null;
        int lineStart = 0;

        lineIndex = 0;
        scrollX = 0;
        scrollStep = 0;
        scrollPos = 0;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/t"));

            int lineTotal = stream.readUnsignedByte();
            int lineEntryTotal = stream.readUnsignedShort();
            // Jumps to this entry's record. For example, entry 2 skips 12 bytes.
            stream.skip(start * 6);
            lineStart = stream.readUnsignedByte();
            lineCount = stream.readByte();
            int textOffset = stream.readUnsignedShort();
            int textLength = stream.readUnsignedShort();

            // Skips the remaining records, then the line pairs before this entry's first line.
            stream.skip((lineTotal - start - 1) * 6);
            lineData = new byte[lineCount * 2];
            stream.skip(lineStart * 2);
            stream.readFully(lineData);
            // Moves past the remaining line pairs so the stream sits at the start of the text
            // data, where textOffset applies.
            stream.skip((lineEntryTotal - lineStart - lineCount) * 2);
            currentText = "";
            stream.skip(textOffset);
            byte[] bytes = new byte[textLength];
            stream.readFully(bytes);
            text = new String(bytes, 0, textLength, "UTF-8");
        } catch (Exception ex) {
        } finally {
            // Any read failure is caught above and returns null, but lineData and lineCount may
            // already be updated.
            ResourceReader.closeQuietly(stream);
        }
        return text;
    }

    /**
     * Writes the marker byte first, then scalar fields, then arrays sized by saveStore.getAddress
     * for each key, and commits with save. loadGame reads the same keys, so adding a field means
     * changing both methods.
     */
    public void saveGame() {
        saveStore.writeByte((byte) 1, 268500992);
        saveStore.writeByte((byte) player.floor, 268500993);
        saveStore.writeByte((byte) player.maxFloor, 268500994);
        saveStore.writeByte((byte) player.facing, 268500995);
        saveStore.writeValue(player.hp, 1073807364, 0);
        saveStore.writeValue(player.blueKeys, 1073807368, 0);
        saveStore.writeValue(player.redKeys, 1073807372, 0);
        saveStore.writeValue(player.gold, 1073807376, 0);
        saveStore.writeValue(player.yellowKeys, 536936468, 0);
        saveStore.writeValue(player.atk, 536936470, 0);
        saveStore.writeValue(player.def, 536936472, 0);
        saveStore.writeValue(player.posX, 536936474, 0);
        saveStore.writeValue(player.posY, 536936476, 0);
        saveStore.writeValue(progress.purchaseCount, 536936478, 0);
        // Volume is saved too, so loading restores the sound setting along with progress.
        saveStore.writeByte((byte) SoundPlayer.volume, 268501024);

        // Each array loop takes its length from the store's entry for the key, not from the array
        // itself.
        int count = saveStore.getAddress(285933601);
        for (int i = 0; i < count; ++i) {
            saveStore.writeValue(TriggerManager.triggerEnabled[i], 285933601, i);
        }
        count = saveStore.getAddress(269418796);
        for (int i = 0; i < count; ++i) {
            saveStore.writeValue(progress.items[i], 269418796, i);
        }
        count = saveStore.getAddress(270074171);
        for (int i = 0; i < count; ++i) {
            saveStore.writeValue(progress.skills[i], 270074171, i);
        }
        count = saveStore.getAddress(269156692);
        for (int i = 0; i < count; ++i) {
            saveStore.writeValue(progress.equipped[i], 269156692, i);
        }
        count = saveStore.getAddress(270074207);
        for (int i = 0; i < count; ++i) {
            saveStore.writeValue(progress.talents[i], 270074207, i);
        }
        count = saveStore.getAddress(273023352);
        for (int i = 0; i < count; ++i) {
            saveStore.writeValue(progress.stepDone[i], 273023352, i);
        }
        count = saveStore.getAddress(375390654);
        for (int i = 0; i < count; ++i) {
            saveStore.writeValue(MapData.flags[i], 375390654, i);
        }
        count = saveStore.getAddress(301008926);
        for (int i = 0; i < count; ++i) {
            saveStore.writeValue(MonsterTable.cellEnabled[i], 301008926, i);
        }
        saveStore.save();
    }

    /**
     * Restores fields from the same keys saveGame writes. It then rebuilds derived state: step
     * effects on the map, the current floor layer, a view centered on the hero, and refreshed
     * stats. It returns true in every case.
     */
    public boolean loadGame() {
        player.floor = saveStore.readByte(268500993);
        player.maxFloor = saveStore.readByte(268500994);
        player.facing = saveStore.readByte(268500995);
        player.hp = saveStore.readValue(1073807364, 0);
        player.blueKeys = saveStore.readValue(1073807368, 0);
        player.redKeys = saveStore.readValue(1073807372, 0);
        player.gold = saveStore.readValue(1073807376, 0);
        player.yellowKeys = saveStore.readValue(536936468, 0);
        player.atk = saveStore.readValue(536936470, 0);
        player.def = saveStore.readValue(536936472, 0);
        player.posX = saveStore.readValue(536936474, 0);
        player.posY = saveStore.readValue(536936476, 0);
        progress.purchaseCount = saveStore.readValue(536936478, 0);
        SoundPlayer.volume = saveStore.readByte(268501024);

        int count = saveStore.getAddress(285933601);
        for (int i = 0; i < count; ++i) {
            TriggerManager.triggerEnabled[i] = (byte) saveStore.readValue(285933601, i);
        }
        count = saveStore.getAddress(269418796);
        for (int i = 0; i < count; ++i) {
            progress.items[i] = (byte) saveStore.readValue(269418796, i);
        }
        count = saveStore.getAddress(270074171);
        for (int i = 0; i < count; ++i) {
            progress.skills[i] = (byte) saveStore.readValue(270074171, i);
        }
        count = saveStore.getAddress(269156692);
        for (int i = 0; i < count; ++i) {
            progress.equipped[i] = (byte) saveStore.readValue(269156692, i);
        }
        count = saveStore.getAddress(270074207);
        for (int i = 0; i < count; ++i) {
            progress.talents[i] = (byte) saveStore.readValue(270074207, i);
        }
        count = saveStore.getAddress(273023352);
        for (int i = 0; i < count; ++i) {
            progress.stepDone[i] = (byte) saveStore.readValue(273023352, i);
        }
        count = saveStore.getAddress(375390654);
        for (int i = 0; i < count; ++i) {
            MapData.flags[i] = (byte) saveStore.readValue(375390654, i);
        }
        count = saveStore.getAddress(301008926);
        for (int i = 0; i < count; ++i) {
            MonsterTable.cellEnabled[i] = (byte) saveStore.readValue(301008926, i);
        }
        // Runs after every array is restored, because the step and map flags it reads come from
        // the loops above.
        progress.applyStepsToMap();
        floors.loadLayer(player.floor);
        // Pixel positions are divided by 16 to get cells; the origin sits 4 cells up and left so
        // the hero is centered.
        mapView.setOrigin((player.posX >> 4) - 4, (player.posY >> 4) - 4);
        mapView.cursorX = player.posX >> 4;
        mapView.cursorY = player.posY >> 4;
        player.refreshStats();
        // Floor 49 needs this extra step after loading so the boss there matches a game that
        // reached it normally.
        if (player.floor == 49) {
            player.strengthenFinalBoss();
        }
        return true;
    }

    /**
     * Clears monsters, map flags, progress and stats for a new game; the save store is not
     * touched.
     */
    public void resetWorld() {
        monsters.enableAllCells();
        floors.clearFlags();
        progress.reset();
        player.resetStats();
    }

    public void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Shows the panel two lines at a time in 32-frame cycles. Frames 0–7 slide in from the left,
     * 8–15 show one line, 16–23 show two, and 24–31 slide out to the right.
     */
    private void drawScrollPanel(Graphics graphics, StringTable panel) {
        fillScreen(graphics, 0);
        int top = 24;

        frame++;

        int shownLines = 0;

        int firstLine = (frame - frame % 32) / 16;
        int offsetX;
        if (frame % 32 < 8) {
            offsetX = (frame % 32 - 8) * 16;
            shownLines = 0;
        } else if (frame % 32 < 24) {
            offsetX = 0;
            if (frame % 32 < 16) {
                shownLines = 1;
            } else {
                shownLines = 2;
            }
        } else {
            offsetX = (frame % 32 - 24) * 16;
            shownLines = 2;
        }

        // Once the last two lines are reached, the panel stops moving and keeps them on screen
        // until the player leaves.
        if (firstLine >= panel.count - 2) {
            offsetX = 0;
            firstLine = panel.count - 2;
            shownLines = 2;
        }

        drawTileArea(graphics, offsetX, top, 8, 5);
        graphics.setColor(0);

        for (int i = 0; i < shownLines; ++i) {
            graphics.drawString(panel.getString(i + firstLine), (128 >> 1) + offsetX, i * 32 + top + 16, 17);
        }

        if (state == 16) {
            drawRightSoftKey(graphics, "开始", 16777215);
        }

        if (state == 17) {
            drawRightSoftKey(graphics, "离开", 16777215);
        }
    }

    /**
     * With wrap, stepping past count - 1 returns to 0; without it, the index stays at count - 1.
     * For example, index 2 of 3 becomes 0 or stays 2.
     */
    public static int nextIndexWrap(int index, int count, boolean wrap) {
        index++;
        if (index >= count) {
            index = (wrap ? 0 : (count - 1));
        }
        return index;
    }

    /**
     * Mirror of nextIndexWrap: stepping below 0 goes to count - 1 when wrapping, otherwise stays
     * at 0.
     */
    public static int prevIndexWrap(int index, int count, boolean wrap) {
        index--;
        if (index < 0) {
            index = (wrap ? (count - 1) : 0);
        }
        return index;
    }

    /**
     * Format: short instruction count, short script count, one short start index per script, then
     * 4 bytes per instruction. A read failure is caught silently and leaves the arrays partly
     * filled.
     */
    public void readScript(DataInputStream stream) {
        try {
            instructionCount = stream.readShort();
            scriptCount = stream.readShort();
            scriptStarts = new short[scriptCount];
            instructions = new byte[4 * instructionCount];
            for (int i = 0; i < scriptCount; ++i) {
                scriptStarts[i] = stream.readShort();
            }
            for (int i = 0; i < instructionCount * 4; ++i) {
                instructions[i] = stream.readByte();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The end is the next script's start, or instructionCount for the last script. The first
     * instruction runs at once, which may itself change state or chain onward.
     */
    public void startScript(int index) {
        scriptRunning = true;
        scriptBase = scriptStarts[index];
        scriptPc = scriptBase;
        if (index == scriptCount - 1) {
            scriptEnd = instructionCount;
        } else {
            scriptEnd = scriptStarts[index + 1];
        }
        executeInstruction(scriptPc);
    }

    /**
     * Without a running script this just returns to play, which lets screens call it
     * unconditionally when dismissed.
     */
    public void advanceScript() {
        if (!scriptRunning) {
            changeState(15);
            return;
        }
        scriptPc++;
        if (scriptPc >= scriptEnd) {
            stopScript();
        } else {
            executeInstruction(scriptPc);
        }
    }

    /**
     * changeState(15) is called before scriptRunning is cleared, so the play screen is restored
     * even when the end of a script is reached.
     */
    public void stopScript() {
        scriptEnd = 0;
        scriptBase = 0;
        scriptPc = 0;
        changeState(15);
        scriptRunning = false;
    }

    /**
     * Some opcodes wait in a state whose timer or key later calls advanceScript, such as 0, 1, 2,
     * 6, 9, 19 and 29. Most others do their work and chain to the next instruction at once.
     */
    public void executeInstruction(int pc) {
        byte opcode = instructions[pc * 4];
        byte arg1 = instructions[pc * 4 + 1];
        byte arg2 = instructions[pc * 4 + 2];
        byte arg3 = instructions[pc * 4 + 3];
        switch (opcode) {
            case 0:
                actionMode = arg1;
                actionKind = arg2;
                // Frames are given in units of 4 plus one; arg3 = 0 still waits a single frame.
                delayFrames = (arg3 * 4) + 1;
                changeState(19);
                break;
            case 1:
                showStoryText(arg1);
                break;
            case 2:
                player.loadMonster(arg1);
                changeState(6);
                break;
            case 3:
                // Uses arg1 with a fixed column 6 and row 11, enters state 20 and continues at
                // once without a transition.
                player.moveTo(arg1, 6, 11);
                changeState(20);
                advanceScript();
                break;
            case 6:
                player.moveTo(arg1, arg2, arg3);
                changeState(11);
                break;
            case 8:
                advanceScript();
                break;
            case 9:
                waitFrames = arg1;
                changeState(21);
                break;
            case 10:
                player.facing = arg1;
                advanceScript();
                break;
            case 12:
                // Replaces the current bounds with those of script arg1; the calling script does
                // not resume afterwards.
                startScript(arg1);
                break;
            case 13:
                // When the test fails, scriptPc is raised once here and again in advanceScript,
                // skipping the next instruction. For example, in [13][A][14][B] a failed test runs
                // 14 and then B. A passing test runs A, and 14 then skips B.
                if (compareCondition(getTalentValue(arg1), arg2, arg3)) {
                    conditionMet = true;
                } else {
                    scriptPc++;
                }
                advanceScript();
                break;
            case 14:
                if (conditionMet) {
                    conditionMet = false;
                    scriptPc++;
                }
                advanceScript();
                break;
            case 15:
                progress.disableTrigger(arg1, arg2, arg3);
                advanceScript();
                break;
            case 17:
                player.arrowVisible = true;
                player.markerCol = arg1;
                player.markerRow = arg2;
                player.markerFrame = 0;
                advanceScript();
                break;
            case 18:
                player.arrowVisible = false;
                advanceScript();
                break;
            case 19:
                String text = loadStoryText(arg1);
                showDialog(text);
                break;
            case 20:
                progress.enableTrigger(arg1, arg2, arg3);
                advanceScript();
                break;
            case 22:
                advanceScript();
                // advanceScript runs first, so the ending screen replaces whatever state the rest
                // of the script reached.
                changeState(17);
                break;
            case 24:
                progress.talents[arg1] += arg2;
                // Stats are refreshed after raising a talent, so a derived value takes effect at
                // once; lowering a talent with opcode 25 does not refresh.
                player.refreshStats();
                advanceScript();
                break;
            case 25:
                progress.talents[arg1] -= arg2;
                advanceScript();
                break;
            case 26:
                player.clearTile(arg1, arg2, arg3);
                advanceScript();
                break;
            case 27:
                progress.items[arg1] = 1;
                advanceScript();
                break;
            case 28:
                advanceScript();
                break;
            case 29:
                // Shop slots start at text entry 25, so arg1 = 30 opens slot 5. The shop opens
                // only while the slot's equipped flag is 1; otherwise the script ends with a
                // message.
                selectedSlot = arg1 - 25;
                if (progress.equipped[selectedSlot] == 1) {
                    dialogText = loadStoryText(arg1);
                    changeState(25);
                } else {
                    stopScript();
                    setSubMessage("已经说完了");
                    setMessage("我的话");
                    changeState(8);
                }
                break;
            case 30:
                progress.skills[arg1] = 1;
                advanceScript();
                break;
            case 31:
                progress.fireStep(arg1);
                advanceScript();
                break;
            case 32:
                player.applyEventResult(arg1);
                advanceScript();
                break;
            default:
                return;
        }
    }

    /**
     * Script conditions read the talents array, so index must lie within progress.talents.
     */
    private int getTalentValue(int index) {
        return progress.talents[index];
    }

    /**
     * op 0 tests greater than, 1 equal, 2 less than; any other op is treated as true.
     */
    private boolean compareCondition(int value, int op, int target) {
        switch (op) {
            case 0:
                if (value > target) {
                    return true;
                }
                return false;
            case 1:
                if (value == target) {
                    return true;
                }
                return false;
            case 2:
                if (value < target) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    // 商人对话画面
    public void drawPopup(Graphics graphics) {
        // Reuses the dialog box for the text opcode 29 loaded and adds a one-row strip for the
        // softkey labels.
        drawDialogBox(graphics);
        drawTileArea(graphics, 0, 112, 8, 1);
        drawLeftSoftKey(graphics, "确定", 0);
        drawRightSoftKey(graphics, "取消", 0);
    }

    /**
     * Changing to state 22 leaves the script paused until the dialog key handler resumes it.
     */
    public void showDialog(String text) {
        dialogText = null;
        dialogText = text;
        changeState(22);
    }

    // 按每行 7 个字绘制居中的对话框
    public void drawDialogBox(Graphics graphics) {
        // Fits the text into lines of 7 characters and centers the box on screen.
        int boxWidth = 0;
        int boxHeight = 0;

        int length = dialogText.length();
        int remainder = length % 7;
        int fullLines = (length - remainder) / 7;

        if (fullLines == 0) {
            // Short text sets the width from the character count. For example, 5 characters give
            // width 85 and height 39.
            boxWidth = remainder * 17;
            boxHeight = 39;
        } else {
            boxWidth = 91;
            // For example, 16 characters give 2 full lines and a remainder of 2: width 91, height
            // (2 + 3) * 13 = 65, top y = (128 - 65) >> 1 = 31, with rows at y 44, 57 and 70.
            boxHeight = (fullLines + 3) * 13;
        }

        drawFramedBox(graphics, 128 - boxWidth >> 1, 128 - boxHeight >> 1, boxHeight, boxWidth);
        graphics.setColor(0xffffff);
        for (int i = 0; i < fullLines; ++i) {
            graphics.drawSubstring(dialogText, i * 7, 7, 64, (128 - boxHeight >> 1) + ((i + 1) * 13), 17);
        }

        // The leftover characters go on one more row below the full ones.
        if (remainder != 0) {
            graphics.drawSubstring(dialogText, fullLines * 7, remainder, 64, (128 - boxHeight >> 1) + ((fullLines + 1) * 13), 17);
        }
    }

}
