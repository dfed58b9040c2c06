/*
 * Drives the game as one MIDP canvas: the constructor loads all start-up data and starts a thread
 * that repaints at most once per frameDelay milliseconds. Each paint shows the pause screen, shows
 * a blocking message box, or runs one update-then-draw step of gameState. After construction
 * gameState is changed only through changeState, which runs the old state's leave hook and then
 * the new state's enter hook; moving to or from state 15 skips several of these hooks. Levels load
 * on a second thread that steps loadProgress from 0 to 100 while state 2 polls it, and
 * finishLoading then enters play state 3. All state is static and shared by the paint path, the
 * key callbacks and the loader thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Splash images for state 0. updateLogoSplash shows each one for up to 30 frames and skips any
     * that is null.
     */
    public static Image logoImage1;
    public static Image logoImage2;
    public static Image logoImage3;
    // 正在播放的logo
    public static Image currentImage;
    /**
     * Set by the constructor; destroyApp uses it to end the application.
     */
    public static MIDlet midlet;

    /**
     * The main loop runs while this is true. Setting it false from any state makes run release
     * every resource and destroy the app after the current frame.
     */
    public static boolean running;

    /* 进入当前状态后经过的帧数 */
    public static int stateTimer;

    /**
     * prevGameState holds the state left by the latest changeState, and the ending screen and the
     * run menu return to it. gameState starts at -1.
     */
    public static byte prevGameState;
    public static byte gameState;

    /**
     * Level whose assets, story and scene are loaded in state 2. enterMainMenu sets it to -1.
     */
    public static byte levelIndex;

    /**
     * The current level's scene. It is built at load step 96 and released by unloadScene.
     */
    public static Scene scene = null;

    /**
     * characterIndex picks the player's section from playerSections and sets its sound index, so
     * it must stay below 3. followerIndex is passed to the follower's setSequence.
     */
    public static byte characterIndex;
    public static byte followerIndex;

    public static Menu menu = null;

    /**
     * Spawn point stored by startAction. finishLoading applies it when performAction is 2.
     */
    private static int performTargetX;
    private static int performTargetY;

    /* 对话表情图标的动画帧 */
    public static byte[][] iconCursors;

    /*  每帧所需时间 */
    public static byte frameDelay = 40;

    // 主循环 - 暂停
    public static boolean paused = false;

    /**
     * Loads configuration, resources, story, stage data and saves before entering any state, so
     * every later state can rely on them. changeState(0) loads the logo images. The later
     * changeState(20) leaves state 0, which clears those images again, so the first frame runs the
     * start menu of state 20.
     */
    public GameCanvas(MIDlet midlet) {
        // -1 makes the first changeState run no leave hook.
        gameState = -1;
        prevGameState = -1;

        /* 资源配置 */
        ResourceLoader.loadConfig();
        /* 主要游戏内容加载 */
        ResourceLoader.loadAll();
        Story.init();
        Story.reset();
        Stages.init();
        initTexts();
        /* 保存系统加载 */
        Settings.load();
        SaveManager.loadProgress();

        changeState((byte) 0);
        /* 设置FullScreen模式  */
        setFullScreenMode(true);
        GameCanvas.midlet = midlet;
        /* 预加载常用资源 */
        preloadSprites();
        /* 开启多线程 */
        new Thread(this).start();
        /* 开始游戏菜单，新建，继续之类的 */
        menu = new Menu(240, 320);
        Menu.setKeys(1, 2, 6, 7);
        menu.init(true, false, true, midlet);
        Menu.reset();
        Menu.setItems(mainMenuItems, 2);

        /* 最后进入菜单状态 */
        changeState((byte) 20);
    }

    /* 进入游戏主要的函数*/
    public final void run() {
        // Fixed-step loop. Each pass polls keys, repaints and waits for that paint to finish, then
        // spins until frameDelay ms have passed since the pass started. With frameDelay 40 a frame
        // lasts at least 40 ms, so there are at most 25 frames a second; a slower paint just makes
        // that frame longer.
        running = true;
        while (running) {
            long startTime = System.currentTimeMillis();
            KeyState.update();

            repaint();
            // serviceRepaints blocks until the queued paint has returned, so any state change made
            // in paint is complete before the next KeyState.update.
            serviceRepaints();

            /* 等待本帧时间用完 */
            while (startTime + frameDelay > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // Reached only after running turns false. unloadScene(true) releases every section and
        // mesh, and then the midlet is destroyed.
        if (!running) {
            unloadScene(true);
            destroyApp();
        }
    }

    /**
     * Runs MathUtil.init during construction, after the stage data and before settings are loaded.
     */
    private static void initTexts() {
        MathUtil.init();
    }

    /**
     * Each frame does one thing. While paused, only the pause screen is drawn and only the resume
     * key is checked. While a message of type 1 or 2 is open, only the box is drawn and the game
     * state is frozen. Otherwise stateTimer advances and the state runs; it is incremented first,
     * so the first frame after changeState sees 1.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(Text.font);
        if (paused) {
            drawPauseScreen(graphics);
            handlePauseInput();
            return;
        }

        // Type 0 messages do not block: state 3 draws them over the game and play continues.
        if (messageType > 0) {
            drawMessage(graphics);
            return;
        }
        stateTimer++;
        drawState(graphics);
    }

    /**
     * 更新并绘制不同游戏状态
     *
     * @param graphics
     */
    private void drawState(Graphics graphics) {
        // Each case updates first and draws only if the update left gameState unchanged. An update
        // that switches state has already run the old state's leave hook, which may have released
        // what the old draw needs. State 12 has no update step, because drawIntroCard itself
        // starts the loading. Any exception is printed and the rest of that frame is skipped, so
        // the loop keeps running.
        try {
            switch (gameState) {
                case 0:
                    updateLogoSplash();
                    if (0 == gameState) {
                        drawLogoSplash(graphics);
                    }
                    break;
                case 1:
                    updateMainMenu();
                    if (1 == gameState) {
                        drawMainMenu(graphics);
                    }
                    break;
                case 2:
                    checkLoadDone();
                    if (2 == gameState) {
                        drawLoadingScreen(graphics);
                    }
                    break;
                case 3:
                    runStageLogic();
                    if (3 == gameState) {
                        drawGame(graphics);
                        // Type 0 messages are drawn here over the play field while the game keeps
                        // running. paint handles types 1 and 2 before any state runs.
                        if (messageType == 0) {
                            drawMessage(graphics);
                        }
                    }
                    break;
                case 4:
                    updateEnding();
                    if (4 == gameState) {
                        drawEnding(graphics);
                    }
                    break;
                case 6:
                    updateCompleteCheck();
                    if (6 == gameState) {
                        drawWinScreen(graphics);
                    }
                    break;
                case 8:
                    Story.update();
                    if (8 == gameState) {
                        Story.draw(graphics);
                    }
                    break;
                case 9:
                    updateDialog();
                    if (9 == gameState) {
                        drawDialog(graphics);
                    }
                    break;
                case 11:
                    Stages.update();
                    if (11 == gameState) {
                        Stages.drawPhase(graphics);
                    }
                    break;
                case 12:
                    if (12 == gameState) {
                        drawIntroCard(graphics);
                    }
                    break;
                case 13:
                    updateChoice();
                    if (13 == gameState) {
                        drawChoice(graphics);
                    }
                    break;
                case 14:
                    updateMusicChoice();
                    if (14 == gameState) {
                        drawMusicChoice(graphics);
                    }
                    break;
                case 16:
                    updateSkipIntro();
                    if (gameState == 16) {
                        drawIntro(graphics);
                    }
                    break;
                case 20:
                    updateFirstScreen();
                    if (gameState == 20) {
                        Menu.draw(graphics);
                    }
                    break;
                case 21:
                    updateRunScreen();
                    if (21 == gameState) {
                        Menu.drawRun(graphics);
                    }
                    break;
                case 22:
                    updateExitScreen();
                    if (gameState == 22) {
                        Menu.drawResult(graphics);
                    }
                    break;
                default:
                    // States without a case, such as -1 set while quitting, reach this branch and
                    // only log.
                    Logger.error("undefined game state: gameState=" + gameState);
                    break;
            }
        } catch (Exception ex) {
            graphics.setColor(0xffff00);
            ex.printStackTrace();
        }
    }

    /*  绘制暂停框 主要是操作提示
     * @param graphics */
    public static final void drawPauseScreen(Graphics graphics) {
        // paint draws this every paused frame in place of the current state, which is not updated
        // while paused.
        fillScreen(graphics, 0x000000);
        Text.drawText(graphics, "游戏暂停中..", 120, 160, Graphics.HCENTER | Graphics.TOP, 0xffffff);

        Text.drawText(graphics, "返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }

    /**
     * 处理暂停
     */
    public final void handlePauseInput() {
        // Only key mask 8192 ends the pause. The KeyState.reset after it clears the bits, so that
        // press does not also act in the resumed state.
        if (KeyState.isPressed(8192)) {
            resumeAudio();
            paused = false;
            KeyState.reset();
        }
    }

    /**
     * 画面被隐藏时暂停游戏和音乐
     */
    public final void hideNotify() {
        // The game is not paused when the canvas is hidden in states 15 or 21. KeyState.reset runs
        // in every case, so no key bit stays set when the canvas returns.
        if (running && gameState != 15 && gameState != 21) {
            paused = true;
            pauseAudio();
        }
        KeyState.reset();
    }

    /**
     *  按键事件
     * @param keyCode 按键代码
     */
    public final void keyPressed(int keyCode) {
        /* 暂停的时候不得执行其它按键操作 */
        if (!paused) {
            /* 菜单相关状态下先要执行菜单的按键操作 */
            if ((22 == gameState) || (20 == gameState) || (gameState == 21)) {
                // Menu states 20 to 22 also get the raw key code before it is folded into the
                // bitmask, but not while paused.
                Menu.handleKey(keyCode);
            }
        }
        // Negative and positive codes of the same size map to the same mask.
        keyCode = Math.abs(keyCode);
        // KeyState.idleKey is a bitmask: a press sets the mapped bit and a release clears it. Bits are
        // recorded even while paused, so handlePauseInput can see the resume key.
        KeyState.idleKey |= KeyState.keyToMask(keyCode);
        // The whole mask after the press is queued, not just the new bit.
        KeyState.enqueue(KeyState.idleKey);
    }

    /** 按键释放 */
    public final void keyReleased(int keyCode) {
        keyCode = Math.abs(keyCode);
        // Clears only the released key's bit, so other held keys stay set. The new mask is queued
        // the same way as a press.
        KeyState.idleKey &= ~KeyState.keyToMask(keyCode);
        KeyState.enqueue(KeyState.idleKey);
    }

    /**
     * 进入游戏
     *
     * @param level 要加载的关卡
     */
    public static final void enterStage(byte level) {
        // performAction 0 makes finishLoading reset the story counters once loading ends.
        player = createPlayer();
        performAction = 0;

        // loadLevel switches to state 2. The player built above lets load step 91 load its
        // sections and lets finishLoading set it up.
        loadLevel(level);
    }

    /**
     * 创建玩家角色
     */
    public static final Player createPlayer() {

        // Builds a new player: setup gets a new 15-entry short array, and a follower is bound to
        // the player.
        Player player = new Player();
        // GameCanvas.characterIndex must be 0 to 2, since it also indexes playerSections.
        player.soundIndex = GameCanvas.characterIndex;
        player.setup(new short[15]);

        // The follower is created after setup and given followerIndex as its sequence.
        player.follower = new Follower(player);
        player.follower.setSequence(followerIndex);

        player.sectionIndex = playerSections[GameCanvas.characterIndex];

        return player;
    }

    /**
     * 游戏进行 - 循环
     */
    private static void runStageLogic() {
        // updateAll runs first and rebuilds the update and draw lists, so the steps below use this
        // frame's actors. In battle mode only the player steps, and actors, effects and the camera
        // stay still.
        updateAll();
        // 战斗
        if (battleMode) {
            player.step();
            player.updateSpecial();
        } // 行走
        else {
            updateActors();
            updateEffects();
            advanceCamera();
            // 等待
            if (player.phase == 1) {
                // While player.phase is 1, the key that opens Stages screen 0 is ignored.
                return;
            }
            if (KeyState.isPressed(8192)) {
                Stages.open((byte) 0);
            }
        }
    }

    /**
     * 游戏进行画面绘制
     *
     * @param graphics
     */
    private static void drawGame(Graphics graphics) {
        // The world is drawn first, then the stage backdrop and the HUD on top of it.
        drawWorld(graphics);
        Stages.drawBackdrop(graphics);
        Stages.drawHud(graphics);
    }

    /**
     * 游戏完成检测
     */
    private static void updateCompleteCheck() {
        // Any held key leaves the win screen for menu state 1.
        if (KeyState.anyHeld()) {
            changeState((byte) 1);
        }
    }

    /**
     * 游戏通关画面
     *
     * @param graphics
     */
    private static void drawWinScreen(Graphics graphics) {
        fillScreen(graphics, 0x000000);
        Text.drawText(graphics, "游戏通关!", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
        // 返回
        Text.drawText(graphics, "返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }

    /**
     * Overlay animation player shared by every state that draws the world. It is cleared when a
     * scene is unloaded and when loading finishes.
     */
    public static AnimationPlayer overlay = AnimationPlayer.create((byte) 50);
    /**
     * dialogMode 0 and 1 run the typed-out text box; other values leave the dialog idle.
     * dialogIndex is an actor slot that startDialog checks. dialogSignSet is the value passed to
     * Stages.openDialogBox and Stages.drawDialogBox.
     */
    public static short dialogMode;
    public static short dialogIndex;
    public static short dialogSignSet;
    public static short dialogFlag;
    // 文字
    public static short dialogTextIndex;
    /**
     * The current dialog text. dialogStart and dialogEnd mark the page of it being shown.
     */
    private static String dialogText;
    private static int dialogSignCount;
    /**
     * Markup for dialogText in groups of three shorts: character index, kind (0 line break, 1
     * icon, 2 colour, 3 default colour) and an argument.
     */
    private static short[] dialogSigns;

    // 颜色
    private static int dialogColor;
    /**
     * Colour in use at the end of the last drawn page, so the next page starts in it.
     */
    private static int lastColor;
    private static int dialogStart;
    private static int dialogEnd;
    /**
     * Dialog or choice box as {x, y, width, height}.
     */
    public static short[] dialogBox;
    /**
     * The subtraction binds before the shift, so a Text.lineHeight of 12 gives (18 - 12) >> 1 = 3,
     * which centres a text line in an 18-pixel row.
     */
    public static final byte dialogOffset = (byte) (18 - Text.lineHeight >> 1);

    /**
     * 开始对话
     */
    private static void startDialog() {
        // getActor is called only for its error log when dialogIndex names no actor; its result is
        // not kept. Each page starts as all of the remaining text: dialogEnd is the text length
        // until drawDialogText finds that the text overflows the box and cuts it.
        getActor(dialogIndex);
        dialogText = Story.texts[dialogTextIndex];
        dialogSigns = Story.signs[dialogTextIndex];
        // Three shorts per sign, so a sign array of length 9 holds 3 signs.
        dialogSignCount = dialogSigns.length / 3;
        dialogStart = 0;
        dialogEnd = dialogText.length();
        dialogColor = 0x3a3254;
        charWait = 0;
        // Modes 0 and 1 start typing again from nothing, and mode 1 also forces sign set 2. Other
        // modes keep the current box and visible count.
        switch (dialogMode) {
            case 0:
                charVisible = 0;
                dialogBox = null;
                break;
            case 1:
                dialogSignSet = 2;
                dialogBox = null;
                charVisible = 0;
                break;
            default:
                break;
        }
        Stages.openDialogBox(dialogSignSet);
    }

    /**
     * 结束对话
     */
    private static void endDialog() {
        // Runs on leaving state 9. MathUtil.openStep is set to 1 here, while endChoice sets it to
        // 0.
        dialogText = null;
        dialogSignCount = 0;
        dialogSigns = null;
        MathUtil.openStep = 1;
        dialogReady = false;
    }

    /**
     * drawDialogText stops checking signs for a character once iconCount has gone past this value.
     * It is separate from Text.lineHeight.
     */
    public static byte lineHeight = 18;
    /**
     * charWait counts frames after a page is fully shown, and charVisible counts characters shown
     * from dialogStart. Neither advances until dialogReady is true.
     */
    public static short charWait = 0;
    public static short charVisible = 0;
    public static boolean dialogReady = false;

    /**
     * 更新对话
     */
    private static void updateDialog() {
        // The world keeps running under the dialog; only the text waits for dialogReady. On each
        // page, one more character appears every second frame (even stateTimer), then there is a
        // 20-frame wait, then either the next page starts or, when dialogEnd has reached the end
        // of the text, the game returns to story state 8. For example, a 10-character page takes
        // about 20 frames to appear and 20 more before it turns.
        updateAll();
        updateActors();
        updateEffects();
        advanceCamera();
        if (!dialogReady) {
            return;
        }
        switch (dialogMode) {
            case 0:
            case 1:
                // 等待点击跳过
                if (charWait >= 20) {
                    charWait = 0;
                    charVisible = 0;
                    // 结束对话部分
                    if (dialogEnd == dialogText.length()) {
                        changeState((byte) 8);
                        return;
                    }
                    // 获取下一部分文字
                    dialogStart = dialogEnd;
                    dialogEnd = dialogText.length();
                    dialogColor = lastColor;
                }
                // 逐字显示
                else if (charVisible < dialogEnd) {
                    if ((stateTimer & 1) == 0) {
                        charVisible++;
                    }
                }
                // 等待时间
                else {
                    charWait++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘图更新
     */
    private static void drawDialog(Graphics graphics) {
        drawWorld(graphics);
        Stages.drawHud(graphics);
        switch (dialogMode) {
            case 0:
                // The box is fetched every frame. Text is drawn only once Stages returns a box and
                // dialogReady is true.
                dialogBox = Stages.drawDialogBox(graphics, dialogSignSet);
                if (dialogReady == false || dialogBox == null) {
                    return;
                }
                drawDialogText(graphics, 1, dialogBox);
                break;
            case 1:
                dialogBox = Stages.drawDialogBox(graphics, dialogSignSet);
                if (dialogReady == false || dialogBox == null) {
                    return;
                }
                drawDialogText(graphics, 1, dialogBox);
                return;
            default:
                break;
        }
    }

    /**
     * 逐字绘制对话文字，处理文字中的换行、表情和颜色标记
     */
    private static void drawDialogText(Graphics g, int lineCount, short[] dialogBox) {
        // Redraws the page from dialogStart to dialogStart + charVisible every frame. For each
        // index it first applies every sign at that index, then draws the character. The first
        // wrap that would start line number lineCount cuts the page by setting dialogEnd to that
        // index, and no later index is drawn. Callers pass lineCount 1, so a page is one line.
        // Example: with box x 10 and width 100, a 12-pixel character at x 100 overflows (112 >
        // 110) and the page ends before it.
        int x = dialogBox[0];
        int y = dialogBox[1] + dialogOffset;
        int line = 0;
        byte iconCount = 0;
        g.setColor(dialogColor);
        // The bound is inclusive, so a charVisible of 0 already covers the first character.
        for (int index = dialogStart; index <= dialogStart + charVisible; index++) {
            boolean newLine = false;
            int signOffset = 0;
            // All signs are scanned for every index, and signOffset moves three shorts per sign.
            // The scan stops once iconCount has gone past the lineHeight field.
            for (int signIndex = 0; signIndex < dialogSignCount && iconCount <= lineHeight; signIndex++) {
                if (index == dialogSigns[signOffset + 0]) {
                    switch (dialogSigns[signOffset + 1]) {
                        case 0:
                            // 换行
                            newLine = true;
                            break;
                        case 1: {
                            // 表情图标
                            byte iconId = (byte) (dialogSigns[signOffset + 2] - 1);
                            // An icon is 16 pixels wide and wraps if it would come within 2 pixels
                            // of the right edge. If that wrap passes lineCount, the page is cut
                            // here, and the break leaves the switch without drawing the icon.
                            if (x + 16 > dialogBox[0] + dialogBox[2] - 2) {
                                line++;
                                x = dialogBox[0] + 2;
                                y += Text.lineHeight + 4;
                                if (line >= lineCount) {
                                    dialogEnd = index;
                                    break;
                                }
                            }
                            // Icons on a page take animation slots in order: the first icon uses
                            // slot 0, the second slot 1, and so on.
                            byte slot = iconCount;
                            iconCount++;
                            drawDialogIcon(g, (short) iconId, (short) x, (short) y, slot);
                            x += 16;
                            break;
                        }
                        case 2: {
                            // 指定色彩
                            short colorId = dialogSigns[signOffset + 2];
                            // The sign argument indexes MathUtil.colors.
                            g.setColor(MathUtil.colors[colorId]);
                            break;
                        }
                        case 3:
                            // 恢复色彩
                            g.setColor(0x3a3254);
                            break;
                        default:
                            System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[signOffset + 1]);
                            break;
                    }
                }
                signOffset += 3;
            }
            // Indices at or past dialogEnd only have their signs applied; no character is drawn.
            if (index < dialogEnd) {
                char showChar = dialogText.charAt(index);
                // A new line comes from a line-break sign or from the next character not fitting
                // the box width.
                if (newLine || x + Text.measureChar(showChar) > dialogBox[0] + dialogBox[2]) {
                    line++;
                    x = dialogBox[0];
                    y += 18;
                    if (line >= lineCount) {
                        dialogEnd = index;
                        // continue skips drawing this character, and dialogEnd stays on it so that
                        // updateDialog starts the next page here.
                        continue;
                    }
                }
                int color = g.getColor();
                Text.drawText(g, String.valueOf(showChar), x, y, Graphics.LEFT | Graphics.TOP, color);
                // x moves by fixed widths, not by the measured width: code points below 127 take
                // halfCjkWidth and all others take cjkWidth.
                x += (showChar < 127) ? Text.halfCjkWidth : Text.cjkWidth;
                // Reaching the last character sets dialogEnd to the text length, so updateDialog
                // ends the dialog after this page.
                if (index == (dialogText.length() - 1)) {
                    dialogEnd = dialogText.length();
                }
            }
        }
        // Saved for the next page, so a colour sign still in effect at the cut carries over.
        lastColor = g.getColor();
    }

    /**
     * 按编号取得角色
     *
     * @param id
     * @return
     */
    public static final Entity getActor(int id) {
        // A negative id returns null without logging. An id past the array, or an empty slot, also
        // returns null but logs an error.
        if (id < 0) {
            return null;
        }
        Entity entity = null;
        if (id < actors.length) {
            entity = actors[id];
        }
        if (entity == null) {
            Logger.error("runScript()->getObject(): 角色没有创建,请检测是否为全局激活！actorID=" + id);
        }
        return entity;
    }

    /**
     * Load step counter from 0 to 100. The loader thread writes it, and paint reads it for the
     * loading screen and checkLoadDone.
     */
    private static short loadProgress;

    public static final short getLoadProgress() {
        return loadProgress;
    }

    /**
     * Entry point the loader thread uses to run one step. It returns the value before the step's
     * increment.
     */
    public static final int runLoadStepStatic() throws Exception {
        return runLoadStep();
    }

    /**
     * Stores the level and enters state 2, whose enter hook starts the loader thread.
     */
    private static void loadLevel(byte level) {
        levelIndex = level;
        changeState((byte) 2);
    }

    /**
     * Sections of the three playable characters, indexed by characterIndex. preloadSprites loads
     * them, and loadLevelAssets and a partial unloadScene always keep them.
     */
    public static final byte[] playerSections = {9, 10, 11};

    /**
     * 分步加载
     *
     * @throws Exception
     */
    private static int runLoadStep() throws Exception {
        // Each call runs one step and then increments loadProgress. Step 0 frees everything the
        // level does not list, and steps 1 to 4 only collect garbage. Steps 5 to 90 load one entry
        // of the level's group table per call, 91 loads the player's sections, 95 the story, 96
        // builds the scene and 99 initialises it. Other steps only run gc, and the loop stops when
        // the increment reaches 100.
        if (loadProgress == 0) {
            // 释放不需要的资源
            loadLevelAssets(levelIndex);
            System.gc();
        } else if (loadProgress >= 5 && loadProgress <= 90) {
            // subIndex starts at -1 from startLoadThread, so step 5 reads entry 0.
            subIndex++;

            if (subIndex < ResourceLoader.groupTable[levelIndex].length) {
                // 跳过已常驻的资源
                short sectionIndex = ResourceLoader.groupTable[levelIndex][subIndex];
                // The player sections are loaded at start-up by preloadSprites and kept by
                // loadLevelAssets, so they are skipped here. Progress still advances on a skipped
                // entry.
                if (sectionIndex != playerSections[0] && sectionIndex != playerSections[1] && sectionIndex != playerSections[2]) {
                    ResourceLoader.loadSection(sectionIndex);
                    // A load made at step 90 puts progress back to 89, so the increment returns to
                    // 90 and the walk continues. Without this, entries after the 86th would never
                    // be loaded.
                    loadProgress = (loadProgress == 90) ? (short) 89 : loadProgress;
                }
            } else {
                // Once the table is used up, the step jumps to 90 so the increment moves on to 91.
                // For example, a group of 3 entries loads at steps 5, 6 and 7, and step 8 jumps
                // ahead to 91.
                loadProgress = 90;
            }
        } else if (loadProgress == 91) {
            // Skipped when no player has been built by enterStage.
            if (player != null) {
                ResourceLoader.loadSection(player.sectionIndex);
                ResourceLoader.loadSection(player.motion.sheet);
            }
        } else if (loadProgress == 95) {
            // 加载故事内容资源
            Story.load(levelIndex);
        } else if (loadProgress == 96) {
            // 当前关卡的场景
            scene = Scene.loadScene(levelIndex);
        } else if (loadProgress == 99) {
            // scene was set at step 96; steps 97 and 98 only collect garbage.
            scene.initialize();
        }
        System.gc();
        // Post-increment: the caller gets the step that just ran, and the loop sees the new value.
        return loadProgress++;
    }

    /**
     * used is a bitset over section indices: bit i % 64 of word i / 64, so section 70 is bit 6 of
     * word 1. Loaded sections that are kept mark the meshes they need in keptSet, and other loaded
     * sections are cleared and dropped. The second pass releases every loaded mesh that no kept
     * section marked, so a mesh shared by a kept section and a dropped one survives.
     */
    private static final void releaseUnused(long[] used) {
        long[] keptSet = new long[(ResourceLoader.meshCount / 64) + 1];
        for (int i = 0; i < ResourceLoader.sectionCount; i++) {
            if ((used[i / 64] & (1L << (i % 64))) != 0L) {
                if (ResourceLoader.sections[i] != null) {
                    ResourceLoader.sections[i].markUsed(keptSet);
                }
            } else if (ResourceLoader.sections[i] != null) {
                //画面资源释放
                ResourceLoader.sections[i].clearData();
                ResourceLoader.sections[i] = null;
            }
        }
        for (int i = 0; i < ResourceLoader.meshCount; i++) {
            if (ResourceLoader.meshes[i] != null && (keptSet[i / 64] & (1L << (i % 64))) == 0L) {
                ResourceLoader.meshes[i].release();
                ResourceLoader.meshes[i] = null;
            }
        }
    }

    /**
     * Builds the used set from the level's group table plus section 1 (bit 1 of word 0), the four
     * resident sections and the player sections, then releases everything else. It then drops the
     * story scripts and text, so Story.load at step 95 starts from nothing. scanIndex is reset so
     * updateActors starts at the first actor.
     */
    private static void loadLevelAssets(int index) {
        long[] used = new long[(ResourceLoader.sectionCount / 64) + 1];
        int i = ResourceLoader.groupTable[index].length - 1;
        while (i >= 0) {
            short id = ResourceLoader.groupTable[index][i];
            used[id / 64] |= 1L << (id % 64);
            i--;
        }
        used[0] |= 2L;
        used[ResourceLoader.firstIndex / 64] |= 1L << (ResourceLoader.firstIndex % 64);
        used[ResourceLoader.secondIndex / 64] |= 1L << (ResourceLoader.secondIndex % 64);
        used[ResourceLoader.thirdIndex / 64] |= 1L << (ResourceLoader.thirdIndex % 64);
        used[ResourceLoader.fourthIndex / 64] |= 1L << (ResourceLoader.fourthIndex % 64);
        for (byte j = 0; j < playerSections.length; j++) {
            used[playerSections[j] / 64] |= 1L << (playerSections[j] % 64);
        }
        releaseUnused(used);

        Story.scripts = null;
        Story.script = null;
        Story.texts = null;
        if (Story.cache != null) {
            Story.cache.release(2048);
            Story.cache = null;
        }
        Story.commandIndex = 0;
        Story.scriptIndex = 0;
        Story.waitFrames = 0;
        Story.pending = null;
        scanIndex = -1;
    }

    /**
     * 清除废弃的资源
     *
     * @param fullPurge
     */
    public static final void unloadScene(boolean fullPurge) {
        // With fullPurge true the used set stays empty, so every section and mesh is released.
        // With false, it keeps the same resident set as loadLevelAssets but no level sections. In
        // both cases actors, story text, effects and the overlay are then cleared.
        focusActor = null;

        if (scene != null) {
            scene.release();
            scene = null;
        }

        long[] used = new long[ResourceLoader.sectionCount / 64 + 1];

        if (fullPurge == false) {
            used[0] |= 2L;
            used[ResourceLoader.firstIndex / 64] |= 1L << (ResourceLoader.firstIndex % 64);
            used[ResourceLoader.secondIndex / 64] |= 1L << (ResourceLoader.secondIndex % 64);
            used[ResourceLoader.thirdIndex / 64] |= 1L << (ResourceLoader.thirdIndex % 64);
            used[ResourceLoader.fourthIndex / 64] |= 1L << (ResourceLoader.fourthIndex % 64);
            for (byte j = 0; j < playerSections.length; ++j) {
                used[playerSections[j] / 64] |= 1L << (playerSections[j] % 64);
            }
        }

        releaseUnused(used);

        if (actors != null) {
            for (int i = actors.length - 1; i >= 0; i--) {
                actors[i] = null;
            }

            actors = null;
        }

        Story.scripts = null;
        Story.script = null;
        Story.texts = null;

        clearEffects();
        overlay.clearAll();
    }

    /**
     * Called from run after the loop ends.
     */
    public static final void destroyApp() {
        midlet.notifyDestroyed();
    }

    /**
     * Leave hooks run first, then enter hooks, and only then is gameState updated, so both hooks
     * still see the old state in gameState. Moving to or from state 15 skips the hooks that unload
     * or reload the main menu, play, story and stage screens, so those states resume as they were.
     * stateTimer is reset on every change, even a change to the same state.
     */
    public static final void changeState(byte stateId) {
        stateTimer = 0;
        // 离开旧状态
        switch (gameState) {
            case 0:
                unloadLogoImages();
                break;
            case 1:
                if (stateId != 15) {
                    exitMainMenu();
                }
                break;
            case 3:
                if (stateId != 15) {
                    leavePlay();
                }
                break;
            case 4:
                resetPhase();
                break;
            case 8:
                if (stateId != 15) {
                    Story.exit();
                }
                break;
            case 9:
                endDialog();
                break;
            case 11:
                if (stateId != 15) {
                    Stages.resume();
                }
                break;
            case 13:
                endChoice();
                break;
            case 14:
                clearMusicImage();
                break;
            case 16:
                clearStoryImage();
                break;
            default:
                break;
        }

        // 进入新状态
        switch (stateId) {
            case 0:
                loadLogoImages();
                break;
            case 1:
                if (gameState != 15) {
                    enterMainMenu();
                }
                break;
            case 2:
                startLoading();
                break;
            case 3:
                if (gameState != 15) {
                    enterPlay();
                }
                break;
            case 4:
                computeStats();
                break;
            case 8:
                if (gameState != 15) {
                    Story.enter();
                }
                break;
            case 9:
                startDialog();
                break;
            case 11:
                if (gameState != 15) {
                    KeyState.reset();
                    Stages.pause();
                }
                break;
            case 12:
                resetTimer();
                break;
            case 13:
                startChoice();
                break;
            case 14:
                loadMusicImage();
                break;
            case 16:
                loadStoryImage();
                break;
            default:
                break;
        }

        // Set last, so the leave hooks above still saw the old state.
        prevGameState = gameState;
        gameState = stateId;
    }

    private static void loadLogoImages() {
        logoImage1 = MathUtil.loadImage("logo_1");
        logoImage2 = MathUtil.loadImage("logo_2");
        logoImage3 = MathUtil.loadImage("logo_3");
    }

    private static void unloadLogoImages() {
        logoImage1 = null;
        logoImage2 = null;
        logoImage3 = null;
        currentImage = null;
    }

    /**
     * stateTimer counts from 1, so logo 1 shows for frames 1 to 29, logo 2 until frame 59 and logo
     * 3 until frame 89. If an image is missing, the next check takes over its frames. After the
     * last logo the splash moves to menu state 1.
     */
    private static void updateLogoSplash() {
        if (stateTimer < 30 && logoImage1 != null) {
            currentImage = logoImage1;
            return;
        }
        if (stateTimer < 60 && logoImage2 != null) {
            currentImage = logoImage2;
            return;
        }
        if (stateTimer < 90 && logoImage3 != null) {
            currentImage = logoImage3;
            return;
        }
        changeState((byte) 1);
        // Set after changeState, because enterMainMenu does not set menuState.
        menuState = -1;
    }

    private static void drawLogoSplash(Graphics graphics) {
        fillScreen(graphics, 0xffffff);
        if (currentImage != null) {
            // Anchor 3 is HCENTER | VCENTER, which centres the image on the 240×320 screen.
            graphics.drawImage(currentImage, 120, 160, 3);
        }
    }

    /**
     * 加载音乐选择界面图片
     */
    private static void loadMusicImage() {
        currentImage = MathUtil.loadImage("music");
    }

    /**
     * 清除选择音乐界面
     */
    private static void clearMusicImage() {
        currentImage = null;
    }

    /**
     * 选择是否开启音乐
     */
    private static void updateMusicChoice() {
        // Key mask 4096 turns music on, and 8192 turns it off and sets the volume to 0. Both go to
        // menu state 1; any other key leaves the screen waiting.
        if (KeyState.isPressed(4096)) {
            SoundManager.enabled = true;
            changeState((byte) 1);
            return;
        } else if (KeyState.isPressed(8192)) {
            SoundManager.enabled = false;
            SoundManager.volume = 0;
            changeState((byte) 1);
        }
    }

    /**
     * 绘制音乐选择界面
     */
    private static void drawMusicChoice(Graphics graphics) {
        fillScreen(graphics, 0x000000);
        if (currentImage != null) {
            // Draws four regions of the one image: two centred at (120,160) and (120,190), and two
            // anchored to the bottom corners (36 is LEFT | BOTTOM, 40 is RIGHT | BOTTOM).
            graphics.drawRegion(currentImage, 0, 0, 43, 43, 0, 120, 160, 3);
            graphics.drawRegion(currentImage, 0, 43, 85, 15, 0, 120, 190, 3);
            graphics.drawRegion(currentImage, 43, 27, 15, 15, 0, 0, 320, 36);
            graphics.drawRegion(currentImage, 58, 27, 15, 15, 0, 240, 320, 40);
        }
    }

    /**
     * Writes the value into scene.anchorX, so a scene must be loaded.
     */
    public static final void setSceneSpeed(byte value) {
        scene.anchorX = value;
    }

    /**
     * 暂停音乐
     */
    public static final void pauseAudio() {
        // Called from hideNotify and from startLoading.
        SoundManager.stopPlayback();
    }

    public static final void resumeAudio() {
        // Called from handlePauseInput and from finishLoading.
        SoundManager.checkEnabled();
    }

    /**
     * Main menu related code
     */
    public static byte subIndex = 0;

    // Main menu geometry rectangle [x, y, width, height].
    public static short[] dialogRect = new short[4];
    /**
     * Entries 3 to 5 are null and moveMenuCursor skips them. selectMenuItem acts on the array
     * index, so the reachable items are 0, 1, 2, 6, 7 and 8.
     */
    public static final String[] mainMenuItems = {"新游戏", "继续游戏", "更多精彩游戏", null, null, null, "帮助", "关于", "退出"};
    // Main menu selection index.
    public static byte selectedMenu = 0;
    // Main menu sub-state.
    public static byte menuState = -1;
    //game setting(music)
    private static final String[] soundOptions = {"音乐开启", "音乐关闭"};

    /*
     * Menu sprite animation state per sequence index.
     */
    private static byte[][] menuCursors = null;
    // Menu direction flag (1 = next item, 2 = previous item).
    public static byte scrollDirection = 0;
    /**
     * Alpha that drawIntroCard passes to MathUtil.startFade.
     */
    public static short fadeAlpha = 255;
    /**
     * Level and spawn point that drawIntroCard passes to startAction.
     */
    public static byte dialogType;
    public static short dialogX;
    public static short dialogY;
    public static byte dialogWidth;
    /**
     * Tells finishLoading how to prepare: 0 for a new stage (reset flagged counters and timers), 1
     * for a loaded save, 2 to also move the player to the stored target. Set by enterStage,
     * setLevelAndLoad and startAction.
     */
    public static byte performAction = 0;

    /**
     * 过场画面 - 显示
     *
     * @param graphics
     */
    public static final void drawIntroCard(Graphics graphics) {
        // Frame 1 draws the world and starts a fade. Frames 2 to 7 draw the loading mark on even
        // frames. From frame 8 the screen is black and startAction begins loading, which leaves
        // this state.
        if (stateTimer == 1) {
            drawWorld(graphics);
            MathUtil.startFade((byte) 0x02, fadeAlpha);
            return;
        } else if (stateTimer >= 8) {
            fillScreen(graphics, 0x000000);
            startAction(dialogType, dialogX, dialogY, dialogWidth, true);
            return;
        } else {
            if (stateTimer % 2 == 0) {
                MathUtil.drawLoading(graphics);
            }
        }
    }

    /**
     * In battle mode runStageLogic steps only the player.
     */
    public static boolean battleMode = false;
    // 角色更新的扫描游标
    private static int scanIndex = -1;

    /**
     * 绘制对话中的表情图标
     */
    public static final void drawDialogIcon(Graphics g, short iconId, short x, short y, byte slot) {
        // Only five icon animation slots exist in iconCursors. Icons past the fifth on a page are
        // not drawn.
        if (slot >= 5) {
            return;
        }
        // Icons come from the first resident section and are placed by adding 8 to the given
        // position on both axes.
        ResourceLoader.sections[ResourceLoader.firstIndex].drawSequence(
                g, iconId,
                iconCursors[slot],
                (short) (x + 8),
                (short) (y + 8),
                false
        );
    }

    /**
     * 绘图 公用图标
     *
     * @param graphics
     * @param iconId
     * @param x
     * @param y
     */
    public static final void drawIcon(Graphics graphics, int iconId, short x, short y) {
        // Negative ids are logged and skipped. Icons come from the third resident section.
        if (iconId < 0) {
            Logger.error("drawPublicIcon() iconId < 0");
            return;
        }

        ResourceLoader.sections[ResourceLoader.thirdIndex].drawFrame(graphics, iconId, 0, x, y, false);
    }

    /**
     * 常驻资源预加载
     */
    private static void preloadSprites() {
        // Called once, from the constructor. Every partial release keeps these sections and the
        // player sections, which is why runLoadStep skips the player sections.
        ResourceLoader.loadSection(ResourceLoader.firstIndex);
        ResourceLoader.loadSection(ResourceLoader.secondIndex);
        ResourceLoader.loadSection(ResourceLoader.thirdIndex);
        ResourceLoader.loadSection(ResourceLoader.fourthIndex);
        for (byte i = 0; i < playerSections.length; i++) {
            ResourceLoader.loadSection(playerSections[i]);
        }
    }

    /**
     * 开始读取
     */
    private static void startLoading() {
        // Audio stops during loading. finishLoading resumes it.
        pauseAudio();
        // Reset before the thread starts, so checkLoadDone cannot see 100 left over from an
        // earlier load.
        loadProgress = 0;
        startLoadThread();
    }

    private static void startLoadThread() {
        // -1 so that load step 5 increments it to entry 0.
        subIndex = -1;
        new Thread() {

            public final void run() {
                try {
                    // Runs steps back to back on its own thread until progress reaches 100. An
                    // exception is printed and ends the thread with progress below 100, so state 2
                    // keeps waiting.
                    while (getLoadProgress() < 100) {
                        runLoadStepStatic();
                    }
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    private static void checkLoadDone() {
        // Polled every frame in state 2. finishLoading therefore runs on the paint thread, not on
        // the loader thread.
        if (loadProgress >= 100) {
            finishLoading();
        }
    }

    /**
     * 资源加载的时候显示的画面
     *
     * @param g
     */
    private static void drawLoadingScreen(Graphics g) {
        fillScreen(g, 0x000000);
        // The label is right-aligned 7 half-width characters left of the screen edge. After it
        // come 0 to 3 dots (loadProgress % 4) 6 pixels apart, and the percentage sits at the right
        // edge.
        Text.drawText(g, "载入中", 240 - 7 * Text.halfCjkWidth, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
        for (int i = 0; i < loadProgress % 4; i++) {
            Text.drawText(g, ".", 240 - 7 * Text.halfCjkWidth + i * 6, 320, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
        }
        Text.drawText(g, loadProgress + "%", 240, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }

    // 进入游戏状态
    private static void enterPlay() {
        // Clears the four lowest key bits on entering play.
        KeyState.clearBits(15);
    }

    // 离开游戏状态
    private static void leavePlay() {
        // Stages.selection is reset to -1 when leaving play for any state except 15.
        Stages.selection = -1;
        KeyState.clearBits(15);
    }

    /**
     * 加载完成后的准备，然后进入游戏状态
     */
    public static final void finishLoading() {
        // Called from checkLoadDone after step 99 and needs player and scene to be set. With
        // performAction 2, the player is moved to the target saved by startAction before the
        // counters are reset. The camera follows the scene's anchor actor when scene.anchorY names
        // a filled slot, and the player otherwise.
        switch (performAction) {
            case 0:
                resetCounters();
                break;
            case 1:
                resetLevelCounters();
                break;
            case 2:
                player.moveTo((short) performTargetX, (short) performTargetY);
                resetLevelCounters();
                break;
            default:
                break;
        }

        if (scene.anchorY >= 0 && actors[scene.anchorY] != null) {
            setFocusActor(actors[scene.anchorY]);
        } else {
            setFocusActor(player);
        }
        clearScreenEffects();
        clearEffects();
        overlay.clearAll();
        resumeAudio();
        KeyState.reset();
        // runStageUpdate runs before updateAll, so the first frame of play already has its update
        // and draw lists.
        runStageUpdate();
        updateAll();
        // stats[5] is set to 9 every time a level starts.
        player.stats[5] = 9;
        changeState((byte) 3);
    }

    /**
     * 新关卡: 重置有标记的故事变量和定义计时
     */
    public static final void resetCounters() {
        // Story.flags must be at least as long as Story.counters. Every counter with a non-zero
        // flag is reset, and every animation definition's timer restarts.
        for (int i = 0; i < Story.counters.length; i++) {
            if (Story.flags[i] != 0) {
                Story.counters[i] = 0;
            }
        }
        for (int i = 0; i < AnimationDefinition.definitions.length; i++) {
            if (AnimationDefinition.definitions[i] != null) {
                AnimationDefinition.definitions[i].timer = 0;
            }
        }
    }

    /**
     * 读档: 重置标记为2的故事变量
     */
    public static final void resetLevelCounters() {
        // Only flag value 2 causes a reset, so counters flagged 1 survive loading a save but not
        // starting a new stage.
        for (int i = 0; i < Story.counters.length; i++) {
            if (Story.flags[i] == 2) {
                Story.counters[i] = 0;
            }
        }
    }

    /**
     * 用单色填充整个屏幕
     */
    public static final void fillScreen(Graphics g, int back_color) {
        g.setColor(back_color);
        // The screen size is fixed at 240×320 throughout this class.
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * 游戏场景，将所有的描绘汇总到这里
     */
    public static final void drawWorld(Graphics g) {
        // The draw order sets the layering: background, sorted actors, effects, screen effects,
        // then Effects and the overlay on top.
        scene.drawBackground(g);
        drawActors(g);
        drawEffects(g);
        drawScreenEffects(g);
        Effects.draw(g);
        overlay.draw(g);
    }

    /**
     * 离开主菜单
     */
    private static void exitMainMenu() {
        // Drops the menu image and animation cursors. menuState -1 is the item list.
        currentImage = null;
        menuCursors = null;
        menuState = -1;
    }

    /**
     *  进入主菜单
     */
    private static void enterMainMenu() {
        // levelIndex -1 means no level. unloadScene(false) keeps only the resident sections, then
        // section 0 is loaded for the menu animations with one two-byte cursor per sequence. The
        // cursor starts on item 1 when a save exists, and on item 0 otherwise.
        levelIndex = -1;
        KeyState.reset();
        unloadScene(false);
        selectedMenu = SaveManager.saved ? (byte) 1 : (byte) 0;
        ResourceLoader.loadSection((short) 0);
        menuCursors = new byte[ResourceLoader.sections[0].boxCount][2];
    }

    /**
     * 更新主菜单
     */
    private static void updateMainMenu() {
        // menuState -1 is the item list. 2 and 8 are confirmations that end the loop, 5 is the
        // sound options, 6 help and 7 about. -2 waits for drawMainMenu to finish the opening
        // sequence. On each sub-screen, key mask 8192 returns to the list.
        switch (menuState) {
            case -2: {
                return;
            }
            case -1: {
                // Key mask 20608 confirms; otherwise the cursor may move.
                if (KeyState.isPressed(20608)) {
                    selectMenuItem();
                    return;
                }
                moveMenuCursor();
                return;
            }
            case 2: {
                if (KeyState.isPressed(20608)) {
                    Menu.close();
                    // changeState(-1) runs state 1's leave hook and enters no state. With running
                    // false, the loop then releases everything and destroys the app.
                    changeState((byte) -1);
                    running = false;
                    return;
                }
                if (KeyState.isPressed(8192)) {
                    menuState = -1;
                    return;
                }
                return;
            }
            case 5: {
                if (KeyState.isPressed(8192)) {
                    menuState = -1;
                    return;
                }
                // Mask 2 selects "off" (subIndex 1) and mask 1 selects "on" (subIndex 0), matching
                // the order of soundOptions.
                if (KeyState.isPressed(2)) {
                    subIndex = 1;
                    return;
                } else if (KeyState.isPressed(1)) {
                    subIndex = 0;
                    return;
                } else if (KeyState.isPressed(20608)) {
                    menuState = -1;
                    // The volume changes only when the choice differs from the current setting:
                    // "on" sets 30 when sound is disabled, and "off" sets 0 when it is enabled.
                    switch (subIndex) {
                        case 0:
                            if (!SoundManager.enabled) {
                                SoundManager.setVolume((byte) 30);
                            }
                            return;
                        case 1:
                            if (SoundManager.enabled) {
                                SoundManager.setVolume((byte) 0);
                                menuState = -1;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
            case 6: {
                if (KeyState.isPressed(8192)) {
                    menuState = -1;
                    return;
                }
                scrollHelp();
                return;
            }
            case 7: {
                if (KeyState.isPressed(8192)) {
                    menuState = -1;
                    return;
                }
                return;
            }
            case 8: {
                if (KeyState.isPressed(8192)) {
                    menuState = -1;
                    return;
                }
                if (KeyState.isPressed(20608)) {
                    changeState((byte) -1);
                    running = false;
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * 菜单 绘制
     */
    private static void drawMainMenu(Graphics g) {
        // menuCursors holds one two-byte animation cursor per sequence of section 0. A sequence
        // counts as finished once its cursor reads [0,0] after drawing. State -2 plays sequence 0
        // and then switches to the list.
        switch (menuState) {
            case -2: {
                ResourceLoader.sections[0].drawSequence(
                        g, (short) 0,
                        menuCursors[0],
                        120, 160, false
                );
                if (menuCursors[0][0] == 0 && menuCursors[0][1] == 0) {
                    menuState = -1;
                    return;
                }
                break;
            }
            case -1: {
                ResourceLoader.sections[0].drawSequence(
                        g, (short) 1,
                        menuCursors[1],
                        120, 160, false
                );
                // Each item has three sequences starting at 2 + 3 × item: +0 when it was reached
                // by moving forward, +1 at rest, and +2 when reached by moving back. For example,
                // item 6 at rest uses sequence 21. Section 0 therefore needs at least 29 sequences
                // for item 8.
                int icon_index = 0;
                switch (scrollDirection) {
                    case 0:
                        icon_index = 3 + selectedMenu * 3;
                        break;
                    case 1:
                        icon_index = 2 + selectedMenu * 3;
                        break;
                    case 2:
                        icon_index = 4 + selectedMenu * 3;
                        break;
                    default:
                        break;
                }
                ResourceLoader.sections[0].drawSequence(
                        g, (short) icon_index,
                        menuCursors[icon_index],
                        120, 160, false
                );
                // When the move sequence ends, scrollDirection goes back to 0, and moveMenuCursor
                // accepts keys again.
                if (menuCursors[icon_index][0] == 0 && menuCursors[icon_index][1] == 0) {
                    scrollDirection = 0;
                }

                // Item 2 is shown in red and the others in black.
                int textColor = (selectedMenu == 2 ? 0xff0000 : 0x000000);

                Text.drawOutlinedText(g, mainMenuItems[selectedMenu], 120, 272, Graphics.HCENTER | Graphics.BOTTOM, textColor, 0xffffff);
                return;
            }
            case 0: {
                ResourceLoader.sections[0].drawSequence(
                        g, (short) 1,
                        menuCursors[1],
                        120, 160, false
                );
                return;
            }
            case 2: {
                fillScreen(g, 0x000000);
                Text.drawText(g, "确定访问更多精彩游戏吗?", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
                Text.drawText(g, "确定", 0, 320, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
                Text.drawText(g, "返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
                return;
            }
            case 4: {
                return;
            }
            case 5: {
                fillScreen(g, 0x000000);
                // The option at subIndex is shown in red.
                for (int i = 0; i < 2; i++) {
                    Text.drawText(
                            g, soundOptions[i], 120, 160 + (Text.lineHeight + 10) * i,
                            Graphics.HCENTER | Graphics.TOP,
                            (i == subIndex ? 0xff0000 : 0xffffff)
                    );
                }
                Text.drawText(g, "确定", 0, 320, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
                Text.drawText(g, "返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
                return;
            }
            case 6: {
                drawHelpPage(g);
                return;
            }
            case 7: {
                fillScreen(g, 0x000000);
                MathUtil.drawWrapped(
                        g, ResourceLoader.aboutText, (short) 0, dialogRect,
                        Graphics.HCENTER | Graphics.TOP, 0xffffff
                );
                Text.drawText(g, "返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
                return;
            }
            case 8: {
                fillScreen(g, 0x000000);
                Text.drawText(g, "确定退出游戏吗？", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff);
                Text.drawText(g, "确定", 0, 320, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
                Text.drawText(g, "取消", 240, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 执行选中的菜单项
     */
    public static final void selectMenuItem() {
        switch (selectedMenu) {
            case 0: {
                // New game. Settings.loadContinue can take over when the switch is enabled. If a
                // save exists, message 1 asks for confirmation as type 2, and on confirm
                // closeMessage clears the save and calls Stages.open(1). With no save,
                // Stages.open(1) is called directly.
                if (ResourceLoader.switchEnabled && Settings.loadContinue()) {
                    return;
                }
                if (SaveManager.saved) {
                    showMessage((byte) 2, (byte) 1);
                    return;
                }
                Stages.open((byte) 1);
                return;
            }
            case 1: {
                // Continue checks the confirm mask again. With a save, it reloads levelIndex as it
                // stands through setLevelAndLoad; without one, message 2 is shown as type 1.
                if (KeyState.isPressed(20608)) {
                    if (SaveManager.saved) {
                        setLevelAndLoad(levelIndex);
                        return;
                    }
                    showMessage((byte) 1, (byte) 2);
                    return;
                }
                break;
            }
            case 2: {
                Menu.close();
                changeState((byte) -1);
                running = false;
                return;
            }
            case 5: {
                // Opens the sound options with the current setting highlighted.
                subIndex = SoundManager.enabled ? (byte) 0 : (byte) 1;
                menuState = 5;
                return;
            }
            case 6: {
                menuState = 6;
                layoutHelpPage();
                return;
            }
            case 7: {
                // The about box is 180×280 and centred: (240 - 180) >> 1 = 30 and (320 - 280) >> 1
                // = 20.
                dialogRect[2] = 180;
                dialogRect[3] = 280;
                dialogRect[0] = (short) (240 - dialogRect[2] >> 1);
                dialogRect[1] = (short) (320 - dialogRect[3] >> 1);
                menuState = 7;
                return;
            }
            case 8: {
                // Exit opens menu state 22, whose result decides whether the loop keeps running.
                changeState((byte) 22);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 读取存档并加载关卡
     */
    public static final void setLevelAndLoad(byte level) {
        // Loads the save record through SaveManager. performAction 1 then makes finishLoading
        // reset only the counters flagged 2.
        levelIndex = level;
        SaveManager.load("PRMS_ROL", 1);
        performAction = 1;
        changeState((byte) 2);
    }

    public static final void layoutHelpPage() {
        // The help box is 180×160, centred at (30, 80). MathUtil splits the help text into pages
        // that fit it.
        dialogRect[2] = 180;
        dialogRect[3] = 160;
        dialogRect[0] = (short) (240 - dialogRect[2] >> 1);
        dialogRect[1] = (short) (320 - dialogRect[3] >> 1);
        MathUtil.layoutPage(ResourceLoader.helpText, dialogRect);
    }

    /**
     * 翻页帮助信息
     */
    public static final void scrollHelp() {
        // Key masks 4 and 8 turn the page back and forward.
        if (KeyState.isPressed(4)) {
            MathUtil.prevPage();
        }
        if (KeyState.isPressed(8)) {
            MathUtil.nextPage();
        }
    }

    /**
     * 帮助信息 绘制
     */
    public static final void drawHelpPage(Graphics g) {
        fillScreen(g, 0x000000);
        Text.drawText(g, "游戏帮助", dialogRect[0], dialogRect[1] - 10, Graphics.LEFT | Graphics.BOTTOM, 0xffffff);
        Text.drawText(
                g, (MathUtil.pageIndex + 1) + "/" + MathUtil.pages.length,
                dialogRect[0] + dialogRect[2], dialogRect[1] - 10,
                Graphics.RIGHT | Graphics.BOTTOM, 0xffffff
        );
        g.setColor(0x666666);
        // The "next" and "previous" labels appear only when such a page exists.
        if (MathUtil.pageIndex < MathUtil.pages.length - 1) {
            Text.drawText(
                    g, "下一页", dialogRect[0] + dialogRect[2], dialogRect[1] + dialogRect[3] + 15,
                    Graphics.RIGHT | Graphics.TOP, 0xffffff
            );
        }
        if (MathUtil.pageIndex > 0) {
            Text.drawText(
                    g, "上一页", dialogRect[0], dialogRect[1] + dialogRect[3] + 15,
                    Graphics.LEFT | Graphics.TOP, 0xffffff
            );
        }
        MathUtil.drawPage(g, ResourceLoader.helpText, dialogRect, 0xcccccc);
        Text.drawText(g, "返回", 240, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }

    /**
     * 菜单移动
     */
    public static final void moveMenuCursor() {
        // Keys are ignored while a move sequence is playing. Moving back adds the length before
        // the modulo, so index 0 wraps to 8. The null entries 3 to 5 are then stepped over, so
        // moving back from 6 lands on 2 and moving forward from 2 lands on 6. The inner backward
        // loop does not wrap; it relies on index 0 never being null.
        if (scrollDirection != 0) {
            return;
        }
        if (KeyState.isPressed(1) || KeyState.isPressed(4)) {
            selectedMenu--;
            selectedMenu += mainMenuItems.length;
            selectedMenu %= mainMenuItems.length;
            while (mainMenuItems[selectedMenu] == null) {
                selectedMenu--;
                selectedMenu %= mainMenuItems.length;
            }
            scrollDirection = 2;
        } else if (KeyState.isPressed(2) || KeyState.isPressed(8)) {
            selectedMenu++;
            selectedMenu %= mainMenuItems.length;
            while (mainMenuItems[selectedMenu] == null) {
                selectedMenu++;
                selectedMenu %= mainMenuItems.length;
            }
            scrollDirection = 1;
        }
    }

    // -- Story Image Loading --
    private static void loadStoryImage() {
        currentImage = MathUtil.loadImage("story1");
    }

    /**
     * 故事 清除
     */
    private static void clearStoryImage() {
        currentImage = null;
    }

    /**
     * Called on entering state 12; changeState has already set stateTimer to 0.
     */
    public static final void resetTimer() {
        stateTimer = 0;
    }

    /**
     * 加载关卡并把玩家移动到指定位置
     */
    public static final void startAction(byte actionType, int actionX, int actionY, byte actionTypeValue, boolean reset) {
        // actionType is used as the level index. The target is stored for finishLoading, which
        // moves the player there once loading ends.
        performTargetX = actionX;
        performTargetY = actionY;
        performAction = 2;
        loadLevel(actionType);
    }

    /**
     * 按排序顺序绘制角色
     */
    public static final void drawActors(Graphics g) {
        Entity actor = null;
        // sortedActors is in descending sortKey order, so walking it backwards draws low keys
        // first and puts higher keys on top. World positions become screen positions by
        // subtracting the camera.
        for (int i = drawCount - 1; i >= 0; i--) {
            actor = actors[sortedActors[i]];
            actor.draw(g, actor.x - cameraX, actor.y - cameraY);
        }
    }

    /**
     * Built by enterStage before loading. finishLoading, the stage logic and the ending all rely
     * on it existing.
     */
    public static Player player;

    /*
     * 进入关卡时的统计和阶段处理
     */
    public static final void runStageUpdate() {
        // A scene with flag 1 saves progress and starts a new tally. The scene's enemy count is
        // always added, so without flag 1 enemyTotal keeps growing across levels.
        if (scene.hasFlag((byte) 1)) {
            SaveManager.save("PRMS_ROL", 1);
            resetStats();
            player.paused = false;
        }
        enemyTotal += scene.enemyCount;
        // Part 1 runs before part 0.
        Stages.updateHud(player, (byte) 1);
        Stages.updateHud(player, (byte) 0);
        // Health is set from stats[1], which computeStats also uses as the damage divisor.
        player.changeHealth(player.stats[1]);
        player.enterLevel();
    }

    /**
     * Slot found by the last allocActorSlot call.
     */
    public static short newActorId;

    /**
     * Actor slots. Indices below scene.actorCount belong to the scene, and higher ones hold
     * spawned actors.
     */
    public static Entity[] actors;

    /**
     * The first activeCount entries of drawOrder are this frame's update list, rebuilt by
     * updateAll. Actors beyond 80 entries are left out.
     */
    public static short activeCount;

    public static short[] drawOrder = new short[80];

    /**
     * 统计实际渲染的角色个数
     */
    public static byte drawCount;
    /**
     * 被绘制的物体按排序键排序
     */
    public static short[] sortedActors = new short[30];
    /**
     * 特效数组
     */
    public static Actor[] effects = new Actor[120];

    /**
     * 屏幕特效数组
     */
    private static int[][] screenEffects = new int[3][];
    /**
     * Set when a fade-out (kind 4) finishes. Until a fade-in clears it, drawScreenEffects paints
     * the screen black first on every frame.
     */
    public static boolean screenFlashDone = false;

    /**
     * cameraDelta is added to cameraY on every advanceCamera call, so the view scrolls at a
     * constant rate.
     */
    public static int cameraDelta;
    public static int cameraX;
    public static int cameraY;
    /**
     * cullTop and viewBottom lie 80 and 160 pixels below the top of the view. updateAll uses them
     * to release mode-1 actors.
     */
    public static int cullTop;

    public static int viewBottom;

    /**
     * 可视区域边界
     */
    public static int[] viewRect = new int[4];
    /*
     * 扩展的可视区域边界
     */
    public static int[] boundsRect = new int[4];

    /**
     * Actor the camera was last centred on. unloadScene clears it.
     */
    public static Entity focusActor;

    /*
     * 信息
     */
    public static String messageText = null;
    /**
     * -1 means no message; 0 is a timed box inside play; 1 is closed by any key; 2 is confirm or
     * cancel, with the result in messageResult (1 or 0).
     */
    public static byte messageType = -1;
    public static byte messageResult = -1;
    private static byte messageTimer = 0;
    public static short[] messageRect = new short[4];
    /**
     * Selects both the text from messages and the action closeMessage takes.
     */
    public static byte messageId = -1;
    /**
     * Must be loaded before showMessage or the intro screen, since both index it.
     */
    public static String[] messages = null;

    /*
     * 选择
     */
    private static String choiceTitle;
    /**
     * choiceIndex selects the title and options from Story. choiceSelected is written back to
     * Story.choiceResults.
     */
    public static String[] choiceItems;
    public static byte choiceIndex;
    public static int choiceSelected;

    /*
     * 结算
     */
    public static short killsShown = 0;
    /**
     * killsShown and damageShown are counting-up copies of killCount and damageTaken, shown on the
     * result panel.
     */
    public static short damageShown = 0;
    /**
     * enemyTotal and stats[1] are the divisors in computeStats.
     */
    public static short enemyTotal = 0;
    public static short killCount = 0;
    public static short damageTaken = 0;
    public static short valueC2 = 0;
    public static short scoreGained = 0;
    public static short scoreTotal;

    /*
     * 设置镜头跟随的角色
     */
    public static final void setFocusActor(Entity actor) {
        // Centres the camera on the actor's y right away; the actor must not be null.
        focusActor = actor;
        centerCamera(actor.y);
    }

    public static final void advanceCamera() {
        cameraY += cameraDelta;
        updateViewBounds();
    }

    /**
     * centers the view on the focus actor.
     */
    private static void centerCamera(int y) {
        // Puts y 160 pixels below the top of the view, the middle of the 320-pixel screen.
        cameraY = y - 160;
        updateViewBounds();
    }

    /*
     * 更新可视区域
     */
    private static void updateViewBounds() {
        // viewRect is the screen in world coordinates. boundsRect extends it by half a screen on
        // every side: 120 pixels horizontally and 160 vertically. Example: cameraX 0 and cameraY
        // 1000 give a view of (0,1000)-(240,1320) and bounds of (-120,840)-(360,1480).
        cullTop = cameraY + 80;
        viewBottom = cameraY + 160;
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 240;
        viewRect[3] = cameraY + 320;
        boundsRect[0] = viewRect[0] - 120;
        boundsRect[1] = viewRect[1] - 160;
        boundsRect[2] = viewRect[2] + 120;
        boundsRect[3] = viewRect[3] + 160;
    }

    /**
     * 更新角色；状态改变时记下位置，下次从这里继续
     */
    public static final void updateActors() {
        // Calls update on this frame's listed actors that have flag 8. If an update changes
        // gameState, the loop stops and scanIndex keeps that position, so the next call resumes at
        // the same index and that actor updates again. A full pass resets scanIndex to -1.
        Entity actor = null;
        byte startState = gameState;
        int startIndex = scanIndex >= 0 ? scanIndex : 0;
        for (int i = startIndex; i < activeCount; i++) {
            actor = actors[drawOrder[i]];
            if (actor == null) {
                continue;
            }
            if (!actor.hasFlag(8)) {
                continue;
            }
            actor.update();
            if (gameState != startState) {
                scanIndex = i;
                return;
            }
        }
        scanIndex = -1;
    }

    /**
     * 从指定位置向前找空位添加特效
     */
    public static final short addEffect(Actor actor, byte startIndex) {
        // The caller chooses the region through startIndex. The scan runs downward and takes the
        // first free slot, returning -1 if none is free down to 0. startSpecial clears slots 0 to
        // 69; higher slots survive it.
        for (short i = startIndex; i >= 0; i--) {
            if (effects[i] == null) {
                effects[i] = actor;
                return i;
            }
        }
        return -1;
    }

    /**
     * 移除特效
     */
    public static final void removeEffect(short index) {
        effects[index] = null;
    }

    /**
     *清除所有特效.
     */
    public static final void clearEffects() {
        int i = effects.length - 1;
        while (i >= 0) {
            effects[i] = null;
            i--;
        }
    }

    /**
     * 清除前70个特效
     */
    public static final void clearEffectsPartial() {
        int i = 69;
        while (i >= 0) {
            effects[i] = null;
            i--;
        }
    }

    /**
     * 必杀: 清除敌方子弹, 闪屏并伤害画面中的敌人
     */
    public static final void startSpecial() {
        // Clears effect slots 0 to 69, sets Effects.flash to 16, and applies -(stats[4] << 2) to
        // every sorted actor with flag 1. For example, stats[4] of 5 gives -20.
        clearEffectsPartial();
        Effects.flash = 16;
        for (int i = drawCount - 1; i >= 0; i--) {
            if (actors[sortedActors[i]].hasFlag(1)) {
                actors[sortedActors[i]].adjust(-(player.stats[4] << 2));
            }
        }
    }

    /**
     * 绘制特效
     */
    public static final void drawEffects(Graphics g) {
        // Effects are drawn from the highest slot down, so lower slots end up on top.
        int i = effects.length - 1;
        while (i >= 0) {
            if (effects[i] != null) {
                effects[i].render(g);
            }
            i--;
        }
    }

    /**
     * 更新特效
     */
    public static final void updateEffects() {
        int i = effects.length - 1;
        while (i >= 0) {
            if (effects[i] != null) {
                effects[i].update();
            }
            i--;
        }
    }

    /**
     * 取得有效索引ID
     */
    public static final short allocActorSlot() {
        // Only slots from scene.actorCount upward are handed out, so scene actors are never
        // overwritten. The id is also kept in newActorId.
        for (short i = scene.actorCount; i < actors.length; i++) {
            if (actors[i] == null) {
                newActorId = i;
                return newActorId;
            }
        }
        Logger.error("CGame.createObject():扩展对象已超：15");
        return -1;
    }

    /*
     * 按模板创建角色
     */
    public static final Entity spawnActor(Entity template, short level, short targetY, byte targetX) {
        short index = allocActorSlot();
        // The new actor stores its slot in index, which is the value the update and draw lists
        // hold.
        if (index != -1 && template != null) {
            actors[index] = Entity.fromTemplate(template, level, targetY, targetX);
            actors[index].index = index;
            return actors[index];
        }
        return null;
    }

    /**
     * 按资源中的类型编号创建对应的角色
     */
    public static final Entity createActor(int index) {
        // The table value chooses the class: -11 and 0 give no actor; -10, 60 and 109 give a Prop;
        // 30 a Hero; 90 a Mover; 100, 103 and 104 a ScriptedActor; any other value a plain Entity.
        short kind = ResourceLoader.entryOffsets[index];
        switch (kind) {
            case -11:
                return null;
            case -10:
            case 60:
            case 109:
                return new Prop();
            case 0:
                return null;
            case 30:
                return new Hero();
            case 90:
                return new Mover();
            case 100:
            case 103:
            case 104:
                return new ScriptedActor();
            default:
                return new Entity();
        }
    }

    /*
     * 更新所有角色并生成绘制和排序列表
     */
    public static final void updateAll() {
        // Rebuilds drawOrder and sortedActors from scratch, walking actors from the last slot
        // down. Flag 128 marks a dead actor: spawned slots are freed and scene slots are kept.
        // Types 30 and 90 without flag 4096 are not stepped; release is called on them for flag 4
        // or as modes[1] decides. Types 100 to 104 are only listed. Other types step when their
        // bounds (rect for type 60) touch the view; off-screen, type 109 ticks instead, and other
        // types with flag 4 stay listed but unsorted.
        activeCount = 0;
        drawCount = 0;
        Entity actor = null;
        for (int i = actors.length - 1; i >= 0; i--) {
            actor = actors[i];
            if (actor == null) {
                continue;
            }
            if (actor.hasFlag(128)) {
                if (i >= scene.actorCount) {
                    actors[i] = null;
                }
                continue;
            }
            switch (actor.type) {
                case 0:
                    actor.step();
                    queueDraw(actor);
                    queueSort(actor);
                    break;
                case 30:
                case 90:
                    if (!actor.hasFlag(4096)) {
                        if (actor.hasFlag(4)) {
                            actor.release();
                        } else {
                            switch (actor.modes[1]) {
                                case 0:
                                    if (MathUtil.intersects(actor.bounds, viewRect)) {
                                        actor.release();
                                    }
                                    break;
                                case 1:
                                    // viewBottom is 80 below cullTop, so this is true exactly when
                                    // y is more than 160 below the top of the view.
                                    if (actor.y > cullTop && actor.y > viewBottom) {
                                        actor.release();
                                    }
                                    break;
                                case 2:
                                    if (actor.y > viewRect[3]) {
                                        actor.release();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        actor.step();
                        queueDraw(actor);
                        // Still listed for update when off-screen, but sorted for drawing only
                        // when its bounds touch the view.
                        if (MathUtil.intersects(actor.bounds, viewRect)) {
                            queueSort(actor);
                        }
                    }
                    break;
                case 60:
                    if (MathUtil.intersects(actor.rect, viewRect)) {
                        actor.step();
                        queueDraw(actor);
                        queueSort(actor);
                    } else if (actor.hasFlag(4)) {
                        queueDraw(actor);
                    }
                    break;
                case 109:
                    if (MathUtil.intersects(actor.bounds, viewRect)) {
                        actor.step();
                        queueDraw(actor);
                        queueSort(actor);
                    } else {
                        actor.tick();
                    }
                    break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                    if (actor.hasFlag(4)) {
                        queueDraw(actor);
                    } else if (MathUtil.intersects(actor.rect, viewRect)) {
                        queueDraw(actor);
                    }
                    break;
                default:
                    if (MathUtil.intersects(actor.bounds, viewRect)) {
                        actor.step();
                        queueDraw(actor);
                        queueSort(actor);
                    } else if (actor.hasFlag(4)) {
                        queueDraw(actor);
                    }
                    break;
            }
        }
    }

    private static void queueDraw(Entity actor) {
        // When the list is full, the actor is dropped without notice.
        if (activeCount < drawOrder.length) {
            drawOrder[activeCount++] = actor.index;
        }
    }

    private static void queueSort(Entity actor) {
        // Only actors with flag 16 are drawn. Each one is inserted by binary search so that
        // sortedActors stays in descending sortKey order, and the tail shifts right by one. Actors
        // beyond 30 entries are not drawn.
        if (!actor.hasFlag(16)) {
            return;
        }
        if (drawCount < sortedActors.length) {
            if (drawCount > 0) {
                short i = (short) findInsertIndex(actor.sortKey, sortedActors, drawCount);
                if (i != drawCount) {
                    for (short j = (short) drawCount; j > i; j--) {
                        sortedActors[j] = sortedActors[j - 1];
                    }
                }
                sortedActors[i] = actor.index;
                drawCount++;
                return;
            }
            sortedActors[drawCount++] = actor.index;
        }
    }

    /**
     * Find insert index.
     */
    public static final int findInsertIndex(short key, short[] list, byte count) {
        // Returns where key belongs in a list sorted by descending sortKey; an equal key found at
        // mid returns mid. Example: for keys 50, 30, 10 and key 40, mid 1 holds 30, and 40 is
        // larger but not at least 50, so it returns 1 and the list becomes 50, 40, 30, 10.
        int low = 0;
        int high = count - 1;
        int mid = -1;
        while (low <= high) {
            mid = low + high >> 1;
            if (key > actors[list[mid]].sortKey) {
                if (mid != 0 && key >= actors[list[mid - 1]].sortKey) {
                    high = mid - 1;
                    continue;
                }
                return mid;
            }
            if (key >= actors[list[mid]].sortKey) {
                return mid;
            }
            if (mid == count - 1 || key > actors[list[mid + 1]].sortKey) {
                return mid + 1;
            }
            low = mid + 1;
        }
        return mid;
    }

    /**
     * 添加屏幕特效，同类特效会被替换
     */
    public static final void addScreenEffect(int[] effectData) {
        // effectData[0] is the effect kind. An active effect of the same kind is replaced in
        // place; otherwise the first of the three slots that is free is used; if none is free, the
        // request is logged and dropped.
        byte freeSlot = -1;
        for (byte i = 0; i < 3; i++) {
            if (screenEffects[i] == null) {
                if (freeSlot < 0) {
                    freeSlot = i;
                }
            } else if (screenEffects[i][0] == effectData[0]) {
                screenEffects[i] = effectData;
                return;
            }
        }
        if (freeSlot >= 0) {
            screenEffects[freeSlot] = effectData;
            return;
        }
        Logger.error("屏幕特效已满，最大同时可以共存数量:3");
    }

    /**
     * 清除屏幕特效
     */
    public static final void clearScreenEffects() {
        for (byte i = 0; i < 3; i++) {
            screenEffects[i] = null;
        }
    }

    /**
     * 屏幕特效：震动、闪烁、淡入淡出、红框
     */
    public static final void drawScreenEffects(Graphics g) {
        // After a finished fade-out the screen is painted black before the effects run.
        if (screenFlashDone) {
            fillScreen(g, 0x000000);
        }
        for (byte i = 0; i < 3; i++) {
            if (screenEffects[i] != null) {
                switch (screenEffects[i][0]) {
                    // Kind 0 is a timed shake: [1] frames, [2] step, [3] current offset. While the
                    // offset is non-zero, the step's sign is turned to point back toward zero, so
                    // with step 3 the offset runs 3, 0, -3, 0. When the frames run out, the
                    // remaining offset is taken back off cameraY. Actors were already drawn this
                    // frame, so the shift shows from the next frame.
                    case 0:
                        if (screenEffects[i][1]-- > 0) {
                            if (screenEffects[i][3] != 0) {
                                if (screenEffects[i][3] > 0) {
                                    if (screenEffects[i][2] > 0) {
                                        screenEffects[i][2] = -screenEffects[i][2];
                                    }
                                } else if (screenEffects[i][2] < 0) {
                                    screenEffects[i][2] = -screenEffects[i][2];
                                }
                            }
                            cameraY += screenEffects[i][2];
                            screenEffects[i][3] += screenEffects[i][2];
                            break;
                        }
                        cameraY -= screenEffects[i][3];
                        screenEffects[i] = null;
                        break;
                    // Kind 1 is a shake that dies down: each time the offset is back at zero, the
                    // step shrinks by one toward zero, and the effect ends when the step reaches
                    // 0. With step 2 the offset runs 1, 0, 0 and the effect is then removed.
                    case 1:
                        if (screenEffects[i][2] != 0) {
                            if (screenEffects[i][3] == 0) {
                                if (screenEffects[i][2] > 0) {
                                    screenEffects[i][2]--;
                                } else {
                                    screenEffects[i][2]++;
                                }
                            } else if (screenEffects[i][3] > 0) {
                                if (screenEffects[i][2] > 0) {
                                    screenEffects[i][2] = -screenEffects[i][2];
                                }
                            } else if (screenEffects[i][2] < 0) {
                                screenEffects[i][2] = -screenEffects[i][2];
                            }
                            cameraY += screenEffects[i][2];
                            screenEffects[i][3] += screenEffects[i][2];
                            break;
                        }
                        cameraY -= screenEffects[i][3];
                        screenEffects[i] = null;
                        break;
                    // Kind 2 is a flash: [1] counts down, and odd values fill the screen with
                    // colour [2]. Starting from 4, the fills fall on 3 and 1, and the effect ends
                    // at 0.
                    case 2:
                        screenEffects[i][1]--;
                        if ((screenEffects[i][1] & 1) != 0) {
                            fillScreen(g, screenEffects[i][2]);
                            break;
                        }
                        if (screenEffects[i][1] <= 0) {
                            screenEffects[i] = null;
                        }
                        break;
                    // Kind 3 shows colour [2] on odd counts and colour [3] on even counts above 0,
                    // and ends at 0.
                    case 3:
                        screenEffects[i][1]--;
                        if ((screenEffects[i][1] & 1) != 0) {
                            fillScreen(g, screenEffects[i][2]);
                            break;
                        }
                        if (screenEffects[i][1] > 0) {
                            fillScreen(g, screenEffects[i][3]);
                            break;
                        }
                        screenEffects[i] = null;
                        break;
                    // Kind 4 is a fade-out: [1] is an alpha that rises by [2] each frame and is
                    // shifted into the top byte for MathUtil.fillRect. At 255 or more the screen
                    // turns black, and screenFlashDone keeps it black.
                    case 4:
                        if (screenEffects[i][1] < 255) {
                            MathUtil.fillRect(g, 0, 0, 240, 320, screenEffects[i][1] << 24);
                            screenEffects[i][1] += screenEffects[i][2];
                            break;
                        }
                        fillScreen(g, 0x000000);
                        screenFlashDone = true;
                        screenEffects[i] = null;
                        break;
                    // Kind 5 is a fade-in: alpha [1] falls by [2] each frame, and screenFlashDone
                    // is cleared from its first frame on.
                    case 5:
                        if (screenEffects[i][1] > 0) {
                            screenFlashDone = false;
                            MathUtil.fillRect(g, 0, 0, 240, 320, screenEffects[i][1] << 24);
                            screenEffects[i][1] -= screenEffects[i][2];
                            break;
                        }
                        screenFlashDone = false;
                        screenEffects[i] = null;
                        break;
                    // Kind 6 is a red border: [1] frames are left out of [2]. It draws [2] - [1]
                    // nested rectangles in the first half and [1] in the second, so the border
                    // grows and then shrinks. With [2] 10, [1] 8 draws 2, [1] 5 draws 5 and [1] 2
                    // draws 2. '>>' binds before '>', so the test is [1] > ([2] >> 1).
                    case 6:
                        if (screenEffects[i][1] <= 0) {
                            screenEffects[i] = null;
                            break;
                        }
                        g.setColor(0xff0000);
                        for (int j = screenEffects[i][1] > screenEffects[i][2] >> 1
                                ? screenEffects[i][2] - screenEffects[i][1]
                                : screenEffects[i][1]; j > 0; j--) {
                            g.drawRect(j, j, 240 - (j << 1), 320 - (j << 1));
                        }
                        screenEffects[i][1]--;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 显示信息框
     */
    public static final void showMessage(byte type, byte id) {
        // Height is one line per 240 pixels of text width plus 2 lines, or plus 4 for type 2 to
        // make room for the two labels. For example, a 500-pixel text gives 2 + 2 = 4 lines for
        // type 1. The box spans the full width and is centred on y 160.
        messageId = id;
        messageText = messages[id];
        messageType = type;
        messageTimer = 0;
        int lines = Text.measureText(messages[id]) / 240 + (type == 2 ? 4 : 2);
        messageRect[3] = (short) (lines * Text.lineHeight);
        messageRect[2] = 240;
        messageRect[1] = (short) (160 - messageRect[3] / 2);
        messageRect[0] = 0;
    }

    /**
     * 关闭信息框并处理结果
     */
    public static final void closeMessage() {
        // A confirmed message 1 clears the save and calls Stages.open(1). Messages 7 and 8 end the
        // main loop whatever the result. Keys are reset so the closing press does nothing else.
        switch (messageId) {
            case 1:
                if (messageResult == 1) {
                    SaveManager.clearSave();
                    Stages.open((byte) 1);
                }
                break;
            case 7:
            case 8:
                running = false;
                break;
            default:
                break;
        }
        messageText = null;
        messageType = -1;
        messageId = -1;
        KeyState.reset();
    }

    /**
     * 绘制信息框
     */
    public static final void drawMessage(Graphics graphics) {
        switch (messageType) {
            case 0: {
                MathUtil.drawFrameBox(graphics, messageRect, -1072942748, 0x3a3254);
                MathUtil.drawWrapped(graphics, messageText, Text.halfLineHeight, messageRect, Graphics.HCENTER | Graphics.TOP, 0x3a3254);
                // The timer stops at 31, and the box closes on the frame it reaches 31, so a type
                // 0 message shows for 31 frames.
                messageTimer = messageTimer <= 30 ? ++messageTimer : messageTimer;
                if (messageTimer > 30) {
                    closeMessage();
                }
                return;
            }
            case 1: {
                // The box and the cyan lines are drawn only on the first three frames; later
                // frames redraw just the text.
                if (messageTimer++ <= 2) {
                    MathUtil.drawFrameBox(graphics, messageRect, -2146684572, 0x3a3254);
                    graphics.setColor(0x00bbff);
                    graphics.drawLine(messageRect[0], messageRect[1] - 1, messageRect[0] + messageRect[2], messageRect[1] - 1);
                    graphics.drawLine(messageRect[0], messageRect[1] + messageRect[3], messageRect[0] + messageRect[2], messageRect[1] + messageRect[3]);
                }
                MathUtil.drawWrapped(graphics, messageText, Text.halfLineHeight, messageRect, Graphics.HCENTER | Graphics.TOP, 0x3a3254);
                if (KeyState.anyHeld()) {
                    closeMessage();
                }
                return;
            }
            case 2: {
                // messageTimer is not advanced for type 2, so the box is drawn every frame.
                if (messageTimer <= 3) {
                    MathUtil.drawFrameBox(graphics, messageRect, -251673856, 0x3a3254);
                }
                MathUtil.drawWrapped(graphics, messageText, Text.halfLineHeight, messageRect, Graphics.HCENTER | Graphics.TOP, 0x3a3254);
                int bottom = messageRect[1] + messageRect[3] - 2;
                Text.drawText(graphics, "取消", messageRect[0] + messageRect[2], bottom, Graphics.RIGHT | Graphics.BOTTOM, 0x3a3254);
                Text.drawText(graphics, "确定", messageRect[0], bottom, Graphics.LEFT | Graphics.BOTTOM, 0x3a3254);
                if (KeyState.isPressed(4096)) {
                    messageResult = 1;
                    closeMessage();
                }
                if (KeyState.isPressed(8192)) {
                    messageResult = 0;
                    closeMessage();
                }
                // Keys are reset every frame while a confirm box is open, so only new presses
                // count.
                KeyState.reset();
                return;
            }
            default:
                return;
        }
    }

    /**
     * 开始选择
     */
    private static void startChoice() {
        // Box height is one row for the title plus one per option, each row lineHeight + 3, plus
        // 8. With 2 options and a line height of 12 that is 3 × 15 + 8 = 53. The width is the
        // title width only, centred at (120, 160). dialogReady stays false until drawChoice has
        // finished opening the box.
        choiceTitle = Story.choiceTitles[choiceIndex];
        choiceItems = Story.choiceOptions[choiceIndex];
        dialogStart = 0;
        dialogEnd = choiceTitle.length();
        choiceSelected = 0;
        KeyState.reset();
        short height = (short) ((choiceItems.length + 1) * (Text.lineHeight + 3) + 8);
        short width = Text.measureText(choiceTitle);
        dialogBox = new short[]{(short) (120 - (width >> 1)), (short) (160 - (height >> 1)), width, height};
        MathUtil.openStep = 0;
        dialogReady = false;
    }

    /**
     * 结束选择
     */
    private static void endChoice() {
        choiceTitle = null;
        choiceItems = null;
        dialogBox = null;
        MathUtil.openStep = 0;
        dialogReady = false;
    }

    /**
     * 更新选择
     */
    private static void updateChoice() {
        // Runs before drawChoice, so input starts on the frame after the box first finishes
        // opening. The selection stops at both ends instead of wrapping. Key mask 16512 stores the
        // choice and returns to story state 8.
        if (!dialogReady) {
            return;
        }
        if (KeyState.isPressed(1)) {
            choiceSelected--;
            if (choiceSelected < 0) {
                choiceSelected = 0;
            }
        } else if (KeyState.isPressed(2)) {
            choiceSelected++;
            if (choiceSelected >= choiceItems.length) {
                choiceSelected = choiceItems.length - 1;
            }
        }
        // Mask 8 sets dialogStart to 0 when the title's end has already been reached, and to the
        // previous end otherwise. dialogEnd ends up as the title length either way.
        if (KeyState.isPressed(8)) {
            if (dialogEnd == choiceTitle.length()) {
                dialogStart = 0;
                dialogEnd = choiceTitle.length();
            } else {
                dialogStart = dialogEnd;
                dialogEnd = choiceTitle.length();
            }
        }
        if (KeyState.isPressed(16512)) {
            Story.choiceResults[choiceIndex] = choiceSelected;
            changeState((byte) 8);
            KeyState.reset();
        }
    }

    /**
     * 绘制选择框
     */
    private static void drawChoice(Graphics graphics) {
        drawWorld(graphics);
        // openBox is drawn every frame. Once it returns true, the text is drawn and input is
        // enabled.
        if (MathUtil.openBox(graphics, dialogBox, -1056968771)) {
            drawChoiceText(graphics, dialogBox);
            dialogReady = true;
        }
    }

    private static void drawChoiceText(Graphics graphics, short[] box) {
        Text.drawText(graphics, choiceTitle, box[0], box[1] + 4, Graphics.LEFT | Graphics.TOP, 0);
        graphics.setColor(0x3a3254);
        // Line under the title, inset 6 pixels from each side.
        graphics.drawLine(box[0] + 6, box[1] + Text.cjkWidth + 4, box[0] + box[2] - 6, box[1] + Text.cjkWidth + 4);
        for (int i = 0; i < choiceItems.length; i++) {
            if (choiceSelected == i) {
                Text.drawText(graphics, choiceItems[i], box[0] + (box[2] >> 1), box[1] + 9 + (Text.lineHeight + 3) * (i + 1), Graphics.HCENTER | Graphics.TOP, 0xff0000);
            } else {
                Text.drawText(graphics, choiceItems[i], box[0] + (box[2] >> 1), box[1] + 9 + (Text.lineHeight + 3) * (i + 1), Graphics.HCENTER | Graphics.TOP, 0x3a3254);
            }
        }
    }

    /**
     * 跳过开场故事
     */
    private void updateSkipIntro() {
        // Mask 8192 skips straight to stage 0.
        if (KeyState.isPressed(8192)) {
            enterStage((byte) 0);
        }
    }

    /**
     * 开场故事画面
     *
     * @param g graphics context
     */
    private void drawIntro(Graphics g) {
        // For the first 126 frames the image fades in as the black cover's alpha drops from 252 by
        // 2 per frame. It then fades out again until frame 253, and stage 0 starts at frame 274.
        // '-' binds before '<<', so frame 27 gives (127 - 27) << 1 = 200 as the top byte. The text
        // starts 160 pixels down and rises one pixel per frame.
        fillScreen(g, 0);
        int alpha;
        if (stateTimer < 127) {
            // Anchor 17 is HCENTER | TOP.
            g.drawImage(currentImage, 120, 0, 17);
            alpha = 127 - stateTimer << 1 << 24;
            MathUtil.fillRect(g, 0, 0, 240, 320, alpha);
        } else if (stateTimer < 254) {
            g.drawImage(currentImage, 120, 0, 17);
            alpha = stateTimer - 127 << 1 << 24;
            MathUtil.fillRect(g, 0, 0, 240, 320, alpha);
        } else if (stateTimer == 274) {
            enterStage((byte) 0);
        }
        short[] rect = {20, 175, 200, 130};

        MathUtil.drawWrapped(g, messages[0], (short) (160 - stateTimer), rect, Graphics.HCENTER | Graphics.TOP, 0xffffff);

        Text.drawText(g, "跳过", 240, 320, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff);
    }

    /**
     * Called when a scene with flag 1 starts and when leaving the ending.
     */
    private static final void resetStats() {
        enemyTotal = 0;
        killCount = 0;
        damageTaken = 0;
        valueC2 = 0;
        scoreGained = 0;
        scoreTotal = 0;
    }

    /**
     * 计算结算分数
     */
    private static void computeStats() {
        // Sets the counting-up values to 0 so the ending counts up from nothing.
        killsShown = 0;
        damageShown = 0;
        clearEffects();
        // Both divisors, enemyTotal and stats[1], must be non-zero. Each part is a percentage
        // clamped at 0. For example 15 of 20 gives 75, and 30 of 120 gives 100 - 25 = 75, for a
        // total of 150.
        int scoreA = killCount * 100 / enemyTotal;
        int scoreB = 100 - damageTaken * 100 / player.stats[1];
        scoreTotal = 0;
        scoreTotal += scoreA < 0 ? 0 : scoreA;
        scoreTotal += scoreB < 0 ? 0 : scoreB;
        // Resets panel 9; updateEnding waits until that panel is visible.
        Stages.panels[9].reset();
    }

    private static void resetPhase() {
        resetStats();
    }

    /**
     * 结算数值逐渐增长到目标值，完成后按键返回
     */
    private void updateEnding() {
        // Each frame raises killsShown by an eighth of the remaining gap, rounded up, until it
        // matches, then does the same for damageShown. Only after both match do the listed keys
        // return to prevGameState. For example, a gap of 20 shrinks by 3, 3, 2 and so on, and
        // always by at least 1.
        advanceCamera();
        player.updateResult();

        short finalKills = GameCanvas.killCount;
        short finalDamage = GameCanvas.damageTaken;
        if (!Stages.panels[9].visible) {
            return;
        }
        if (killsShown < finalKills) {
            killsShown += finalKills - killsShown + 7 >> 3;
            return;
        }
        if (damageShown < finalDamage) {
            damageShown += finalDamage - damageShown + 7 >> 3;
            return;
        }
        if (KeyState.isPressed(16512) || KeyState.isPressed(8192) || KeyState.isPressed(20608)) {
            changeState(prevGameState);
        }
    }

    /**
     * 结算画面
     *
     * @param g graphics context
     */
    private void drawEnding(Graphics g) {
        drawWorld(g);
        Stages.drawPanel(g);
    }

    private static void updateExitScreen() {
        // Menu.finished is cleared before leaving for state 1. Until it is set, Menu.runResult
        // decides each frame whether the main loop keeps running.
        if (Menu.finished) {
            Menu.finished = false;
            changeState((byte) 1);
            return;
        }
        running = Menu.runResult();
    }

    public static final void updateFirstScreen() {
        // Both selections lead to menu state 1.
        if (Menu.finished) {
            Menu.finished = false;
            if (Menu.selection == 0) {
                changeState((byte) 1);
                return;
            }
            changeState((byte) 1);
            return;
        }
        Menu.update();
    }

    public static final void updateRunScreen() {
        if (Menu.finished) {
            Menu.finished = false;
            // When confirmed, returns to the state that opened the run screen; otherwise goes to
            // menu state 1.
            if (Menu.confirmed) {
                changeState(prevGameState);
                return;
            }
            changeState((byte) 1);
            return;
        }
        Menu.updateRun();
    }
}
