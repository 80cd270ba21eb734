/*
 * Runs a match-three game on an 8x8 grid of Cell objects on top of GameEngine. onInit runs the
 * startup stages in order: language choice and text loading, sound loading, save-data setup, then
 * a splash that waits for a sound on/off key. onUpdate is the per-frame loop and routes on
 * state[35]; in its play phase it calls updateGame, which routes on state[0] across game, result,
 * page and title screens. Key input reaches onEvent, which drives an open option menu or soft-key
 * actions and otherwise forwards to handleInput for the current state[0]. The board methods
 * (shuffleBoard, findMatches, markMoves, clearMatches, shiftRows, updateAnimation) share the cells
 * grid and the state array with the HUD code, and redraws are queued through dirtyRects and the
 * four *Dirty flags, which drawCells and the end of updateGame consume.
 */
import java.io.DataInputStream;
import java.io.InputStream;

// ZK_StdApp — 三消游戏主逻辑
public final class ZK_StdApp extends GameEngine {
    // -----------------------------
    // 预计算表
    // -----------------------------
    // 隐藏模式的按键序列
    private static final int[] secretKeys = { 30, 30, 31, 31, 30, 31, 30, 31 };
    /**
     * Upper bounds for levelSelect[0] and levelSelect[1] on the title screen: handleInput wraps
     * past the bound to 0 and below 0 to the bound, and skips the value 3 in both directions.
     * onInit lowers maxChoices[1] from 6 to 5 when MessagePopup.verify returns null, which removes
     * choice 6 from the cycle; being static, the change is shared by every instance.
     */
    private static final int[] maxChoices   = { 2, 6 };

    // -----------------------------
    // 游戏状态
    // -----------------------------
    private int[] state = new int[39];
    /**
     * Flag slots as the code uses them: [0] every kind ended exactly on target, [1] a special cell
     * was used, [2] an eighth kind is in play, [3] full repaint on the next updateGame, [4] cursor
     * drawn, [5] selection held, [9]/[11]/[12] idle-frame bookkeeping and blink phase, [10] secret
     * sequence entered, [13] title-load minimum wait, [14] the one-time 50000-point hint reward
     * was given.
     */
    private boolean[] flags = new boolean[15];
    /**
     * Four dirty flags for the HUD regions around the board. updateGame redraws the header
     * (drawHud 0), bottom (2), side panel (1, -1) and left panel (4) once each at the end of a
     * non-skipped game frame, then clears them; drawCells raises them when a dirty rectangle
     * extends past the 192x192 board.
     */
    public boolean headerDirty = false;
    public boolean bottomDirty = false;
    public boolean sideDirty = false;
    public boolean panelDirty = false;

    /**
     * Cleared-cell tallies indexed by cell kind, not by screen column: clearMatches passes a
     * cell's kind as addBonus's first argument. A kind is done when its tally reaches the target
     * in state[7].
     */
    private int[] columnCounts = new int[8];
    /**
     * Effect slot type: 0 free, 1 score popup, 3 score popup drawn with a "-" suffix for the bonus
     * kind, 4 hint flash. effectData per slot holds [0] frame age, [1] and [2] grid position and
     * [3] the shown value or kind; addEffect drops an effect when all 40 slots are busy.
     */
    private int[] effectTypes = new int[40];
    private int[][] effectData = new int[40][4];

    /**
     * resultText[0] holds the round-end message picked from texts in state 90; drawRoundInfo
     * scrolls it as a marquee.
     */
    private String[] resultText = new String[2];
    private String[] messageTable = new String[72];

    // -----------------------------
    // 棋盘逻辑
    // -----------------------------
    public int boardX = 0;
    /**
     * Pixel origin of the board; a cell is drawn at origin + 24 * index + its animation offset.
     * Both are set to 5 and 24 when the game images finish loading.
     */
    public int boardY = 0;

    public boolean showCursor;
    /**
     * Kind to highlight on the board, or -1; selectIndex changes it and queues a full board
     * redraw.
     */
    public int highlightIndex;
    public boolean needsRefresh;
    /**
     * When true, updateAnimation runs shiftRows once at the end of the frame and clears it.
     */
    public boolean lineClearPending;

    /**
     * Grid indexed cells[column][row]; the Cell objects are made once by createCells and then
     * reused. Status values read here: 10 settled, 20 also allows a column to shift, 30 counted by
     * the scoring scan, 45 empty and waiting for shiftRows.
     */
    private Cell[][] cells = new Cell[8][8];
    /**
     * A special cell (kind 100) picked with key 20 waits here until updateAnimation handles it
     * after the next cell update.
     */
    private Cell pendingCell;

    // 待重绘区域
    private int[][] dirtyRects = new int[40][4];

    // -----------------------------
    // 菜单系统
    // -----------------------------
    private int[] menuActions = new int[3];
    /**
     * Seven option-menu slots: [0] title, [1]..[3] body lines from paragraphs, [4]..[6] button
     * labels. drawMenu lays them out by menuMode.
     */
    private String[] menuLabels = new String[7];
    /**
     * bestScores[mode][rank] for the three modes in state[23], five ranks, highest first;
     * bestTimes runs in parallel. Save slots are 6+i+j*3 and 21+i+j*3, so mode 2 rank 4 uses slots
     * 20 and 35, and the two ranges 6-20 and 21-35 stay clear of slot 36 and slot 41.
     */
    public int[][] bestScores = new int[3][5];
    public int[][] bestTimes = new int[3][5];
    /**
     * Title-screen selections: [0] is the mode row, [1] the extras row; state[24] says which row
     * the keys change.
     */
    public int[] levelSelect = new int[2];

    // -----------------------------
    // 主应用逻辑
    // -----------------------------
    public boolean hintActive = false;
    /**
     * Counts hints used this run; startRound resets it only on level 1, and the bonus after level
     * 6 pays its extra only while it is still 0.
     */
    private int hintsUsed = 0;
    /**
     * Copy of state[8] taken when a level is cleared; it picks the bonus animation images
     * (370+variant, 380+variant) and the drawSpriteState type.
     */
    private int variant = 0;
    /**
     * Bonus tier 0 to 2 from the level-6 bonus; drawSpriteState picks its source row at 15 +
     * bonusTier * 19.
     */
    private int bonusTier = 0;
    /**
     * A 0/1 option toggled on page 5 and saved in slot 36. In the shown code it changes play
     * rules, not audio: with 1, every key is accepted during clears (state 60) and a swap that is
     * reversed but then shows a match starts a clear; with 0, key 20 is ignored during clears.
     */
    private int soundOn = 0;

    /**
     * Layout and key handling for the open option menu: below 5 a single acknowledge button, 5 a
     * two-choice list, above 5 a boxed dialog.
     */
    int menuMode = 0;
    /**
     * Highlighted row (0 or 1) in the two-choice menu.
     */
    int menuChoice = 0;

    // 音乐
    private final String[] soundIds = {
        "500", "501", "502", "503", "504", "505",
        "600", "601", "602", "603", "604", "605",
        "606", "607", "609", "611", "612", "613", "614", "622"
    };
    /**
     * Set by onCellMatched after it plays effect 19 itself, so the next beginClear or
     * continueClear skips its own effect once and clears the flag.
     */
    private boolean suppressEvent = false;

    // ================================================================
    // 声音系统
    // ================================================================
    static final boolean[] playable = {
        true, true, true, true, true, true,
        false, false, false, false, false, false,
        false, false, false, false, false, false, false, false
    };
    /**
     * File extensions per sound index; loadSounds reads them only for indices marked playable.
     */
    private final String[] soundFormats = {
        "mid", "mid", "mid", "mid", "mid", "mid",
        "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    /**
     * Per-sound state array handed to soundPlayer.load alongside the file names.
     */
    final int[] soundStates = {
        0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Created in onInit after the text stage, so onPause and onResume test it for null in case
     * they run earlier.
     */
    private SoundPlayer soundPlayer;
    /**
     * Records the last index given to playSound, even when playSound then returns without playing.
     */
    private int currentSound;

    /**
     * True while the splash waits for the sound choice: onEvent keys 40 and 41 clear it, which
     * ends onInit's dispatch loop.
     */
    private boolean waitingInput = false;

    // -----------------------------
    // 文本渲染
    // -----------------------------
    private int scrollOffset = 0;

    /**
     * Body rows visible for each help page index in state[22] (0-8); a page with more lines gets a
     * scrollbar and scrolls.
     */
    private final int[] visibleRows = { 4, 6, 6, 6, 4, 6, 4, 6, 6 };
    /**
     * Pixel scroll of the result message, advanced by 3 per drawRoundInfo call and reset once the
     * whole text has passed the window.
     */
    private int marqueeOffset = 0;
    /**
     * Cached 7-digit score for drawRoundInfo; state 90 sets it to null so it is rebuilt once for
     * each result screen.
     */
    private String scoreText = null;

    // -----------------------------
    // 连击音效
    // -----------------------------
    private final int[] chainEffects = { 13, 11, 14, 12, 16, 17 };

    // ================================================================
    // ========== 音频系统 ==========
    // ================================================================

    // 一次性加载所有声音资源
    public void loadSounds() {
        // Builds "id.ext" names only for playable indices, e.g. index 0 becomes "500.mid"; other
        // entries stay null.
        String[] files = new String[20];
        int[] priorities = new int[20];
        for (int i = 0; i < 20; i++) {
            if (playable[i]) {
                files[i] = new StringBuffer().append(soundIds[i]).append(".").append(soundFormats[i]).toString();
                // Index 2 gets priority 1 and the other playable indices 0.
                priorities[i] = (i < 6 && i != 2) ? 0 : 1;
            }
        }
        soundPlayer.load(files, soundStates, null, priorities);
        int status = -1;
        // Keeps calling loadStep until it returns 0; an exception counts as -1, so the loop goes
        // on, and onInit blocks here until the loader reports 0.
        while (status != 0) {
            try { status = soundPlayer.loadStep(); }
            catch (Exception ex) { status = -1; }
        }
    }

    // BGM 播放（索引 0-5）
    public void playSound(int i, boolean loop) {
        // Returns early when the index is already playing or is not playable, so a repeated call
        // does not restart the track.
        currentSound = i;
        if (soundPlayer.isPlaying(i)) return;
        if (!playable[i]) return;

        // Stops every sound in 0-5 first, so at most one of these tracks runs at a time.
        stopGroupA();
        // With music off the player is muted before play, so the track starts silent and
        // toggleMusic can unmute it later.
        if (!musicOn) soundPlayer.mute();
        soundPlayer.play(i, loop);
    }

    /**
     * Stops indices 0 through 5.
     */
    public void stopGroupA() {
        for (int k = 0; k < 6; k++) soundPlayer.stop(k);
    }

    // SFX 播放（索引 6-19）
    public void playEffect(int i) {
        // Skips when the same sound is already playing, effects are off, or the index is not
        // playable.
        if (soundPlayer.isPlaying(i)) return;
        if (!effectsOn) return;
        if (!playable[i]) return;

        stopGroupB();
        // Effects play once, and only one plays at a time because group B is stopped first.
        soundPlayer.play(i, false);
    }

    /**
     * Stops indices 6 through 19 (6 + 0 up to 6 + 13).
     */
    public void stopGroupB() {
        for (int k = 0; k < 14; k++) soundPlayer.stop(6 + k);
    }

    // 切换 BGM/SFX 总开关
    public final void toggleMusic() {
        // Flips only when both flags agree; a mixed pair (one on, one off) is left unchanged, and
        // each flip yields both on or both off.
        if (musicOn && effectsOn) {
            musicOn = false;
            effectsOn = false;
            soundPlayer.mute();
        } else if (!musicOn && !effectsOn) {
            musicOn = true;
            effectsOn = true;
            soundPlayer.unmute();
        }
    }

    /**
     * Game timers count frames and are shown as seconds by dividing by 20.
     */
    public final void onStart() {
        setFrameDelay(50);
    }

    // ================================================================
    // 生命周期
    // ================================================================

    public final void onInit() {
        // 第一阶段：语言选择
        int lastRenderedLang = 1;
        // lastRenderedLang works as a redraw-needed flag (1 means redraw) and prevIndex remembers
        // the last langIndex seen, so the picker is drawn only when the choice changes.
        int prevIndex = -1;

        // Hands the engine the available-language list read from an app property, with font 26 and
        // the screen size, before the picker reads languageIndexes.
        setLanguage(getProperty("NAMCO-AVAILABLE-LANGUAGES"),
            fonts[26], null, screenWidth, contentHeight);

        // loadState 0 is the picker and 1 loads the chosen text file; onEvent moves 0 to 1 and
        // this loop sets 2, which ends the stage.
        while (loadState < 2) {
            if (loadState == 0) {
                // Pumps input so onEvent can change langIndex or loadState inside this blocking
                // loop.
                dispatchEvent();
                if (langIndex != prevIndex) {
                    lastRenderedLang = 1;
                    prevIndex = langIndex;
                }
                if (lastRenderedLang != 0) {
                    lastRenderedLang = 0;
                    canvas.clearWriteBuffer();
                    setFontIndex(14);
                    canvas.addFillColor(0, 0, 0);
                    canvas.addRect(0, 0, screenWidth, canvas.getHeight(), false, 0);
                    // Total list height is n rows of font height + 3 minus the last gap; e.g. 3
                    // languages with a 16 px font give 3*19 - 3 = 54, centred at (height - 54) /
                    // 2.
                    int totalHeight = languageIndexes.length * (fonts[14].getHeight() + 3)
                            - 3;
                    int y = (canvas.getHeight() - totalHeight) / 2;
                    String text = null;
                    for (int i = 0; i < languageIndexes.length; i++) {
                        if (langIndex != i) {
                            canvas.addFillColor(255, 255, 255);
                            text = languages[languageIndexes[i]][1];
                        } else {
                            canvas.addFillColor(255, 0, 0);
                            text = new StringBuffer().append(">  ")
                                    .append(languages[languageIndexes[i]][1]).append("  <").toString();
                        }
                        canvas.addText(0, y + (fonts[14].getHeight() + 3) * i,
                                screenWidth, fonts[14].getHeight() + 3,
                                text, 14);
                    }
                    canvas.swapBuffers();
                }
            } else if (loadState == 1) {
                canvas.clearWriteBuffer();
                setFontIndex(14);
                canvas.addFillColor(0, 0, 0);
                canvas.addRect(0, 0, screenWidth, canvas.getHeight(), false, 0);
                canvas.addFillColor(255, 255, 255);
                canvas.addText(0, 0, screenWidth, canvas.getHeight(), loadingText, 26);
                canvas.swapBuffers();

                // Slot 41 keeps the chosen language index.
                saveValue(41, langIndex);
                // The text file is read into a fixed 10240-byte buffer; anything past that size is
                // not read.
                byte[] buf = new byte[10240];
                try {
                    InputStream in = getClass().getResourceAsStream(
                            new StringBuffer().append("/local_")
                                    .append(languages[languageIndexes[langIndex]][0])
                                    .append(".txt").toString());
                    // Without the resource onInit returns at once, so sound loading, save setup
                    // and the splash are skipped.
                    if (in == null) return;
                    DataInputStream dis = new DataInputStream(in);
                    int off = 0;
                    int n = 0;
                    // Reads in chunks until read reports end of stream or the buffer is full.
                    do {
                        n = dis.read(buf, off, buf.length - off);
                        off += n;
                    } while (n != -1 && off < buf.length);
                    dis.close();
                } catch (Exception ex) {}

                // 38 width values, the first three 230 and the rest 210, handed to
                // loadTextResource with the buffer.
                int[] charWidths = new int[38];
                for (int i = 0; i < 38; i++) {
                    charWidths[i] = (i < 3) ? 230 : 210;
                }
                loadTextResource(buf, 145, charWidths);

                // Fills cachedIds with each special id mapped to itself.
                for (int i = 0; i < specialIds.length; i++) {
                    cachedIds.put(new Integer(specialIds[i]),
                            new Integer(specialIds[i]));
                }
                // Setting 2 ends the loop; dropping the buffer and calling System.gc lets the 10
                // KB go before sounds load.
                loadState = 2;
                buf = null;
                System.gc();
            }
        }

        // A null from verify shortens the extras row on the title screen by one choice (see
        // maxChoices).
        if (MessagePopup.verify(this, null) == null) {
            maxChoices[1]--;
        }

        // 第二阶段：音频
        soundPlayer = new SoundPlayer();
        // Blocks until every playable sound is loaded.
        loadSounds();

        // 第三阶段：存档
        if (loadValue(0) != parseDigits(getPropertyById(0))) {
            // Reached when slot 0 does not match the digits of property 0, as on a first start.
            // Slot 0 is written with that value only in onUpdate phase 11, so these defaults are
            // written again on each start until that phase runs.
            saveValue(5, 0);
            // Default tables: modes 0 and 1 store times in frames at 20 per second, so 8400 is
            // 7:00 and 3600 is 3:00; mode 2 stores plain counts (250 down to 50) that drawPage
            // shows as 5 digits.
            bestScores[0][0] = 30000; bestTimes[0][0] = 8400;
            bestScores[0][1] = 20000; bestTimes[0][1] = 7200;
            bestScores[0][2] = 10000; bestTimes[0][2] = 6000;
            bestScores[0][3] = 5000;  bestTimes[0][3] = 4800;
            bestScores[0][4] = 2500;  bestTimes[0][4] = 3600;
            bestScores[1][0] = 30000; bestTimes[1][0] = 8400;
            bestScores[1][1] = 20000; bestTimes[1][1] = 7200;
            bestScores[1][2] = 10000; bestTimes[1][2] = 6000;
            bestScores[1][3] = 5000;  bestTimes[1][3] = 4800;
            bestScores[1][4] = 2500;  bestTimes[1][4] = 3600;
            bestScores[2][0] = 30000; bestTimes[2][0] = 250;
            bestScores[2][1] = 20000; bestTimes[2][1] = 200;
            bestScores[2][2] = 10000; bestTimes[2][2] = 150;
            bestScores[2][3] = 5000;  bestTimes[2][3] = 100;
            bestScores[2][4] = 2500;  bestTimes[2][4] = 50;
            // saveScores writes slots 6-35; the tables are then read back below, so both branches
            // end with the same load.
            saveScores();
            saveValue(3, 0);
            saveValue(4, 0);
            soundOn = 1;
            saveValue(36, 1);
            // flags[8] marks that the defaults were written on this start.
            flags[8] = true;
        } else {
            // Slots 1 and 2 hold the music and effects switches; 0 means off.
            boolean bgmOn = true;
            boolean sfxOn = true;
            if (loadValue(1) == 0) bgmOn = false;
            if (loadValue(2) == 0) sfxOn = false;
            // toggleMusic only produces matching pairs, so the loop stops either on a match or
            // after 10 flips; with a mixed saved pair, the even count leaves the flags where they
            // began.
            for (int i = 0; i < 10; i++) {
                if (musicOn == bgmOn && effectsOn == sfxOn) break;
                toggleMusic();
                refreshMenuLabels();
            }
            // Slot 36 is reduced mod 2 so a stored 2 reads as 0.
            soundOn = loadValue(36);
            soundOn %= 2;
        }

        // 加载最高分
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                // Reads the same slots saveScores writes: mode i rank j at 6+i+j*3 and 21+i+j*3.
                bestScores[i][j] = loadValue(6 + i + j * 3);
                bestTimes[i][j] = loadValue(21 + i + j * 3);
            }
        }

        // 第四阶段：显示 Header 等待按键
        offsetX = (screenWidth - 240) / 2;
        // Offsets centre the 240x240 play area; drawing at (-offsetX, -offsetY) reaches the
        // screen's top-left. E.g. a 240-wide screen with contentHeight 300 gives offsetX 0 and
        // offsetY 30.
        offsetY = (contentHeight - 240) / 2;
        canvas.clearWriteBuffer();
        canvas.addFillColor(0, 0, 0);
        canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
        // Loads resource 1 into image slot 9 and restarts the screen so the splash image can be
        // drawn.
        requestImage(9, 1);
        restartScreen(true);
        canvas.addCenteredIcon(0, 0, 240, 240, 9, false, 0);
        canvas.swapBuffers();

        // Keeps the splash for 2.5 s by spinning on the clock, then flushEvents drops keys pressed
        // meanwhile, so they do not answer the sound question.
        long timeout = System.currentTimeMillis() + 2500L;
        while (System.currentTimeMillis() < timeout) { }
        flushEvents();

        // Actions 7 and 8 label the soft keys with texts[11] and texts[12] for the sound question.
        setMenuSlot(0, 7);
        setMenuSlot(1, 8);
        drawHeader();
        // Blocks until onEvent handles key 40 or 41.
        waitingInput = true;
        while (waitingInput) dispatchEvent();

        // Clears both soft-key actions before the splash is erased.
        setMenuSlot(0, 0);
        setMenuSlot(1, 0);
        canvas.clearWriteBuffer();
        canvas.addFillColor(0, 0, 0);
        canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
        // labelY is the top of the bottom label row; the black strip there erases the old soft-key
        // labels.
        int labelY = canvas.getHeight() - fonts[26].getHeight() - 1;
        canvas.addRect(-offsetX, labelY - offsetY + 1, screenWidth, fonts[26].getHeight(), false, 0);
        canvas.swapBuffers();
        refreshMenuLabels();
    }

    /**
     * Redraws the sound question with texts[3] and both soft-key labels; onResume calls it while
     * the question is still pending, so the prompt comes back after an interruption.
     */
    public void drawHeader() {
        canvas.clearWriteBuffer();
        canvas.addFillColor(0, 0, 0);
        canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
        canvas.addFillColor(255, 255, 255);
        canvas.addText(0, 0, 240, 240, texts[3], 26);
        int labelY = canvas.getHeight() - fonts[26].getHeight() - 1;
        canvas.addFillColor(0, 0, 0);
        canvas.addRect(-offsetX, labelY - offsetY + 1, screenWidth, fonts[26].getHeight(), false, 0);
        canvas.addFillColor(255, 255, 255);
        canvas.addText(-offsetX + 5, labelY - offsetY + 1,
                fonts[26].stringWidth(softKeys[0]), fonts[26].getHeight(), softKeys[0], 26);
        // The right label ends 5 px from the right screen edge: screenWidth - 5 - its width,
        // shifted by -offsetX into play-area coordinates.
        canvas.addText(-offsetX + screenWidth - 5 - fonts[26].stringWidth(softKeys[1]),
                labelY - offsetY + 1, fonts[26].stringWidth(softKeys[1]),
                fonts[26].getHeight(), softKeys[1], 26);
        canvas.swapBuffers();
    }

    // 暂停
    public final void onPause() {
        // flags[3] makes the next updateGame repaint everything.
        flags[3] = true;
        if (soundPlayer != null) soundPlayer.pause();
        // A pause during play (states 10-80) opens the pause screen 140; state[1] keeps the state
        // to return to and state[17] starts on row 0.
        if (state[0] >= 10 && state[0] <= 80) {
            setMenuSlot(0, 6);
            state[1] = state[0];
            state[0] = 140;
            state[17] = 0;
        }
    }

    // 恢复
    public final void onResume() {
        // If the splash is still waiting for the sound choice, its prompt is drawn again.
        if (waitingInput) drawHeader();
        // state[35] 0 means onUpdate has not run yet, so the whole screen and the label row are
        // blanked.
        if (state[35] == 0) {
            canvas.addFillColor(0, 0, 0);
            canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            int ly = canvas.getHeight() - fonts[26].getHeight() - 1;
            canvas.addRect(-offsetX, ly - offsetY + 1, screenWidth, fonts[26].getHeight(), false, 0);
        }
        // On the pause screen audio stays paused; handleInput resumes it when play continues.
        if (state[0] != 140 && soundPlayer != null) {
            soundPlayer.resume();
        }
        // Clears the held key so no key repeat carries over from before the pause.
        state[18] = -1;
        drawStatus();
    }

    // 主循环
    public final void onUpdate() {
        canvas.clearWriteBuffer();

        // Drains every queued event before the frame's work.
        while (dispatchEvent()) { }

        // Startup steps 0 -> 4 -> 10 -> 11, one per frame.
        if (state[35] == 0) {
            state[35] = 4;
        } else if (state[35] == 4) {
            state[35] = 10;
        } else if (state[35] == 10) {
            // Phase 10 moves to 11 at once and returns without swapping buffers this frame.
            int progress = 100;
            if (progress >= 100) {
                flags[13] = false;
                state[35] = 11;
                return;
            }
        } else if (state[35] == 11) {
            // Writing the property digits into slot 0 makes the next onInit keep the saved data
            // instead of writing defaults.
            saveValue(0, parseDigits(getPropertyById(0)));
            refreshMenuLabels();
            levelSelect[0] = 0;
            levelSelect[1] = 0;
            state[24] = 0;
            // Property "r" decides the start: absent gives mode 0 (title), one character gives
            // mode 1 (title with the extras row active at choice 3), two or more gives mode 2 (a
            // result screen restored from the string).
            String stored = getProperty("r");
            int mode;
            if (stored == null) mode = 0;
            else { mode = 1; if (stored.length() >= 2) mode = 2; }
            // Mode 1 still goes on to enterState(-1) below, as the next test excludes it.
            if (mode == 1) {
                levelSelect[0] = 0; levelSelect[1] = 3; state[24] = 1;
            }
            // Only mode 2 enters this branch; modes 0 and 1 take the else.
            if (mode != 0 && mode != 1) {
                if (mode == 2) {
                    setMenuSlot(0, 0); setMenuSlot(1, 0);
                    state[0] = 110;
                    // Fixed fields: chars 0-6 score, 7-8 level, 9 all-kinds-on-target flag, 10-19
                    // best chain, 20 game mode, 21 bonus kind, so the string needs at least 22
                    // characters.
                    state[4] = parseDigits(stored.substring(0, 7));
                    state[6] = parseDigits(stored.substring(7, 9));
                    if (parseDigits(stored.substring(9, 10)) == 0) flags[0] = false;
                    else flags[0] = true;
                    state[14] = parseDigits(stored.substring(10, 20));
                    state[23] = parseDigits(stored.substring(20, 21));
                    state[8] = parseDigits(stored.substring(21, 22));
                    // Continues straight into play phase 20 at state[0] 110, the result menu.
                    state[35] = 20;
                    // Same image choice as state 90: the exact-target set, then the long-chain set
                    // when the best chain is at least 5, else the plain one.
                    if (flags[0]) buildButtons(4, true);
                    else if (state[14] + 1 >= 6) buildButtons(3, true);
                    else buildButtons(1, true);
                    stopGroupA();
                    // From level 13 outside mode 1, track 5 plays on the restored result screen.
                    if (state[6] >= 13 && state[23] != 1) playSound(5, true);
                    drawRoundInfo(3);
                }
            } else {
                // enterState(-1) leads through phase 60 to state 11000, the title loader.
                enterState(-1);
            }
        } else if (state[35] == 20) {
            // Phase 20 is normal running; updateGame does the per-state work.
            updateGame();
        } else if (state[35] == 30) {
            // Quit dialog: choice 0 stops all sound and quits, 1 closes it and repaints; -1 means
            // no choice yet.
            int choice = pollMenuChoice();
            if (choice == 0) {
                stopGroupA(); stopGroupB(); quit();
            } else if (choice == 1) {
                flags[3] = true;
                state[35] = 20;
            }
        } else if (state[35] == 40) {
            // Choice 0 returns to play, 1 stops music and goes to the title.
            int choice = pollMenuChoice();
            if (choice == 0) state[35] = 20;
            else if (choice == 1) { stopGroupA(); enterState(-1); }
        } else if (state[35] == 50) {
            // Choice 0 goes to the title, 1 draws story page type 2 and resumes.
            int choice = pollMenuChoice();
            if (choice == 0) { stopGroupA(); enterState(-1); }
            else if (choice == 1) { drawPage(2); state[35] = 20; }
        } else if (state[35] == 55) {
            // Opened from the pause menu: choice 0 resumes the player so effect 10 can sound, then
            // state 150 sends the game to the title next frame; choice 1 leaves the pause screen
            // as it was.
            int choice = pollMenuChoice();
            if (choice == 0) {
                stopGroupA(); soundPlayer.resume(); playEffect(10);
                setMenuSlot(0, 0); setMenuSlot(1, 0);
                state[0] = 150;
                repaintAll();
                state[35] = 20;
            } else if (choice == 1) state[35] = 20;
        } else if (state[35] == 60) {
            // Turns the enterState target into a screen: -1 the title loader 11000, -2 the game
            // loader 0 with state[1] 0, any other value the page loader 10900.
            if (state[37] == -1) state[0] = 11000;
            else if (state[37] == -2) { state[0] = 0; state[1] = 0; }
            else state[0] = 10900;
            state[35] = 20;
        }

        // 绘制音乐图标与底部软键标签
        if (state[35] >= 10) {
            // The sound icon shows in game states 20-90 and on the title state 11030, unless a
            // menu is open or a full repaint is pending.
            if ((state[0] >= 20 && state[0] <= 90) || state[0] == 11030) {
                if (state[34] != 10 && !flags[3]) {
                    if (state[0] == 11030) {
                        // On the title it sits 2 px in from the top-right corner of the whole
                        // screen, for a 14 px icon.
                        int offX = -offsetX + screenWidth - 14 - 2;
                        int offY = -offsetY + 2;
                        canvas.addIcon(offX, offY, (!musicOn && !effectsOn) ? 151 : 150, false, 0);
                    } else {
                        // In game it sits at x 224 inside the play area.
                        int iconX = 224;
                        int iconY = 2;
                        canvas.addIcon(iconX, iconY, (!musicOn && !effectsOn) ? 151 : 150, false, 0);
                    }
                }
            }
            // The footer strip and both soft-key labels are drawn again every frame from phase 10
            // on.
            canvas.addFillColor(0, 0, 0);
            canvas.addRect(-offsetX, contentHeight - offsetY, screenWidth, footerHeight, false, 0);
            canvas.addFillColor(255, 255, 255);
            canvas.addText(-offsetX + 5, contentHeight - offsetY + 1,
                fonts[fontHeight].stringWidth(softKeys[0]),
                footerHeight, softKeys[0], fontHeight);
            canvas.addText(-offsetX + screenWidth - 5 - fonts[fontHeight].stringWidth(softKeys[1]),
                contentHeight - offsetY + 1,
                fonts[fontHeight].stringWidth(softKeys[1]),
                footerHeight, softKeys[1], fontHeight);
        }
        canvas.swapBuffers();
        // flags[11] marks a skipped frame; on other frames flags[12] flips, which gives the HUD
        // blink. flags[9] remembers this frame's flag for onIdle, and flags[11] is cleared for the
        // next frame.
        if (!flags[11]) flags[12] = !flags[12];
        flags[9] = flags[11];
        flags[11] = false;
    }

    // 空闲回调
    public void onIdle() {
        // If the previous frame was already skipped, the frame timer is reset; otherwise the next
        // frame is marked skipped. With onIdle called every frame, board and HUD drawing thus runs
        // on alternate frames.
        if (flags[9]) resetFrameTimer();
        else flags[11] = true;
    }

    // 状态绘制（菜单模式）
    public void drawStatus() {
        // Outside a menu, play phase 20 gets a full repaint; with a menu open, the menu is drawn
        // and shown at once.
        if (state[34] == 0) {
            if (state[35] == 20) flags[3] = true;
        } else if (state[34] == 10) {
            canvas.clearWriteBuffer();
            drawMenu();
            canvas.swapBuffers();
        }
    }

    // 输入事件
    public void onEvent(int keyCode, int type) {
        // The picker acts on events whose type is not 0, while the later stages act on type 0.
        if (loadState == 0) {
            if (type != 0) {
                // Adding the list length before the modulo keeps the index non-negative, e.g.
                // index 0 of 3 becomes (0 + 3 - 1) % 3 = 2.
                if (keyCode == 30)
                    langIndex = (langIndex + languageIndexes.length - 1) % languageIndexes.length;
                else if (keyCode == 31)
                    langIndex = (langIndex + 1) % languageIndexes.length;
                else if (keyCode == 20) {
                    loadingText = languages[languageIndexes[langIndex]][2];
                    loadState = 1;
                }
            }
        } else if (waitingInput) {
            // Key 40 turns music and effects on, key 41 turns both off; both save slots 1 and 2
            // and end the splash wait.
            if (type == 0) {
                if (keyCode == 40) { musicOn = true; effectsOn = true; saveValue(1, 1); saveValue(2, 1); waitingInput = false; }
                else if (keyCode == 41) { musicOn = false; effectsOn = false; saveValue(1, 0); saveValue(2, 0); waitingInput = false; }
            }
        } else if (type == 0) {
            // While a menu is open (state[34] 10) keys only set the answer in state[36], which
            // pollMenuChoice reads on a later frame.
            if (state[34] == 10) {
                if (menuMode < 5) {
                    // A -2 menu accepts keys 20 or 42 as answer 0; a -3 menu also takes key 41 as
                    // answer 1.
                    if (state[36] == -2) {
                        if (keyCode == 20 || keyCode == 42) state[36] = 0;
                    } else if (state[36] == -3) {
                        if (keyCode == 20 || keyCode == 42) state[36] = 0;
                        else if (keyCode == 41) state[36] = 1;
                    }
                } else if (menuMode == 5) {
                    // In the two-choice list, key 20 answers with the highlighted row and keys 30
                    // and 31 toggle between the two rows.
                    if (keyCode == 20) { state[36] = menuChoice; playEffect(10); }
                    else if (keyCode == 30 || keyCode == 31) {
                        menuChoice = (menuChoice + 1) % 2;
                        playEffect(9);
                        drawMenu();
                    }
                } else if (keyCode == 20) {
                    // The boxed dialog takes only key 20, as answer 0.
                    state[36] = 0; playEffect(10);
                }
            } else {
                // Keys 40-42 are soft keys mapped through menuActions; action 0 ignores the key,
                // action 1 opens the quit dialog, and action 4 jumps to the result screen. Other
                // actions fall through to handleInput.
                if (keyCode >= 40 && keyCode <= 42) {
                    int action = menuActions[keyCode - 40];
                    if (action == 0) return;
                    if (action == 1) { showOptionMenu(0, 5); state[35] = 30; return; }
                    // Action 4 is set on the story pages (state 10200), so the soft key skips the
                    // remaining pages to state 90.
                    if (action == 4) { setMenuSlot(0, 0); setMenuSlot(1, 0); state[17] = 0; state[0] = 90; state[1] = 0; return; }
                }
                // Only play phase 20 passes keys to the game.
                if (state[35] == 20) handleInput(keyCode);
            }
        } else if (state[34] != 10 && state[35] != 0 && state[35] != 10 && state[35] == 20 && state[18] == keyCode) {
            state[18] = -1;
        }
    }

    // ================================================================
    // 状态管理
    // ================================================================

    public final void buildButtons(int screenType, boolean active) {
        // Maps image slots to resources per screen type, then restarts the screen so they load:
        // type 0 is the board, 1/3/4 result screens, 2 the title, 5 a page chosen by state[37].
        if (screenType == 0) {
            requestImage(0, 10); requestImage(1, 11); requestImage(2, 12);
            requestImage(3, 13); requestImage(5, 50); requestImage(6, 51);
            // Slots 188 and 189 are loaded only for the inactive build used by the game loader.
            if (!active) { requestImage(188, 350); requestImage(189, 351); }
            requestImage(170, 300); requestImage(171, 301); requestImage(172, 302); requestImage(173, 303);
            requestImage(179, 52);
            requestImage(28, 263); requestImage(29, 264);
            requestImage(40, 200); requestImage(41, 201); requestImage(42, 202);
            requestImage(157, 407); requestImage(158, 408);
        } else if (screenType == 1 || screenType == 3 || screenType == 4) {
            // Result and title screens first free the board image ranges, so only the new set is
            // loaded.
            unloadImages(10, 27); unloadImages(90, 107); unloadImages(130, 138);
            unloadImages(160, 168); unloadImages(157, 158);
            requestImage(0, 20);
            // Types 1, 3 and 4 differ only in slots 1-3: resources 21-23, 24-26 or 27-29.
            if (screenType == 1) {
                requestImage(1, 21); requestImage(2, 22); requestImage(3, 23);
            } else if (screenType == 3) {
                requestImage(1, 24); requestImage(2, 25); requestImage(3, 26);
            } else if (screenType == 4) {
                requestImage(1, 27); requestImage(2, 28); requestImage(3, 29);
            }
            requestImage(5, 17); requestImage(6, 16); requestImage(10, 265);
        } else if (screenType == 2) {
            unloadImages(10, 27); unloadImages(90, 107); unloadImages(130, 138);
            unloadImages(160, 168); unloadImages(157, 158);
            requestImage(0, 410); requestImage(3, 409);
            requestImage(1, 250); requestImage(2, 254); requestImage(10, 253);
        } else if (screenType == 5) {
            unloadImages(10, 27); unloadImages(90, 107); unloadImages(130, 138);
            unloadImages(160, 168); unloadImages(157, 158);
            // Page images follow the page the player picked (state[37]), with extra slots for page
            // 0 and page 3.
            if (state[37] == 0) {
                requestImage(10, 350); requestImage(11, 257);
                requestImage(40, 290); requestImage(41, 291);
            } else if (state[37] == 1) { requestImage(10, 257); }
            else if (state[37] == 2) { requestImage(10, 257); }
            else if (state[37] == 3) { requestImage(1, 250); requestImage(10, 257); }
            else if (state[37] == 4) { requestImage(10, 256); }
            else if (state[37] == 5) { requestImage(10, 255); }
        }

        // Slots 50, 70, 110, 140 and 150-156 are requested for every screen type.
        requestImage(50, 30);
        requestImage(70, 60);
        requestImage(110, 80);
        requestImage(140, 230);
        requestImage(150, 400); requestImage(151, 401);
        requestImage(152, 402); requestImage(153, 403);
        requestImage(154, 404); requestImage(155, 405);
        requestImage(156, 406);
        // Only an active build resets the frame timer, so the loading time does not count as one
        // slow frame.
        restartScreen(active);
        if (active) resetFrameTimer();
    }

    /**
     * Records the target (-2 game, -1 title, 0 and up a page) and sets phase 60; onUpdate maps it
     * to a state[0] on the next frame. Clearing state[1], state[2] and scrollOffset lets the next
     * screen start its own counters from 0.
     */
    public final void enterState(int difficulty) {
        state[37] = difficulty;
        // Drops the queued drawing of the old screen before the switch.
        canvas.rewindWriteBuffer();
        System.gc();
        setMenuSlot(0, 0); setMenuSlot(1, 0);
        state[35] = 60; state[1] = 0; state[2] = 0; scrollOffset = 0;
    }

    /**
     * Fills menuLabels for one of the dialog layouts and opens it: state[36] is set to a waiting
     * code that pollMenuChoice waits on, and state[34] 10 blocks game input and blanks the soft
     * keys.
     */
    public final void showOptionMenu(int titleId, int mode) {
        menuMode = mode; menuChoice = 0;
        menuLabels[1] = ""; menuLabels[2] = ""; menuLabels[3] = "";
        // Body lines come from paragraphs[titleId] into slots 1 onward; the code sets slots 1-3 to
        // "" first, so a shorter paragraph leaves empty lines.
        for (int i = 0; i < paragraphs[titleId].length; i++)
            menuLabels[1 + i] = paragraphs[titleId][i];
        // Default is one button labelled texts[7] in the middle slot.
        menuLabels[4] = ""; menuLabels[5] = texts[7]; menuLabels[6] = "";
        // -2 waits for a single acknowledge; mode 3 changes it to -3 for two answers, and mode 4
        // to -4.
        state[36] = -2;
        if (mode == 1) menuLabels[0] = texts[8];
        else if (mode == 2) menuLabels[0] = texts[9];
        else if (mode == 3) {
            menuLabels[0] = texts[10]; menuLabels[5] = texts[11]; menuLabels[6] = texts[12];
            state[36] = -3;
        } else if (mode == 4) { menuLabels[0] = texts[13]; menuLabels[5] = ""; state[36] = -4; }
        else if (mode == 5) { menuLabels[0] = texts[10]; menuLabels[5] = texts[11]; menuLabels[6] = texts[12]; }
        else menuLabels[0] = texts[14];
        // Marks the menu open before the labels are refreshed, so refreshMenuLabels blanks all
        // soft keys.
        state[34] = 10;
        refreshMenuLabels();
        drawMenu();
    }

    public final int pollMenuChoice() {
        // -2, -3 and -5 mean still waiting and give -1; any other value is the answer, and -4
        // reads as 0, so a mode 4 menu answers on the first poll.
        if (state[36] != -2 && state[36] != -3 && state[36] != -5) {
            // Closing the menu restores the soft-key labels and, in play phase 20, asks for a full
            // repaint to remove the menu.
            int result = (state[36] == -4) ? 0 : state[36];
            state[34] = 0;
            refreshMenuLabels();
            if (state[35] == 20) flags[3] = true;
            return result;
        }
        return -1;
    }

    public final void setMenuSlot(int slot, int action) {
        // Changing an action refreshes the labels at once.
        menuActions[slot] = action;
        refreshMenuLabels();
    }

    // ================================================================
    // 渲染绘制
    // ================================================================

    private final void drawMenu() {
        // Boxed dialog: a black 192x104 box with a white 188x100 inside, two text lines, and the
        // third line as a white label on a black 72x28 button.
        if (menuMode > 5) {
            int bh2 = 30;
            canvas.addFillColor(0, 0, 0); canvas.addRect(24, 70, 192, 104, false, 0);
            canvas.addFillColor(255, 255, 255); canvas.addRect(26, 72, 188, 100, false, 0);
            canvas.addFillColor(0, 0, 0);
            canvas.addText(0, 72, 240, bh2, menuLabels[1], 26);
            canvas.addText(0, 102, 240, bh2, menuLabels[2], 26);
            canvas.addRect(84, 133, 72, 28, false, 0);
            canvas.addFillColor(255, 255, 255);
            canvas.addText(0, 132, 240, bh2, menuLabels[3], 26);
        } else if (menuMode == 5) {
            // Rows are 30 px, starting at row 2 (y 60); each non-empty body line moves the choices
            // down one row. E.g. two body lines leave row 4, so the choices sit at y 120 and 150
            // and menuChoice 1 puts the black bar at 150.
            int row = 2; int bh2 = 30;
            canvas.addFillColor(120, 180, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            canvas.addFillColor(17, 100, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, offsetY + bh2, false, 0);
            canvas.addFillColor(255, 153, 0); canvas.addText(0, 0, 240, bh2, menuLabels[0], 26);
            canvas.addFillColor(255, 255, 255);
            // 空行不占位
            canvas.addText(0, bh2 * row, 240, bh2, menuLabels[1], 26); row += (menuLabels[1] != "" ? 1 : 0);
            canvas.addText(0, bh2 * row, 240, bh2, menuLabels[2], 26); row += (menuLabels[2] != "" ? 1 : 0);
            canvas.addText(0, bh2 * row, 240, bh2, menuLabels[3], 26); row += (menuLabels[3] != "" ? 1 : 0);
            canvas.addFillColor(0, 0, 0);
            if (menuChoice == 0) canvas.addRect(-offsetX, bh2 * row, screenWidth, bh2, false, 0);
            else canvas.addRect(-offsetX, bh2 * (row + 1), screenWidth, bh2, false, 0);
            canvas.addFillColor(255, 255, 255);
            canvas.addText(0, bh2 * row, 240, bh2, menuLabels[5], 26); row++;
            canvas.addText(0, bh2 * row, 240, bh2, menuLabels[6], 26);
        } else {
            // Three 48 px buttons at x 0, 96 and 192 on row 7 (y 210), with the body on rows 2-4.
            int bw = 48; int bh2 = 30;
            canvas.addFillColor(120, 180, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            canvas.addFillColor(17, 100, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, offsetY + bh2, false, 0);
            canvas.addRect(0, bh2 * 7, bw, bh2, false, 0);
            canvas.addRect(bw * 2, bh2 * 7, bw, bh2, false, 0);
            canvas.addRect(bw * 4, bh2 * 7, bw, bh2, false, 0);
            canvas.addFillColor(255, 153, 0);
            canvas.addText(0, 0, 240, bh2, menuLabels[0], 26);
            canvas.addText(0, bh2 * 7, bw, bh2, menuLabels[4], 26);
            canvas.addText(bw * 2, bh2 * 7, bw, bh2, menuLabels[5], 26);
            canvas.addText(bw * 4, bh2 * 7, bw, bh2, menuLabels[6], 26);
            canvas.addFillColor(255, 255, 255);
            canvas.addText(0, bh2 * 2, 240, bh2, menuLabels[1], 26);
            canvas.addText(0, bh2 * 3, 240, bh2, menuLabels[2], 26);
            canvas.addText(0, bh2 * 4, 240, bh2, menuLabels[3], 26);
        }
    }

    public final void drawProgress(int percent) {
        int barHeight = 24;
        // The bar sits at y 240 - 72 = 168; with percent 0 or below only the black strip is drawn.
        int barY = 240 - barHeight * 3;
        canvas.addFillColor(0, 0, 0);
        canvas.addRect(0, barY, 240, barHeight, false, 0);
        if (percent > 0) {
            canvas.addFillColor(255, 255, 255);
            canvas.addRect(2, barY, 236, barHeight, false, 0);
            canvas.addFillColor(0, 0, 0);
            canvas.addRect(3, barY + 1, 234, barHeight - 2, false, 0);
            canvas.addFillColor(255, 255, 255);
            // The fill is 230 * percent / 100 px wide, e.g. 50 gives 115 px.
            canvas.addRect(5, barY + 3, 230 * percent / 100, barHeight - 6, false, 0);
        }
    }

    /**
     * Outside menus each soft key shows the label for its action code; with a menu open all three
     * are blank, and any other state[34] leaves them unchanged.
     */
    private final void refreshMenuLabels() {
        switch (state[34]) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    switch (menuActions[i]) {
                        case 0: setSoftKey(i, ""); break;
                        case 1: setSoftKey(i, texts[0]); break;
                        case 2:
                            // Action 2 shows texts[1] while either sound switch is on, texts[2]
                            // when both are off.
                            if (musicOn || effectsOn) setSoftKey(i, texts[1]);
                            else setSoftKey(i, texts[2]);
                            break;
                        case 3: setSoftKey(i, texts[4]); break;
                        case 4: setSoftKey(i, texts[22]); break;
                        case 5: setSoftKey(i, texts[6]); break;
                        case 6: setSoftKey(i, texts[5]); break;
                        case 7: setSoftKey(i, texts[11]); break;
                        case 8: setSoftKey(i, texts[12]); break;
                    }
                }
                break;
            case 10:
                for (int i = 0; i < 3; i++) setSoftKey(i, "");
                break;
        }
    }

    // 按分数插入排行榜
    public final void insertScore(int score, int time) {
        // Works on the table of the current mode state[23]. The new score goes before the first
        // entry it beats, so a tie keeps the older entry ahead; lower rows shift down and rank 4
        // drops off. E.g. 30000/20000/10000/5000/2500 with 12000 gives rank 2, with 10000 and 5000
        // moving down and 2500 dropped.
        int rank = 0;
        while (rank < 5) {
            if (bestScores[state[23]][rank] >= score) {
                rank++;
                continue;
            }
            // Shifts from the bottom up so no entry is overwritten before it is copied.
            for (int k = 4; k > rank; k--) {
                bestScores[state[23]][k] = bestScores[state[23]][k - 1];
                bestTimes[state[23]][k] = bestTimes[state[23]][k - 1];
            }
            bestScores[state[23]][rank] = score;
            bestTimes[state[23]][rank] = time;
            break;
        }
        // Saves even when the score made no rank.
        saveScores();
    }

    /**
     * Writes all 30 values, using the same slot formula as onInit's load.
     */
    public final void saveScores() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                saveValue(6 + i + j * 3, bestScores[i][j]);
                saveValue(21 + i + j * 3, bestTimes[i][j]);
            }
        }
    }

    // 标题界面背景与模式选择
    private void drawBackdrop(int step) {
        // Title layout: a 20 px footer at the bottom and a header a third of the rest when both
        // images fit, else the header image's own height. E.g. contentHeight 300 leaves 280, so
        // the header is 93 px and the field 187 px.
        int footerH = 20;
        int footerY = -offsetY + contentHeight - footerH;
        int headerH = getImageHeight(3) + getImageHeight(0) < contentHeight - footerH
                ? (contentHeight - footerH) / 3 : getImageHeight(3);
        int headerY = -offsetY;
        int fieldH = contentHeight - footerH - headerH;
        int fieldY = -offsetY + headerH;
        canvas.addFillColor(1, 167, 31);
        canvas.addRect(-offsetX, fieldY, screenWidth, fieldH, false, 0);
        canvas.addFillColor(48, 200, 248);
        canvas.addRect(-offsetX, fieldY, screenWidth, fieldH / 2, false, 0);
        canvas.addIcon((240 - getImageWidth(0)) / 2, fieldY + (fieldH - getImageHeight(0)) / 2, 0, false, 0);
        canvas.addFillColor(72, 4, 4);
        canvas.addRect(-offsetX, footerY, screenWidth, footerH, false, 0);
        canvas.addIcon((240 - getImageWidth(156)) / 2, footerY, 156, false, 0);
        canvas.addFillColor(48, 200, 248);
        canvas.addRect(-offsetX, headerY, screenWidth, headerH, false, 0);
        canvas.addIcon((240 - getImageWidth(3)) / 2, headerY + (headerH - getImageHeight(3)) / 2, 3, false, 0);
        // state[20] runs 0-7, so /2 % 4 gives 0,0,1,1,2,2,3,3; mapping 3 to 1 makes the frames bob
        // 0, 1, 2, 1.
        int frame = state[20] / 2 % 4;
        if (frame == 3) frame = 1;
        // The 62 px selector is centred in 7/10 of the field when 2/5 of it is under 62 px, else
        // in its top half, and never above the field. E.g. fieldH 187: 74 >= 62, so (93 - 62) / 2
        // = 15 px down.
        int menuY = fieldY + Math.max(0, ((fieldH * 2 / 5 < 62 ? fieldH * 7 / 10 : fieldH / 2) - 62) / 2);
        // The cursor frame and the text label go to the active row; the mode row uses strip rows
        // 0-2 and the extras row is offset by 3 in both images.
        if (state[24] == 0) {
            canvas.addScaledIcon(40, menuY + 32, 0, (levelSelect[1] + 3) * 30, 160, 30, 2, false, 0);
            canvas.addScaledIcon(20, menuY, 0, frame * 30, 200, 30, 1, false, 0);
            canvas.addCenteredScaledIcon(45, menuY + 6, 151, 21, 0, levelSelect[0] * 16, 146, 16, 10, false, 0);
        } else {
            canvas.addScaledIcon(40, menuY, 0, levelSelect[0] * 30, 160, 30, 2, false, 0);
            canvas.addScaledIcon(20, menuY + 32, 0, frame * 30, 200, 30, 1, false, 0);
            canvas.addCenteredScaledIcon(45, menuY + 38, 151, 21, 0, (levelSelect[1] + 3) * 16, 146, 16, 10, false, 0);
        }
    }

    // 滚动条
    private void drawScrollbar(int x, int y, int w, int h, int top, int rows, int total) {
        canvas.addFillColor(255, 255, 255); canvas.addRect(x, y, w, h, false, 0);
        canvas.addFillColor(0, 0, 0); canvas.addRect(x + 1, y + 1, w - 2, h - 2, false, 0);
        // The thumb uses whole units of (h - 4) / total px per line; it sits at top * unit, or is
        // pinned to the bottom on the last page. E.g. h 176, 10 lines, 6 rows: unit 17, thumb 102;
        // top 3 gives y + 53, top 4 gives y + 72.
        int unit = (h - 4) / total;
        canvas.addFillColor(255, 255, 255);
        canvas.addRect(x + 2, (top < total - rows) ? (y + 2 + top * unit) : (y + h - 2 - rows * unit), w - 4, rows * unit, false, 0);
    }

    /**
     * Draws one whole page for the current page index state[22]: type 0 help, 1 and 2 picture
     * pages, 3 best scores, 4 app info, 5 options.
     */
    private final void drawPage(int type) {
        int itemHeight = 30;
        if (type == 0) {
            canvas.addFillColor(120, 180, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            canvas.addFillColor(17, 100, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, offsetY + itemHeight, false, 0);
            // Help page p takes its title from paragraphs[20 + 2p] and its body from the next
            // entry.
            int pageIdx = 20 + state[22] * 2;
            canvas.addFillColor(255, 153, 0);
            canvas.addText(0, 0 * itemHeight, 240, itemHeight, paragraphs[pageIdx][0], 26);
            int textX = 0; int textW = 240;
            // A page longer than its visible rows narrows the text to 210 px at x 6 to leave room
            // for the scrollbar.
            if (paragraphs[pageIdx + 1].length > visibleRows[state[22]]) {
                textX = 6; textW = 210;
                drawScrollbar(222, itemHeight + 2, 12, itemHeight * 6 - 4, scrollOffset, visibleRows[state[22]], paragraphs[pageIdx + 1].length);
            }
            canvas.addFillColor(255, 255, 255);
            for (int j = 0; j < Math.min(paragraphs[pageIdx + 1].length, visibleRows[state[22]]); j++) {
                canvas.addText(textX, (1 + j) * itemHeight, textW, itemHeight, paragraphs[pageIdx + 1][scrollOffset + j], 26);
            }
            // Pages 0 and 6 add a picture; page 4 restarts the animated strip from frame 0 and
            // draws it.
            if (state[22] == 0) canvas.addCenteredIcon(textX, 5 * itemHeight, textW, itemHeight * 2, 40, false, 0);
            else if (state[22] == 4) { state[1] = 0; drawCursor(0); }
            else if (state[22] == 6) canvas.addCenteredIcon(textX, 5 * itemHeight, textW, itemHeight * 2, 41, false, 0);
        } else if (type == 1) {
            canvas.addFillColor(0, 0, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            int textX = 0; int textW = 240;
            if (paragraphs[3 + state[22]].length > 3) {
                textX = 6; textW = 210;
                drawScrollbar(222, 4 * itemHeight + 2, 12, 3 * itemHeight - 4, scrollOffset, 3, paragraphs[3 + state[22]].length);
            }
            canvas.addFillColor(255, 255, 255);
            for (int j = 0; j < Math.min(paragraphs[3 + state[22]].length, 3); j++) {
                canvas.addText(textX, (4 + j) * itemHeight, textW, itemHeight, paragraphs[3 + state[22]][scrollOffset + j], 26);
            }
            // Picture pages load their image (270 + page, or 275 + page for type 2) each time they
            // are drawn.
            requestImage(0, 270 + state[22]); restartScreen(true);
            canvas.addCenteredIcon(0, 0, 240, 4 * itemHeight, 0, false, 0);
        } else if (type == 2) {
            canvas.addFillColor(0, 0, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            int textX = 0; int textW = 240;
            if (paragraphs[8 + state[22]].length > 3) {
                textX = 6; textW = 210;
                drawScrollbar(222, 4 * itemHeight + 2, 12, 3 * itemHeight - 4, scrollOffset, 3, paragraphs[8 + state[22]].length);
            }
            canvas.addFillColor(255, 255, 255);
            for (int j = 0; j < Math.min(paragraphs[8 + state[22]].length, 3); j++) {
                canvas.addText(textX, (4 + j) * itemHeight, textW, itemHeight, paragraphs[8 + state[22]][scrollOffset + j], 26);
            }
            requestImage(0, 275 + state[22]); restartScreen(true);
            canvas.addCenteredIcon(0, 0, 240, 4 * itemHeight, 0, false, 0);
        } else if (type == 3) {
            canvas.addFillColor(236, 198, 105); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            canvas.addFillColor(188, 102, 24); canvas.addRect(-offsetX, -offsetY, screenWidth, offsetY + itemHeight, false, 0);
            canvas.addCenteredScaledIcon(0, 0 * itemHeight, 240, itemHeight, 0, 0, 156, 24, 10, false, 0);
            if (state[22] == 0 || state[22] == 1) {
                for (int j = 0; j < 5; j++) {
                    int time = bestTimes[state[22]][j];
                    // Modes 0 and 1 store frames at 20 per second, e.g. 8400 is 7 min 0 s.
                    int seconds = (time / 20) % 60;
                    int minutes = time / (60 * 20);
                    canvas.addCenteredText(20, (2 + j) * itemHeight, 0, itemHeight, 0, 102, 14, 16, 14, padNumber(j + 1, 1, "0"), 10, 0);
                    canvas.addCenteredText(100, (2 + j) * itemHeight, 0, itemHeight, 0, 102, 14, 16, 14, padNumber(bestScores[state[22]][j], 7, "*"), 10, 0);
                    canvas.addCenteredText(200, (2 + j) * itemHeight, 0, itemHeight, 0, 118, 11, 16, 11,
                        new StringBuffer().append("-").append(padNumber(minutes, 2, "0")).append(" ").append(padNumber(seconds, 2, "0")).append("x").toString(), 10, 0);
                }
            } else if (state[22] == 2) {
                for (int j = 0; j < 5; j++) {
                    canvas.addCenteredText(20, (2 + j) * itemHeight, 0, itemHeight, 0, 102, 14, 16, 14, padNumber(j + 1, 1, "0"), 10, 0);
                    // Mode 2 shows its stored count as five digits instead of a time.
                    canvas.addCenteredText(100, (2 + j) * itemHeight, 0, itemHeight, 0, 102, 14, 16, 14, padNumber(bestScores[state[22]][j], 7, "*"), 10, 0);
                    canvas.addCenteredText(200, (2 + j) * itemHeight, 0, itemHeight, 0, 118, 11, 16, 11,
                        new StringBuffer().append("-").append(padNumber(bestTimes[state[22]][j], 5, "0")).append("x").toString(), 10, 0);
                }
            }
            drawCursor(3);
        } else if (type == 4) {
            canvas.addFillColor(106, 236, 105); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            canvas.addFillColor(14, 146, 86); canvas.addRect(-offsetX, -offsetY, screenWidth, offsetY + itemHeight, false, 0);
            canvas.addCenteredIcon(0, 0 * itemHeight, 240, itemHeight, 10, false, 0);
            canvas.addFillColor(255, 255, 255);
            // A built-in name and "0.0.0" are kept when reading the MIDlet-Name or MIDlet-Version
            // attribute throws.
            String name = "\u52a8\u7269\u7ba1\u7406\u5458"; String version = "0.0.0";
            try { name = getAppProperty("MIDlet-Name"); } catch (Exception ex) {}
            try { version = getAppProperty("MIDlet-Version"); } catch (Exception ex) {}
            canvas.addText(0, 2 * itemHeight, 240, itemHeight, name, 26);
            canvas.addText(0, 3 * itemHeight, 240, itemHeight, texts[20], 26);
            canvas.addText(0, 4 * itemHeight, 240, itemHeight, texts[21], 26);
            canvas.addText(0, 5 * itemHeight, 240, itemHeight, version, 26);
        } else if (type == 5) {
            canvas.addFillColor(236, 198, 105); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            canvas.addFillColor(24, 164, 188); canvas.addRect(-offsetX, -offsetY, screenWidth, offsetY + itemHeight, false, 0);
            canvas.addCenteredScaledIcon(0, 0 * itemHeight, 240, itemHeight, 0, 26, 180, 24, 10, false, 0);
            canvas.addCenteredScaledIcon(0, 2 * itemHeight, 240, itemHeight, 0, 0, 168, 26, 10, false, 0);
            // The option strip shows row 50 or 67 of image 0, depending on soundOn.
            canvas.addCenteredScaledIcon(0, 3 * itemHeight, 240, itemHeight, 0, 50 + 17 * soundOn, 180, 17, 10, false, 0);
            // The option text is drawn only if all its lines fit below row 5.
            if (paragraphs[2].length * itemHeight < contentHeight - offsetY - 5 * itemHeight) {
                canvas.addFillColor(255, 255, 255);
                int sy = 5 * itemHeight;
                for (int j = 0; j < paragraphs[2].length; j++) {
                    canvas.addText(0, sy + j * itemHeight, 240, itemHeight, paragraphs[2][j], 26);
                }
            }
        }
    }

    private final void drawCursor(int type) {
        int itemHeight = 30;
        if (type == 0) {
            if (state[22] == 4) {
                int cursorPos = state[1];
                // The animated strip cycles 8 frames through state[1]; with the secret flag set,
                // frame 7 shows frame 8 instead, the same swap used for kind 7 elsewhere.
                if (flags[10] && state[1] == 7) cursorPos = state[1] + 1;
                if (paragraphs[20 + state[22] * 2 + 1].length <= visibleRows[state[22]])
                    canvas.addCenteredScaledIcon(0, 5 * itemHeight, 240, itemHeight * 2, cursorPos * 24, 72, 24, 24, 10, false, 0);
                else
                    canvas.addCenteredScaledIcon(6, 5 * itemHeight, 210, itemHeight * 2, cursorPos * 24, 72, 24, 24, 10, false, 0);
                // Advances the strip one frame per call.
                state[1] = (state[1] + 1) % 8;
            }
            state[20] = (state[20] + 1) % 8;
            // Same bobbing as the title cursor: 0, 1, 2, 1 from state[20] in 0-7.
            int dir = state[20] / 2 % 4;
            if (dir == 3) dir = 1;
            canvas.addFillColor(120, 180, 0); canvas.addRect(0, 7 * itemHeight, 240, itemHeight, false, 0);
            // The left arrow is hidden on page 0 and the right arrow on the last page (8),
            // matching handleInput's limits.
            if (state[22] > 0) canvas.addCenteredScaledIcon(-84 - dir, 7 * itemHeight, 240, itemHeight, 0, 134, 11, 16, 11, false, 0);
            if (state[22] < 8) canvas.addCenteredScaledIcon(84 + dir, 7 * itemHeight, 240, itemHeight, 11, 134, 11, 16, 11, false, 0);
        } else if (type == 1) {
            state[20] = (state[20] + 1) % 8;
            int dir = state[20] / 2 % 4;
            if (dir == 3) dir = 1;
            canvas.addFillColor(0, 0, 0); canvas.addRect(0, 7 * itemHeight, 240, itemHeight, false, 0);
            if (state[22] > 0) canvas.addCenteredScaledIcon(-84 - dir, 7 * itemHeight, 240, itemHeight, 0, 134, 11, 16, 10, false, 0);
            // Type 1 ends at page 4, type 2 at page 11, matching handleInput.
            if (state[22] < 4) canvas.addCenteredScaledIcon(84 + dir, 7 * itemHeight, 240, itemHeight, 11, 134, 11, 16, 10, false, 0);
        } else if (type == 2) {
            state[20] = (state[20] + 1) % 8;
            int dir = state[20] / 2 % 4;
            if (dir == 3) dir = 1;
            canvas.addFillColor(0, 0, 0); canvas.addRect(0, 7 * itemHeight, 240, itemHeight, false, 0);
            if (state[22] > 0) canvas.addCenteredScaledIcon(-84 - dir, 7 * itemHeight, 240, itemHeight, 0, 134, 11, 16, 10, false, 0);
            if (state[22] < 11) canvas.addCenteredScaledIcon(84 + dir, 7 * itemHeight, 240, itemHeight, 11, 134, 11, 16, 10, false, 0);
        } else if (type == 3) {
            canvas.addFillColor(236, 198, 105); canvas.addRect(0, 1 * itemHeight, 240, itemHeight, false, 0);
            // Type 3 does not advance state[20]; state 10310 does that before each call.
            int dir = state[20] / 2 % 4;
            if (dir == 3) dir = 1;
            canvas.addCenteredScaledIcon(-88 - dir, 1 * itemHeight, 240, itemHeight, 0, 134, 11, 16, 10, false, 0);
            canvas.addCenteredScaledIcon(88 + dir, 1 * itemHeight, 240, itemHeight, 11, 134, 11, 16, 10, false, 0);
            // The title strip row is 24 + mode * 26, one row per score table.
            canvas.addCenteredScaledIcon(0, 1 * itemHeight, 240, itemHeight, 0, 24 + state[22] * 26, 156, 26, 10, false, 0);
        }
    }

    // HUD 绘制（area < 0 时全部重绘）
    private final void drawHud(int area, int column) {
        // area < 0 redraws every region; column picks side-panel rows: below 0 the panel top plus
        // all rows, 999 only the top, any other value that one row. Exceptions are swallowed, so a
        // missing image does not stop the frame.
        try {
            if (area == 0 || area < 0) {
                canvas.addFillColor(107, 25, 11);
                canvas.addRect(-offsetX, -offsetY, screenWidth, offsetY + getImageHeight(1), false, 0);
                canvas.addIcon(0, 0, 1, false, 0);
                canvas.addTextLine(8, 4, 0, 0, 10, 10, padNumber(state[4], 7, "0"), 110, 2);
                canvas.addTextLine(190, 2, 0, 0, 16, 15, new StringBuffer().append(state[6]).toString(), 70, -2);
                // One icon per remaining hint in state[38], 20 px apart from x 98.
                for (int i = 0; i < state[38]; i++) canvas.addIcon(98 + 20 * i, 1, 179, false, 0);
                canvas.addIcon((240 - getImageWidth(157)) / 2, -getImageHeight(157), 157, false, 0);
            }
            if (area == 1 || area < 0) {
                // The panel top with the target is drawn for a full redraw, or when column is
                // below 0 or 999.
                if (column < 0 || column == 999 || area < 0) {
                    canvas.addFillColor(246, 171, 0);
                    canvas.addRect(202, getImageHeight(1), screenWidth - offsetX - 202,
                        240 - getImageHeight(1) - getImageHeight(2), false, 0);
                    canvas.addIcon((240 - getImageWidth(158)) / 2, 20, 158, false, 0);
                    canvas.addIcon(202, 20, 0, false, 0);
                    // Only the last two digits are shown, e.g. mode 1's target of 100 reads "00".
                    int display = state[7];
                    while (display >= 100) display -= 100;
                    canvas.addTextLine(217, 24, 0, 0, 10, 14, padNumber(display, 2, "0"), 50, -2);
                }
                // By default rows 0-7; a single column narrows it to that row, and 999 empties the
                // range (start 0, end -1).
                int start = 0; int end = 7; int maxIdx = 7;
                if (column >= 0 && area >= 0) {
                    if (column < 999) { start = column; end = column; }
                    else { start = 0; end = -1; }
                }
                // Row 7 holds a kind only when eight kinds are in play; otherwise it shows
                // placeholder image 3.
                if (flags[2]) maxIdx = 8;
                for (int i = start; i <= end; i++) {
                    if (i < maxIdx) {
                        int displaySlot = i;
                        // With the secret flag set, kind 7 uses the images for slot 8.
                        if (flags[10] && i == 7) displaySlot = i + 1;
                        // Kinds that reached the target use the odd icon (91 + 2k) and the rest
                        // the even one (90 + 2k).
                        if (columnCounts[i] >= state[7]) canvas.addIcon(202, 44 + 22 * i, 91 + displaySlot * 2, false, 0);
                        else canvas.addIcon(202, 44 + 22 * i, 90 + displaySlot * 2, false, 0);
                        int dispVal = columnCounts[i];
                        while (dispVal >= 100) dispVal -= 100;
                        canvas.addTextLine(222, 49 + 22 * i, 0, 0, 10, 14, padNumber(dispVal, 2, "0"), 50, -2);
                    } else {
                        canvas.addIcon(202, 44 + 22 * i, 3, false, 0);
                    }
                }
            }
            if (area == 2 || area < 0) {
                canvas.addFillColor(246, 171, 0);
                canvas.addRect(-offsetX, 240 - getImageHeight(2), screenWidth, contentHeight - offsetY - 240 + getImageHeight(2), false, 0);
                canvas.addIcon(0, 220, 2, false, 0);
                // The clock is in frames at 20 per second, e.g. 6000 is 05-00.
                int seconds = (state[10] / 20) % 60;
                int minutes = state[10] / (60 * 20);
                canvas.addTextLine(193, 222, 0, 0, 10, 14,
                    new StringBuffer().append(padNumber(minutes, 2, "0")).append("-").append(padNumber(seconds, 2, "0")).toString(), 50, -2);
                // Below 200 energy the bar blinks white with flags[12], which flips on each drawn
                // frame.
                if (state[11] < 200 && flags[12]) canvas.addFillColor(255, 255, 255);
                else canvas.addFillColor(255, 255, 0);
                // Full energy 2000 maps to 180 px, e.g. 1000 gives 90 px.
                canvas.addRect(6, 224, 180 * state[11] / 2000, 10, false, 0);
                canvas.addIcon((240 - getImageWidth(158)) / 2, 20, 158, false, 0);
            }
            // Region 3 paints the board background and the strip left of it.
            if (area == 3 || area < 0) {
                canvas.addFillColor(248, 248, 184); canvas.addRect(0, 20, 202, 200, false, 0);
                canvas.addFillColor(246, 171, 0);
                canvas.addRect(-offsetX, getImageHeight(1), offsetX, 240 - getImageHeight(1) - getImageHeight(2), false, 0);
            }
            // Region 4 repaints the strip left of the board, which drawCells flags when a
            // rectangle crosses the board's left edge.
            if (area == 4 || area < 0) {
                canvas.addFillColor(246, 171, 0); canvas.addRect(-offsetX, 20, offsetX, 200, false, 0);
                canvas.addIcon((240 - getImageWidth(158)) / 2, 20, 158, false, 0);
            }
        } catch (Exception ex) {}
    }

    // 关卡结算信息绘制
    private void drawRoundInfo(int mode) {
        // mode 0-2 are the frames of the result animation with the scrolling message; mode 3 is
        // the two-choice menu with the cursor at state[17].
        canvas.addFillColor(126, 19, 4); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
        canvas.addIcon(0, 0, 0, false, 0);
        // Built once per result screen and then reused each frame.
        if (scoreText == null) scoreText = padNumber(state[4], 7, "0");
        canvas.addCenteredText(100, 214, 136, 21, 0, 0, 16, 15, 16, scoreText, 70, 0);
        int headerY = 0;
        if (mode <= 2) {
            canvas.addFillColor(0, 0, 0);
            int winW = 210;
            // The message starts at the window's right edge (x 15 + 210) and moves left as
            // marqueeOffset grows.
            canvas.addStyledText(15 + winW - marqueeOffset, 27 - headerY + 13, resultText[0], 26, 15, 0, winW, 240);
            // It wraps once the offset passes the text width plus the 210 px window.
            marqueeOffset += 3;
            if (marqueeOffset > fonts[26].stringWidth(resultText[0]) + winW) marqueeOffset = 0;
        } else {
            // Cursor x is 12 for choice 0 and 134 for choice 1; state[17] / 2 adds no height for
            // these two values.
            canvas.addScaledIcon(12 + state[17] % 2 * 122, 27 - headerY + 8 + state[17] / 2 * 22, 0, 0, 16, 16, 10, false, 0);
            canvas.addScaledIcon(32, 27 - headerY + 8, 16, (state[17] == 0) ? 0 : 16, 72, 16, 10, false, 0);
            canvas.addScaledIcon(150, 27 - headerY + 8, 88, (state[17] == 1) ? 0 : 16, 77, 16, 10, false, 0);
        }
        // One of three icons per animation frame: state 100 cycles 2, 0, 1, 0.
        if (mode == 0) canvas.addIcon(100, 77 - headerY, 3, false, 0);
        else if (mode == 1) canvas.addIcon(164, 42 - headerY, 1, false, 0);
        else if (mode >= 2) canvas.addIcon(76, 146 - headerY, 2, false, 0);
        // Extra icon when the run used no special cell and reached beyond level 10.
        if (!flags[1] && state[6] > 10) canvas.addIcon(162, 104 - headerY, 5, false, 0);
    }

    /**
     * Pause screen: clear steps (state[15]), cleared cells (state[16]), and the clock, labelled
     * texts[19] in mode 2 and texts[18] otherwise, then the two-row choice at state[17].
     */
    private final void drawPauseScreen() {
        int itemHeight = 30;
        int row = 2;
        canvas.addFillColor(120, 180, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
        canvas.addFillColor(17, 100, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, offsetY + itemHeight, false, 0);
        canvas.addFillColor(255, 153, 0); canvas.addText(0, 0 * itemHeight, 240, itemHeight, texts[15], 26);
        canvas.addFillColor(255, 255, 255);
        canvas.addText(0, row * itemHeight, 240, itemHeight,
            new StringBuffer().append(texts[16]).append(padNumber(state[15], 7, " ")).toString(), 26); row++;
        canvas.addText(0, row * itemHeight, 240, itemHeight,
            new StringBuffer().append(texts[17]).append(padNumber(state[16], 7, " ")).toString(), 26); row++;
        int seconds = (state[10] / 20) % 60;
        int minutes = state[10] / (60 * 20);
        String timeLabel = (state[23] != 2) ? new StringBuffer().append(texts[18]).append("     ").toString()
            : new StringBuffer().append(texts[19]).append("     ").toString();
        String timeText = new StringBuffer().append(timeLabel).append(padNumber(minutes, 2, "0")).append(":").append(padNumber(seconds, 2, "0")).toString();
        canvas.addText(0, row * itemHeight, 240, itemHeight, timeText, 26); row += 2;
        // Icons 28 and 29 are the two highlight states of the choice.
        canvas.addCenteredIcon(0, row * itemHeight, 240, itemHeight, 28 + state[17], false, 0);
    }

    // 奖励关结算动画帧绘制
    private final void drawSpriteState(int mode, int type) {
        // Frame of the level-6 bonus scene, driven by state[3] (0-120 in state 170); type is the
        // bonus variant. Phases: 0-19 the figure drops in, 20-39 the score slides up, 40-59 the
        // bonus panel bounces in, and after 80 the panel rises.
        int playerY = 16; int moveY = 208; int stateDy = 186;
        canvas.addFillColor(0, 0, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
        canvas.addIcon(0, 0, 187, false, 0);

        if (state[3] < 20) {
            // 16 offsets for frames 0-15; frames 16-19 add none, so the figure rests at y 16.
            int[] jumpDy = { 230, 210, 190, 170, 150, 130, 110, 90, 70, 50, 30, 10, -2, 2, -2, 0 };
            if (state[3] < jumpDy.length) playerY += jumpDy[state[3]];
        } else if (state[3] < 40) {
            // The score rises from y 228 at frame 20 to 209 at frame 39, then stays at 208.
            moveY += 20 - (state[3] - 20);
        } else if (state[3] < 60) {
            // The panel bounces in from frame 40 using 16 offsets; later frames use the base 186.
            int[] dropDy = { 54, 49, 44, 39, 34, 29, 24, 19, 14, 9, 4, -1, 2, -2, 2, 0 };
            if (state[3] - 40 < dropDy.length) stateDy += dropDy[state[3] - 40];
        }
        // After frame 80 the panel rises 10 px per frame, e.g. frame 90 puts it at 186 - 100 = 86.
        if (state[3] > 80) stateDy -= (state[3] - 80) * 10;

        // Odd tens of frames show the alternate pose, so most variants blink every 10 frames.
        int frame = state[3] / 10;
        if (type == 0) {
            if (frame % 2 == 1) canvas.addIcon(51, 64, 185, false, 0);
        } else if (type == 1) {
            if (state[3] < 80) {
                if (frame % 2 == 0) {
                    canvas.addScaledIcon(0, 56, 66, 151, 25, 27, 185, false, 0);
                } else {
                    canvas.addScaledIcon(69, 54, 0, 0, 94, 151, 185, false, 0);
                    canvas.addScaledIcon(157, 8, 40, 151, 26, 28, 185, false, 0);
                }
            } else {
                canvas.addScaledIcon(71, 46, 94, 0, 93, 158, 185, false, 0);
                canvas.addScaledIcon(101, 0, 0, 151, 40, 38, 185, false, 0);
            }
        } else if (type == 2) {
            // Variant 2 flashes at frames divisible by 15 or 18 and alternates the second sprite
            // every 2 frames.
            if (state[3] % 15 == 0 || state[3] % 18 == 0) canvas.addScaledIcon(94, 73, 0, 55, 27, 31, 185, false, 0);
            if (state[3] / 2 % 2 == 1) canvas.addScaledIcon(15, 79, 0, 0, 38, 55, 185, false, 0);
        } else if (type == 3) {
            if (frame % 2 != 0) canvas.addScaledIcon(0, 0, 0, 0, 200, 207, 185, false, 0);
            // Variant 3 moves its sprites up 4 px per frame, wrapping every 100 frames.
            canvas.addScaledIcon(200, 240 - state[3] % 100 * 4, 87, 207, 35, 35, 185, false, 0);
            canvas.addScaledIcon(20 - state[3] / 10, 240 - state[3] % 100 * 4, 0, 207, 87, 87, 185, false, 0);
            if (state[3] / 20 % 2 == 0)
                canvas.addScaledIcon(180 - state[3] % 20, 360 - state[3] % 100 * 4, 0, 207, 87, 87, 185, false, 0);
            else
                canvas.addScaledIcon(160 + state[3] % 20, 360 - state[3] % 200 * 4, 0, 207, 87, 87, 185, false, 0);
        } else if (type == 4) {
            if (state[3] < 80) {
                if (frame % 2 == 1) canvas.addScaledIcon(49, 50, 0, 0, 150, 174, 185, false, 0);
            } else {
                canvas.addScaledIcon(12, 0, 150, 0, 207, 223, 185, false, 0);
            }
        } else if (type == 5) {
            if (state[3] < 80) {
                if (frame % 2 == 1) canvas.addScaledIcon(72, 103, 0, 0, 107, 77, 185, false, 0);
            } else {
                canvas.addScaledIcon(66, 45, 107, 0, 120, 152, 185, false, 0);
            }
        } else if (type == 6) {
            // Variant 6 slides its image in from x -208 during frames 10-19, e.g. frame 15 is at
            // -104, then alternates between images 185 and 182; image 182 is loaded only for
            // variant 6.
            int fadeAt = 10;
            if (state[3] >= fadeAt && state[3] < 20) {
                int range = 20 - fadeAt;
                canvas.addScaledIcon(-208 * (range - (state[3] - fadeAt)) / range, 47, 0, 0, 208, 165, 182, false, 0);
            } else if (state[3] >= 20) {
                canvas.addScaledIcon(0, 47, 0, 0, 208, 165, 185 - frame % 2 * 3, false, 0);
            }
        } else if (type == 7) {
            if (frame % 2 == 1) canvas.addScaledIcon(87, 53, 0, 0, 82, 121, 185, false, 0);
            canvas.addScaledIcon(state[3], -20 + state[3] * 2, 0, 121, 35, 35, 185, false, 0);
            canvas.addScaledIcon(state[3] + 130, -60 + state[3] * 2, 35, 121, 28, 29, 185, false, 0);
            canvas.addScaledIcon(-state[3] + 100, -100 + state[3] * 2, 37, 151, 23, 22, 185, false, 0);
            canvas.addScaledIcon(-state[3] + 280, -180 + state[3] * 2, 0, 121, 35, 35, 185, false, 0);
            canvas.addScaledIcon(-state[3] / 2 + 220, 10 + state[3] * 2, 29, 156, 8, 8, 185, false, 0);
            canvas.addScaledIcon(state[3] - 40, -140 + state[3] * 2, 23, 156, 6, 6, 185, false, 0);
            canvas.addScaledIcon(220, 53, 18, 156, 5, 5, 185, false, 0);
        } else if (type == 8 && frame % 2 == 1) {
            canvas.addIcon(53, 41, 185, false, 0);
        }

        // 角色出现动画
        canvas.addIcon(21, playerY, 186, false, 0);

        // 关卡分数文本
        if (state[3] >= 20) {
            // Score from frame 20 on; the remaining bonus is counted into it after frame 60 by
            // state 170.
            canvas.addCenteredText(100, moveY, 136, 21, 0, 0, 19, 28, 19, padNumber(state[4], 7, "0"), 183, 0);
        }
        // bonus 图标
        if (state[3] >= 40) {
            // The bonus tier row is 15 + tier * 19 in image 184; it appears from frame 40.
            canvas.addScaledIcon(20, stateDy + 18, 0, 15 + bonusTier * 19, 85, 19, 184, false, 0);
            canvas.addScaledIcon(20, stateDy, 0, 0, 85, 15, 184, false, 0);
        }

        // 四边遮罩
        canvas.addFillColor(0, 0, 0);
        // Black bands cover everything outside the 240x240 area, so sprites moving past the edge
        // stay hidden.
        canvas.addRect(-offsetX, -offsetY, offsetX, contentHeight, false, 0);
        canvas.addRect(240, -offsetY, screenWidth - offsetX - 240, contentHeight, false, 0);
        canvas.addRect(-offsetX, -offsetY, screenWidth, offsetY, false, 0);
        canvas.addRect(-offsetX, 240, screenWidth, contentHeight - offsetY - 240, false, 0);
    }

    /**
     * Overlays on the board: type 1 the level intro, 2 level clear, 3 time up, 4 no moves. isFirst
     * loads the images and restarts the screen; later frames only draw.
     */
    private final void drawDecor(int type, boolean isFirst) {
        if (type == 1) {
            if (isFirst) {
                requestImage(7, 209);
                int colIdx = state[8];
                // Kind 7 uses image 8 when the secret flag is set, as in the HUD.
                if (flags[10] && colIdx == 7) colIdx = 8;
                // Icon of the bonus kind state[8], at resource 106 + kind * 10.
                requestImage(8, 106 + colIdx * 10);
                // Background per kind count: 14 for seven kinds, 15 for eight, 18 for eight with
                // the secret flag.
                if (flags[2]) {
                    if (flags[10]) requestImage(9, 18);
                    else requestImage(9, 15);
                } else {
                    requestImage(9, 14);
                }
                restartScreen(true);
            }
            canvas.addCenteredIcon(5, 134, 192, 0, 9, false, 0);
            // One- and two-digit level numbers use different x positions so the label stays
            // centred.
            if (state[6] < 10) {
                canvas.addCenteredScaledIcon(-13, 71, 192, 0, 0, 0, 94, 36, 7, false, 0);
                canvas.addCenteredText(57, 71, 192, 0, 0, 36, 26, 36, 26, new StringBuffer().append(state[6]).toString(), 7, 0);
            } else {
                canvas.addCenteredScaledIcon(-19, 71, 192, 0, 0, 0, 94, 36, 7, false, 0);
                canvas.addCenteredText(54, 71, 192, 0, 0, 36, 26, 36, 26, new StringBuffer().append(state[6]).toString(), 7, 0);
            }
            canvas.addIcon(131, 166, 8, false, 0);
            // Target count with a "-" prefix, drawn in font 70.
            canvas.addCenteredText(5, 128, 192, 0, 0, 0, 16, 15, 16, new StringBuffer().append("-").append(state[7]).toString(), 70, 0);
        } else if (type == 2) {
            // Types 2-4 show one full overlay image each (222, 224, 223).
            if (isFirst) { requestImage(7, 222); restartScreen(true); }
            canvas.addCenteredIcon(5, 24, 192, 192, 7, false, 0);
        } else if (type == 3) {
            if (isFirst) { requestImage(7, 224); restartScreen(true); }
            canvas.addCenteredIcon(5, 24, 192, 192, 7, false, 0);
        } else if (type == 4) {
            if (isFirst) { requestImage(7, 223); restartScreen(true); }
            canvas.addCenteredIcon(5, 24, 192, 192, 7, false, 0);
        }
    }

    // ================================================================
    // 游戏主循环
    // ================================================================

    private final void startRound() {
        // Sets up a level from state[6] and state[23]: images, kind count, bonus kind,
        // special-cell countdown, fresh board, target and the HUD, then leaves state[0] at 10 for
        // the caller to move on.
        buildButtons(0, true);
        // Mode 1 uses eight kinds on even levels; other modes from level 7.
        if (state[23] == 1) flags[2] = (state[6] % 2 == 0);
        else flags[2] = (state[6] >= 7);
        // Bonus kind for this level; matches of it score double in addScore.
        state[8] = pickRandom(true);
        // Countdown (60 + randomInt(120)) before pickRandom yields a special cell.
        state[9] = 60 + randomInt(120);
        setShowCursor(false); selectIndex(-1);
        // The cursor is hidden and the highlight cleared before the new board is built.
        shuffleBoard();
        if (state[23] == 1) {
            // Mode 1 aims for 100 of any one kind, and its tallies carry across levels.
            state[7] = 100;
        } else {
            // Other modes need level + 2 of every kind, e.g. 7 on level 5, starting from zero
            // tallies.
            state[7] = state[6] + 2;
            for (int idx = 0; idx < 8; idx++) columnCounts[idx] = 0;
        }
        // Level 1 starts a run: chain, clear and cell counts zeroed, full energy 2000, two hints,
        // and the mode-2 clock at 6000 frames (5:00) or 0 for counting up.
        if (state[6] == 1) {
            state[14] = 0; flags[0] = false; flags[1] = false;
            state[15] = 0; state[16] = 0;
            state[11] = 2000; hintsUsed = 0; state[38] = 2;
            flags[14] = false; hintActive = false;
            if (state[23] == 2) state[10] = 6000;
            else state[10] = 0;
            if (state[23] == 1) for (int idx = 0; idx < 8; idx++) columnCounts[idx] = 0;
            setDragging(false);
        } else {
            // Later levels queue 666 energy, added 100 per frame by updateGame up to the 2000 cap.
            state[12] = 666;
            // Mode 1 resets only the kinds that reached the target, so the others keep their
            // progress.
            if (state[23] == 1) for (int idx = 0; idx < 8; idx++) if (columnCounts[idx] >= state[7]) columnCounts[idx] = 0;
        }
        // Full HUD redraw, then the intro state with no held key.
        drawHud(-1, 0);
        state[0] = 10; state[1] = 0; state[18] = -1;
    }

    /**
     * Folds the pending points into the score (capped at 9999999) and records it; mode 2 stores
     * cleared cells (state[16]) in place of a time.
     */
    private final void commitScore() {
        if (state[5] > 0) {
            state[4] += state[5]; state[5] = 0;
            if (state[4] > 9999999) state[4] = 9999999;
        }
        if (state[23] == 2) insertScore(state[4], state[16]);
        else insertScore(state[4], state[10]);
    }

    private final void addEffect(int type, int row, int col, int arg) {
        // Takes the first free slot; when all 40 are busy the effect is dropped.
        for (int idx = 0; idx < 40; idx++) {
            if (effectTypes[idx] == 0) {
                effectTypes[idx] = type;
                effectData[idx][0] = 0;
                effectData[idx][1] = row; effectData[idx][2] = col; effectData[idx][3] = arg;
                return;
            }
        }
    }

    /**
     * States below 10000 are game, result and pause screens; 10000 and up are pages and the title.
     * The first part runs timers and effects, the chain after it steps the state, and the end
     * redraws dirty HUD parts.
     */
    public void updateGame() {
        if (state[0] < 10000) {
            // A pending full repaint is done first, so the rest of the frame draws over a fresh
            // screen.
            if (flags[3]) { repaintAll(); flags[3] = false; }
            // Key repeat: a new press sets state[19] to -4, so the first repeat comes after 6
            // frames and later ones every 2 frames.
            if (state[18] >= 0) {
                state[19]++;
                if (state[19] >= 2) { state[19] = 0; handleInput(state[18]); }
            }
            if (state[0] >= 20 && state[0] <= 80) {
                // Pending points move into the score in the largest step that fits, e.g. 25350
                // takes 2 steps of 10000, 5 of 1000, 3 of 100, 4 of 10 and 10 of 1, 24 frames in
                // all.
                if (state[5] > 0) {
                    if (state[5] > 10000) { state[4] += 10000; state[5] -= 10000; }
                    else if (state[5] > 1000) { state[4] += 1000; state[5] -= 1000; }
                    else if (state[5] > 100) { state[4] += 100; state[5] -= 100; }
                    else if (state[5] > 10) { state[4] += 10; state[5] -= 10; }
                    else { state[4]++; state[5]--; }
                    if (state[4] > 9999999) state[4] = 9999999;
                    // The first time the score passes 50000 in a run grants one extra hint;
                    // flags[14] blocks repeats until the next level 1.
                    if (!flags[14] && state[4] > 50000) {
                        playEffect(19); state[38]++; flags[14] = true;
                    }
                    headerDirty = true;
                }
                // Queued energy is added 100 per frame, capped at 2000.
                if (state[12] > 0) {
                    if (state[12] > 100) { state[11] += 100; state[12] -= 100; }
                    else { state[11] += state[12]; state[12] = 0; }
                    if (state[11] > 2000) state[11] = 2000;
                    bottomDirty = true;
                }
                updateAnimation();
            }
            // Score popups live 10 frames; on expiry their area is marked dirty so drawCells
            // erases them.
            for (int fi = 0; fi < 40; fi++) {
                if (effectTypes[fi] == 1) {
                    if (effectData[fi][0] >= 10) {
                        effectTypes[fi] = 0;
                        String text = new StringBuffer().append(effectData[fi][3]).toString();
                        int w = 0; int h = 0;
                        // Width is 12 px per character, e.g. "270" is 36 px, so it starts 6 px
                        // left of the 24 px cell.
                        for (int t = 0; t < text.length(); t++) w += 12;
                        h = getImageHeight(140);
                        // effectData[1] is the x grid index and [2] the y index. Cells are 24 px.
                        int colBase = 24 * effectData[fi][1] + boardX;
                        int rowBase = 24 * effectData[fi][2] + boardY;
                        addDirtyRect(colBase + (24 - w) / 2, rowBase + (24 - h) / 2, w, h);
                    }
                    effectData[fi][0]++;
                } else if (effectTypes[fi] == 3) {
                    if (effectData[fi][0] >= 10) {
                        effectTypes[fi] = 0;
                        String text = new StringBuffer().append(effectData[fi][3]).append("-").toString();
                        int w = 0; int h = 0;
                        for (int t = 0; t < text.length(); t++) w += 12;
                        // The "-" variant is 6 px wider than its characters.
                        w += 6; h = getImageHeight(140);
                        int colBase = 24 * effectData[fi][1] + boardX;
                        int rowBase = 24 * effectData[fi][2] + boardY;
                        addDirtyRect(colBase + (24 - w) / 2, rowBase + (24 - h) / 2, w, h);
                    }
                    effectData[fi][0]++;
                } else if (effectTypes[fi] == 4) {
                    // A hint flash lives 14 frames (phases 0..6 at 2 frames each). At phase 7 the
                    // slot frees and hintActive clears, so another hint can be used.
                    int phase = effectData[fi][0] / 2;
                    if (phase == 0 || phase == 2 || phase == 4 || phase == 6)
                        addDirtyRect(24 * effectData[fi][1] + boardX - 6, 24 * effectData[fi][2] + boardY - 6, 36, 36);
                    else if (phase == 3)
                        addDirtyRect(24 * effectData[fi][1] + boardX - 6, 24 * effectData[fi][2] + boardY - 6, 36, 36);
                    else if (phase != 1 && phase != 5) { effectTypes[fi] = 0; hintActive = false; }
                    effectData[fi][0]++;
                }
            }
            // The board is drawn only on frames that are not skipped, in states 20-80.
            if (!flags[11] && state[0] >= 20 && state[0] <= 80) drawCells();
            // Popups and hint flashes are drawn after the board so they sit on top.
            for (int fi = 0; fi < 40; fi++) {
                if (effectTypes[fi] == 1) {
                    if (!flags[11]) {
                        canvas.addCenteredText(24 * effectData[fi][1] + boardX, 24 * effectData[fi][2] + boardY,
                            24, 24, 0, 0, 18, 18, 12,
                            new StringBuffer().append(effectData[fi][3]).toString(), 140, 0);
                    }
                } else if (effectTypes[fi] == 3) {
                    if (!flags[11]) {
                        canvas.addCenteredText(24 * effectData[fi][1] + boardX, 24 * effectData[fi][2] + boardY,
                            24, 24, 0, 0, 18, 18, 12,
                            new StringBuffer().append(effectData[fi][3]).append("-").toString(), 140, 0);
                    }
                } else if (effectTypes[fi] == 4) {
                    int phase = effectData[fi][0] / 2;
                    int animal = effectData[fi][3];
                    if (flags[10] && animal == 7) animal++;
                    // The flash grows and shrinks over its phases with 27, 30, 33 and 36 px
                    // sprites from images 170-173, each centred on the 24 px cell.
                    if (phase == 2)
                        canvas.addScaledIcon(24 * effectData[fi][1] + boardX - 3, 24 * effectData[fi][2] + boardY - 3,
                            27 * animal, 0, 27, 27, 170, false, 0);
                    else if (phase == 0 || phase == 3 || phase == 6)
                        canvas.addScaledIcon(24 * effectData[fi][1] + boardX - 4, 24 * effectData[fi][2] + boardY - 4,
                            30 * animal, 0, 30, 30, 171, false, 0);
                    else if (phase == 4)
                        canvas.addScaledIcon(24 * effectData[fi][1] + boardX - 4, 24 * effectData[fi][2] + boardY - 4,
                            33 * animal, 0, 33, 33, 172, false, 0);
                    else if (phase == 1 || phase == 5)
                        canvas.addScaledIcon(24 * effectData[fi][1] + boardX - 6, 24 * effectData[fi][2] + boardY - 6,
                            36 * animal, 0, 36, 36, 173, false, 0);
                }
            }

            // 计时与体力消耗
            if (state[0] == 30 || state[0] == 60) {
                // Mode 2 counts down and stops at 0; other modes count up and wrap at 120000
                // frames (100 minutes at 20 per second).
                if (state[23] == 2) {
                    state[10]--; if (state[10] < 0) state[10] = 0;
                } else {
                    state[10]++; if (state[10] >= 120000) state[10] = 0;
                }
                // Drain per frame is 2 + level * 3 / 10, doubled above 400 energy, then +5% on
                // level 11 and +10% on level 12. E.g. level 12 at 1500 energy: 5, doubled to 10,
                // then 11.
                int decreaseRate = 2 + state[6] * 3 / 10;
                if (state[11] > 400) decreaseRate *= 2;
                if (state[6] == 11) decreaseRate = decreaseRate * 105 / 100;
                if (state[6] == 12) decreaseRate = decreaseRate * 110 / 100;
                state[11] -= decreaseRate;
                if (state[11] <= 0) state[11] = 0;
                bottomDirty = true;
                // Below 400 energy one random cell shakes per frame with effect 7; below 200 10
                // more and below 100 30 more, so the board shakes harder as energy runs out.
                if (state[11] < 400) { scatterCells(1); playEffect(7); }
                if (state[11] < 200) scatterCells(10);
                if (state[11] < 100) scatterCells(30);
            }
        } else {
            // Page and title screens answer a full repaint by clearing and drawing the backdrop or
            // page again.
            if (flags[3]) {
                canvas.addFillColor(0, 0, 0);
                canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
                if (state[0] >= 11000) {
                    if (state[0] >= 11030) drawBackdrop(0);
                } else if (state[0] >= 10010 && state[0] <= 10510) {
                    // Page states map to page types by (state - 10000) / 100, e.g. 10310 draws
                    // type 3.
                    drawPage((state[0] - 10000) / 100);
                }
                flags[3] = false;
            }
        }

        // State 0 loads the game: the first frame shows the loading text and requests the images,
        // later frames poll progress.
        if (state[0] == 0) {
            if (state[1] == 0) {
                stopGroupA(); setMenuSlot(0, 0); setMenuSlot(1, 0);
                canvas.addFillColor(0, 0, 0);
                canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
                canvas.addFillColor(255, 255, 255);
                canvas.addText(0, 0, 240, 240, loadingText, 26);
                buildButtons(0, false);
                state[1] = 1; state[2] = 0;
                resetFrameTimer();
            } else if (state[1] == 1) {
                int pct = getLoadProgress();
                // state[2] counts frames; if 20 frames pass with progress still at 50 or below, it
                // becomes -1 and the bar stays shown, so quick loads never show it.
                if (state[2] >= 0) {
                    if (state[2] >= 20 && pct <= 50) state[2] = -1;
                    else state[2]++;
                }
                if (state[2] == -1) drawProgress(pct);
                if (pct >= 100) {
                    // The cells are created and reset only when loading is done.
                    createCells();
                    boardX = 5; boardY = 24;
                    resetBoard(); state[0] = 10;
                }
            }
        } else if (state[0] == 10) {
            // A new run: score, pending points and queued energy zeroed, level 1.
            state[4] = 0; state[5] = 0; state[12] = 0; state[6] = 1;
            // startRound leaves state 10, so the state is set to 20 after the call.
            startRound(); state[0] = 20; state[1] = 0;
            drawDecor(1, true);
            // Track 1, 3 or 4 by game mode.
            if (state[23] == 0) playSound(1, true);
            else if (state[23] == 1) playSound(3, true);
            else playSound(4, true);
        } else if (state[0] == 20) {
            // The level intro shows for 40 frames, then the HUD is drawn, the cells appear and
            // state 21 waits 20 more frames.
            drawDecor(1, false); state[1]++;
            if (state[1] == 40) {
                drawHud(-1, 0); resetCellFlags();
                playEffect(15); state[0] = 21; state[1] = 0;
            }
        } else if (state[0] == 21) {
            state[1]++;
            // Soft key 0 becomes the pause action and the cursor is shown, opening play in state
            // 30.
            if (state[1] > 20) { setMenuSlot(0, 5); setDragging(true); state[0] = 30; }
        } else if (state[0] == 30) {
            // Play ends when energy hits 0 or the mode-2 clock hits 0; both lead to state 80.
            if (state[11] == 0 || (state[23] == 2 && state[10] == 0)) {
                setMenuSlot(0, 0); setMenuSlot(1, 0);
                state[0] = 80; state[1] = 0;
            }
        } else if (state[0] == 40) {
            // No moves left: input stops, the overlay shows for 40 frames, then state 50
            // reshuffles.
            if (state[1] == 0) {
                setMenuSlot(0, 0); setMenuSlot(1, 0);
                clearCellFlags(); setDragging(false);
                drawDecor(4, true);
            }
            drawDecor(4, false); state[1]++;
            // Redraws the board area after the overlay.
            if (state[1] >= 40) { drawHud(3, 0); state[0] = 50; state[1] = 0; }
        } else if (state[0] == 50) {
            // A new board is shuffled, and 20 frames later play resumes.
            if (state[1] == 0) { shuffleBoard(); resetCellFlags(); }
            state[1]++;
            if (state[1] >= 20) { setMenuSlot(0, 5); setDragging(true); state[0] = 30; }
        } else if (state[0] == 70) {
            // Level clear, state 70: the first frame stops input and adds the bonus for remaining
            // energy.
            if (state[1] == 0) {
                clearCellFlags(); setDragging(false);
                playEffect(12);
                // Remaining energy pays half its value, e.g. 1500 gives 750.
                state[5] += state[11] * 1000 / 2000;
                // Mode 1 adds level * 3000.
                if (state[23] == 1) state[5] += state[6] * 3000;
                drawDecor(2, true);
                state[3] = 0; variant = state[8];
            }
            drawDecor(2, false); state[1]++;
            if (state[1] >= 40) {
                // 第 6 关后进入奖励动画
                if (state[6] == 6 && state[3] == 0) {
                    // After level 6, with state[3] still 0 (the bonus scene leaves it above 120),
                    // the bonus scene in state 170 runs once before the level advances.
                    state[0] = 170;
                    if (state[5] > 0) {
                        state[4] += state[5]; state[5] = 0;
                        if (state[4] > 9999999) state[4] = 9999999;
                    }
                    // Pending points are folded in first so the bonus counts up from 10000 on its
                    // own.
                    state[5] = 10000; bonusTier = 0;
                    // hintsUsed only rises when a hint is used. So 20000 extra is paid only for
                    // a hint-free run, and 20000 more when the best chain state[14] is at least 5,
                    // giving tier 0 to 2.
                    if (hintsUsed == 0) {
                        // A hint-free run adds 20000 (tier 1), and another 20000 (tier 2) when the
                        // best chain is at least 5.
                        state[5] += 20000; bonusTier = 1;
                        if (state[14] >= 5) { state[5] += 20000; bonusTier = 2; }
                    }
                    // Bonus scene images: 187 and 185 depend on the variant, and 182 is added only
                    // for variant 6.
                    requestImage(183, 367); requestImage(184, 368);
                    requestImage(186, 369); requestImage(187, 370 + variant);
                    requestImage(185, 380 + variant);
                    if (variant == 6) requestImage(182, 389);
                    restartScreen(true);
                    return;
                }
                // The bonus images are freed before the next level.
                unloadImages(182, 187);
                drawHud(3, 0);
                // Level is capped at 99.
                if (state[6] < 99) state[6]++;
                // Past level 12 outside mode 1 the run ends as won: the score is committed and
                // enterState(2) leads through 10900 to the story pages at 10200.
                if (state[6] >= 13 && state[23] != 1) {
                    commitScore(); stopGroupA(); enterState(2); return;
                }
                startRound(); state[0] = 20; state[1] = 0;
                drawDecor(1, true);
            }
        } else if (state[0] == 80) {
            // Game over, state 80: music stops, input ends, the cells collapse, and after 60
            // frames the result screen follows.
            stopGroupA();
            if (state[1] == 0) {
                setMenuSlot(0, 0); setMenuSlot(1, 0);
                setDragging(false);
                // The time-up overlay shows only when the clock is at 0 or below.
                if (state[10] <= 0) drawDecor(3, true);
                // settleCells marks possible moves and then collapses every cell.
                settleCells(); playEffect(6);
            }
            state[1]++;
            if (state[1] < 60) {
                if (state[10] <= 0) drawDecor(3, false);
            } else if (state[1] >= 60) {
                state[0] = 90; state[1] = 0;
            }
        } else if (state[0] == 90) {
            // The result screen, state 90, commits the score unless the won run already did at
            // 1510, then loads the result images.
            if (state[1] == 0) {
                if (state[6] < 13 || state[23] == 1) commitScore();
                canvas.addFillColor(0, 0, 0);
                canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
                // The exact-target set comes first, then the long-chain set (best chain 5 or
                // more), else the plain one.
                if (flags[0]) buildButtons(4, true);
                else if (state[14] + 1 >= 6) buildButtons(3, true);
                else buildButtons(1, true);
                setMenuSlot(0, 0); setMenuSlot(1, 0);
                state[1] = 1; state[2] = 0;
                if (state[6] < 13 || state[23] == 1) stopGroupA();
            } else {
                int pct = getLoadProgress();
                if (state[2] >= 0) {
                    if (state[2] >= 20 && pct <= 50) state[2] = -1;
                    else state[2]++;
                }
                if (state[2] == -1) drawProgress(pct);
                if (pct >= 100) {
                    // Soft key 0 gets action 3 once loading ends.
                    setMenuSlot(0, 3);
                    canvas.addFillColor(0, 0, 0);
                    canvas.addRect(0, 0, 240, 240, false, 0);
                    int level = state[6]; if (level >= 12) level = 12;
                    // The message index is (level - 1) * 7 + 23 plus randomInt(7), with the level
                    // capped at 12; e.g. level 3 starts at 37.
                    level = (level - 1) * 7 + randomInt(7) + 23;
                    resultText[0] = ""; resultText[1] = "";
                    resultText[0] = texts[level];
                    state[1] = 0; state[2] = 0; state[3] = 0;
                    state[0] = 100; marqueeOffset = 0; scoreText = null;
                    if (state[6] < 13 || state[23] == 1) playSound(2, false);
                }
            }
        } else if (state[0] == 100) {
            // State 100 advances its animation frame every 2 frames through 0-3; a key sets
            // state[3], which opens the menu in 110.
            state[1]++;
            if (state[1] % 2 == 0) state[2] = (state[2] + 1) % 4;
            if (state[2] == 0) drawRoundInfo(2);
            else if (state[2] == 1 || state[2] == 3) drawRoundInfo(0);
            else if (state[2] == 2) drawRoundInfo(1);
            // state[3] is the key flag here; state 90 zeroed it before this state started.
            if (state[3] != 0) {
                setMenuSlot(0, 0); setMenuSlot(1, 0);
                state[17] = 0; state[0] = 110; drawRoundInfo(3);
            }
        } else if (state[0] == 110) {
            drawRoundInfo(3);
        } else if (state[0] == 140) {
            drawPauseScreen();
        } else if (state[0] == 150) {
            // State 150 goes to the title and returns at once so nothing else draws this frame.
            enterState(-1);
            return;
        } else if (state[0] == 160) {
            // State 160 restarts a game through the game loader.
            enterState(-2);
            return;
        } else if (state[0] == 170) {
            // The bonus scene runs 120 frames; from frame 61 pending bonus is counted into the
            // score with the same steps as in play.
            drawSpriteState(0, variant);
            state[3]++;
            if (state[3] > 60 && state[5] > 0) {
                if (state[5] > 10000) { state[4] += 10000; state[5] -= 10000; }
                else if (state[5] > 1000) { state[4] += 1000; state[5] -= 1000; }
                else if (state[5] > 100) { state[4] += 100; state[5] -= 100; }
                else if (state[5] > 10) { state[4] += 10; state[5] -= 10; }
                else { state[4]++; state[5]--; }
                if (state[4] > 9999999) state[4] = 9999999;
            }
            // Back to state 70 with state[3] above 120, so the level-6 test does not start the
            // scene again and the level advances.
            if (state[3] > 120) { state[0] = 70; canvas.addFillColor(0, 0, 0); canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0); }
        } else if (state[0] == 11000) {
            // Title loader: the secret flag and its key progress start over on each visit.
            flags[10] = false; state[21] = 0;
            setMenuSlot(0, 0); setMenuSlot(1, 0);
            canvas.addFillColor(0, 0, 0);
            canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            stopGroupA(); buildButtons(2, true);
            state[0] = 11010; state[1] = 0; state[2] = 0;
        }

        // Waits for the title images like the game loader; with flags[13] set it also waits at
        // least 40 frames.
        if (state[0] == 11010) {
            int pct = getLoadProgress();
            if (state[2] >= 0) {
                if (state[2] >= 20 && pct <= 50) state[2] = -1;
                else state[2]++;
            }
            if (state[2] == -1) drawProgress(pct);
            state[1]++;
            // The short sleep before the title starts comes after the load is complete.
            if (pct >= 100 && (!flags[13] || state[1] >= 40)) {
                sleep(200L); flags[13] = false;
                setMenuSlot(0, 1); setMenuSlot(1, 0);
                playSound(0, true); state[20] = 0;
                state[0] = 11030; drawBackdrop(0);
            }
        } else if (state[0] == 11030) {
            // Each title frame advances the cursor bob and redraws the backdrop.
            state[20] = (state[20] + 1) % 8; drawBackdrop(1);
        } else if (state[0] == 10900) {
            // Page loader: loads the images for page state[37] and moves to 10910.
            stopGroupA();
            setMenuSlot(0, 0); setMenuSlot(1, 0);
            canvas.addFillColor(0, 0, 0);
            canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
            buildButtons(5, true); canvas.suppressInput(); drawStatus();
            state[0] = 10910; state[2] = 0; resetFrameTimer();
        }

        // Same progress-bar rule as the other loaders.
        if (state[0] == 10910) {
            int pct = getLoadProgress();
            if (state[2] >= 0) {
                if (state[2] >= 20 && pct <= 50) state[2] = -1;
                else state[2]++;
            }
            if (state[2] == -1) drawProgress(pct);
            if (pct >= 100) {
                // The page number becomes a state: 0 -> 10000 help, 1 -> 10100, 2 -> 10200, 3 ->
                // 10300 scores, 4 -> 10400 info, 5 -> 10500 options.
                sleep(200L); state[0] = state[37] * 100 + 10000;
                state[22] = 0;
                // Pages 0 and 3 play track 1; the others track 5.
                if (state[37] != 0 && state[37] != 3) {
                    playSound(5, true); canvas.suppressInput(); drawStatus();
                } else {
                    playSound(1, true); canvas.suppressInput(); drawStatus();
                }
            }
        }

        // Each x00 state draws its page once and moves to x10, which only animates or waits for
        // keys.
        if (state[0] == 10000) {
            setMenuSlot(0, 6); drawPage(0); state[0] = 10010; state[20] = 0;
        } else if (state[0] == 10010) {
            drawCursor(0);
        } else if (state[0] == 10100) {
            setMenuSlot(0, 6); drawPage(1); state[0] = 10110; state[20] = 0;
        } else if (state[0] == 10110) {
            drawCursor(1);
        } else if (state[0] == 10200) {
            setMenuSlot(0, 4); drawPage(2); state[0] = 10210; state[20] = 0;
        } else if (state[0] == 10210) {
            drawCursor(2);
        } else if (state[0] == 10300) {
            setMenuSlot(0, 6); drawPage(3); state[0] = 10310; state[20] = 0;
        } else if (state[0] == 10310) {
            state[20] = (state[20] + 1) % 8; drawCursor(3);
        } else if (state[0] == 10400) {
            setMenuSlot(0, 6); drawPage(4); state[0] = 10410;
        } else if (state[0] == 10500) {
            setMenuSlot(0, 6); drawPage(5); state[0] = 10510;
        }

        // Dirty HUD parts are redrawn last so they cover any board rectangle that overlapped them.
        if (state[0] < 10000 && !flags[11]) {
            if (headerDirty) { drawHud(0, 0); headerDirty = false; }
            if (bottomDirty) { drawHud(2, 0); bottomDirty = false; }
            if (sideDirty) { drawHud(1, -1); sideDirty = false; }
            if (panelDirty) { drawHud(4, 0); panelDirty = false; }
        }
    }

    // 按键处理
    public void handleInput(int keyCode) {
        // Key 44 flips both sound switches from any screen and saves them; handling then continues
        // below.
        if (keyCode == 44) {
            toggleMusic();
            saveValue(1, musicOn ? 1 : 0);
            saveValue(2, effectsOn ? 1 : 0);
            canvas.suppressInput();
            drawStatus();
        }
        // Set when the last secret key lands, so that key does not also play effect 9, which would
        // stop effect 12 through playEffect's stop of the effect group.
        int secretUnlocked = 0;
        // Title states check the secret sequence on every key before the title handles it; keys 30
        // and 31 in the sequence also switch rows.
        if (state[0] >= 11000) {
            // Each key must match the next entry in secretKeys. The full sequence sets
            // flags[10]. A wrong key parks state[21] at 9999, which blocks the sequence until
            // state 11000 resets it to 0.
            if (state[21] < secretKeys.length) {
                if (keyCode == secretKeys[state[21]]) {
                    state[21]++;
                    if (state[21] == secretKeys.length) {
                        flags[10] = true; playEffect(12); secretUnlocked = 1;
                    }
                } else {
                    // 9999 is past the table, so no later key is checked until state 11000 sets 0
                    // again.
                    state[21] = 9999;
                }
            }
            if (state[0] == 11030) {
                // Keys 30 and 31 switch between the mode row and the extras row.
                if (keyCode == 30 || keyCode == 31) {
                    if (secretUnlocked == 0) playEffect(9);
                    state[24] = 1 - state[24];
                }
                // Keys 32 and 33 step the active row's choice with wraparound; choice 3 is skipped
                // both ways. E.g. extras choice 2 with key 33 becomes 4, and at the bound key 33
                // wraps to 0.
                if (keyCode == 32) {
                    levelSelect[state[24]]--; playEffect(9);
                    if (levelSelect[state[24]] < 0) levelSelect[state[24]] = maxChoices[state[24]];
                    if (levelSelect[state[24]] == 3) levelSelect[state[24]]--;
                } else if (keyCode == 33) {
                    levelSelect[state[24]]++; playEffect(9);
                    if (levelSelect[state[24]] > maxChoices[state[24]]) levelSelect[state[24]] = 0;
                    if (levelSelect[state[24]] == 3) levelSelect[state[24]]++;
                } else if (keyCode == 20) {
                    // On the mode row, key 20 stores game mode 0, 1 or 2 in state[23] and starts
                    // the game loader.
                    if (state[24] == 0) {
                        if (levelSelect[0] == 0) { setMenuSlot(0, 0); setMenuSlot(1, 0); state[23] = 0; stopGroupA(); playEffect(10); enterState(-2); return; }
                        if (levelSelect[0] == 1) { setMenuSlot(0, 0); setMenuSlot(1, 0); state[23] = 1; stopGroupA(); playEffect(10); enterState(-2); return; }
                        if (levelSelect[0] == 2) { setMenuSlot(0, 0); setMenuSlot(1, 0); state[23] = 2; stopGroupA(); playEffect(10); enterState(-2); return; }
                    } else {
                        // On the extras row, key 20 opens a page: 0 help, 1 pictures, 2 scores
                        // (page 3), 5 info (page 4), 4 options (page 5).
                        if (levelSelect[1] == 0) { stopGroupA(); playEffect(10); enterState(0); return; }
                        if (levelSelect[1] == 1) { stopGroupA(); playEffect(10); enterState(1); return; }
                        if (levelSelect[1] == 2) { stopGroupA(); playEffect(10); enterState(3); return; }
                        if (levelSelect[1] == 5) { stopGroupA(); playEffect(10); enterState(4); return; }
                        // Choice 6 only sets showPopup.
                        if (levelSelect[1] == 6) { showPopup = true; }
                        else if (levelSelect[1] == 4) { stopGroupA(); playEffect(10); enterState(5); return; }
                    }
                }
            }
        } else if (state[0] >= 10000) {
            // Help pages: 32/33 change page, 20 goes forward and leaves after page 8, 40 leaves,
            // and 30/31 scroll long pages.
            if (state[0] == 10010) {
                if (keyCode == 32) {
                    if (state[22] > 0) { state[22]--; scrollOffset = 0; drawPage(0); playEffect(9); }
                } else if (keyCode == 33) {
                    if (state[22] < 8) { state[22]++; scrollOffset = 0; drawPage(0); playEffect(9); }
                } else if (keyCode == 20) {
                    if (state[22] >= 8) { stopGroupA(); playEffect(10); enterState(-1); return; }
                    state[22]++; scrollOffset = 0; drawPage(0); playEffect(9);
                } else if (keyCode == 40) {
                    enterState(-1); return;
                } else if (keyCode == 30 && paragraphs[20 + state[22] * 2 + 1].length > visibleRows[state[22]]) {
                    // Scrolling stays within 0 and lines - visible rows, e.g. 9 lines with 6
                    // visible allow offsets 0-3.
                    scrollOffset = Math.max(scrollOffset - 1, 0); drawPage(0);
                } else if (keyCode == 31 && paragraphs[20 + state[22] * 2 + 1].length > visibleRows[state[22]]) {
                    // Uses the same limit that drawPage uses for its rows.
                    scrollOffset = Math.min(scrollOffset + 1, paragraphs[20 + state[22] * 2 + 1].length - visibleRows[state[22]]); drawPage(0);
                }
            }
            if (state[0] == 10110) {
                if (keyCode == 32) {
                    if (state[22] > 0) { state[22]--; scrollOffset = 0; drawPage(1); playEffect(9); }
                } else if (keyCode == 33) {
                    if (state[22] < 4) { state[22]++; scrollOffset = 0; drawPage(1); playEffect(9); }
                } else if (keyCode == 20) {
                    if (state[22] >= 4) { stopGroupA(); playEffect(10); enterState(-1); return; }
                    state[22]++; scrollOffset = 0; drawPage(1); playEffect(9);
                } else if (keyCode == 40) {
                    enterState(-1); return;
                } else if (keyCode == 30 && paragraphs[3 + state[22]].length > 3) {
                    scrollOffset = Math.max(scrollOffset - 1, 0); drawPage(1);
                } else if (keyCode == 31 && paragraphs[3 + state[22]].length > 3) {
                    scrollOffset = Math.min(scrollOffset + 1, paragraphs[3 + state[22]].length - 3); drawPage(1);
                }
            }
            if (state[0] == 10210) {
                if (keyCode == 32) {
                    if (state[22] > 0) { state[22]--; scrollOffset = 0; drawPage(2); playEffect(9); }
                } else if (keyCode == 33) {
                    if (state[22] < 11) { state[22]++; scrollOffset = 0; drawPage(2); playEffect(9); }
                } else if (keyCode == 20) {
                    // Key 20 on the last story page (11) goes to result state 90, the same as
                    // soft-key action 4.
                    if (state[22] >= 11) { setMenuSlot(0, 0); setMenuSlot(1, 0); state[17] = 0; state[0] = 90; state[1] = 0; return; }
                    state[22]++; scrollOffset = 0; drawPage(2); playEffect(9);
                } else if (keyCode == 30 && paragraphs[8 + state[22]].length > 3) {
                    scrollOffset = Math.max(scrollOffset - 1, 0); drawPage(2);
                } else if (keyCode == 31 && paragraphs[8 + state[22]].length > 3) {
                    scrollOffset = Math.min(scrollOffset + 1, paragraphs[8 + state[22]].length - 3); drawPage(2);
                }
            }
            // Score tables cycle through modes 0-2 in both directions; 40 leaves.
            if (state[0] == 10310) {
                if (keyCode == 32) { state[22]--; if (state[22] < 0) state[22] = 2; drawPage(3); playEffect(9); }
                else if (keyCode == 33 || keyCode == 20) { state[22]++; if (state[22] > 2) state[22] = 0; drawPage(3); playEffect(9); }
                else if (keyCode == 40) { enterState(-1); return; }
            }
            if (state[0] == 10410) {
                if (keyCode == 40 || keyCode == 20) { enterState(-1); return; }
            }
            if (state[0] == 10510) {
                // Keys 32 and 33 both flip the option; 40 or 20 save it to slot 36 and leave.
                if (keyCode == 32) { soundOn = (soundOn + 1) % 2; drawPage(5); playEffect(9); }
                else if (keyCode == 33) { soundOn = (soundOn + 1) % 2; drawPage(5); playEffect(9); }
                if (keyCode == 40 || keyCode == 20) { saveValue(36, soundOn); enterState(-1); return; }
            }
        } else if (state[0] >= 10 && state[0] <= 80) {
            // In play, key 40 pauses: the state is kept in state[1] and the player paused until
            // the pause screen resumes.
            if (keyCode == 40) { setMenuSlot(0, 6); state[1] = state[0]; state[0] = 140; state[17] = 0; soundPlayer.pause(); }
            // 使用提示道具：标出所有可移动的方块
            if (keyCode == 1 && !hintActive && state[0] == 30 && state[38] > 0) {
                // A hint needs state 30, no flash running, and a hint left; it flashes every
                // settled normal cell that the last markMoves marked.
                playEffect(7);
                for (int t = 0; t < 8; t++) for (int c = 0; c < 8; c++) {
                    Cell cell = cells[t][c];
                    if (cell.hinted && cell.status == 10 && cell.kind >= 0 && cell.kind < 8) addEffect(4, t, c, cell.kind);
                }
                // Using a hint queues a header redraw for the smaller hint count.
                state[38]--; hintsUsed++; headerDirty = true; hintActive = true;
            }
            // Board keys are taken in state 30; during clears (state 60) soundOn 1 takes all keys
            // and soundOn 0 all but 20.
            if (state[0] == 30 || (soundOn == 0 && state[0] == 60 && keyCode != 20) || (soundOn == 1 && state[0] == 60)) {
                // A new direction key starts the repeat with the 6-frame delay; repeats keep
                // state[18] the same, so the delay is not restarted.
                if (keyCode >= 30 && keyCode <= 33 && state[18] != keyCode) { state[19] = -4; state[18] = keyCode; }
                onKey(keyCode);
            }
        } else if (state[0] == 140) {
            // Key 40 resumes straight into the saved state; keys 30 and 31 move between the two
            // rows.
            if (keyCode == 40) { soundPlayer.resume(); setMenuSlot(0, 5); state[0] = state[1]; repaintAll(); }
            if (keyCode == 30) { state[17]--; playEffect(9); if (state[17] < 0) state[17] = 1; }
            else if (keyCode == 31) { state[17]++; playEffect(9); if (state[17] > 1) state[17] = 0; }
            else if (keyCode == 20) {
                // Row 0 resumes; row 1 opens the quit dialog and phase 55.
                if (state[17] == 0) { soundPlayer.resume(); playEffect(10); setMenuSlot(0, 5); state[0] = state[1]; repaintAll(); }
                else if (state[17] == 1) { showOptionMenu(1, 5); state[35] = 55; }
            }
        } else if (state[0] == 100) {
            // Either key ends the result animation on the next frame.
            if (keyCode == 20 || keyCode == 40) { state[3] = 1; playEffect(10); }
        } else if (state[0] == 110) {
            // Keys 32 and 33 both toggle the two choices.
            if (keyCode == 32) { playEffect(9); state[17]++; state[17] %= 2; }
            else if (keyCode == 33) { playEffect(9); state[17]++; state[17] %= 2; }
            else if (keyCode == 20) {
                // Choice 0 leads to 160, a new game; choice 1 to 150, the title.
                if (state[17] == 0) { stopGroupA(); playEffect(10); state[0] = 160; }
                else if (state[17] == 1) { stopGroupA(); playEffect(10); state[0] = 150; }
            }
        }
    }

    /**
     * Clears the screen and redraws the current state from scratch; in game states the board is
     * marked fully dirty and every HUD flag is raised, so the rest of the frame repaints them.
     */
    public void repaintAll() {
        canvas.addFillColor(0, 0, 0);
        canvas.addRect(-offsetX, -offsetY, screenWidth, contentHeight, false, 0);
        if (state[0] >= 10 && state[0] <= 80) {
            drawHud(3, 0);
            redrawBoard();
            headerDirty = true; bottomDirty = true; sideDirty = true; panelDirty = true;
        }
        if (state[0] == 100) drawRoundInfo(0);
        if (state[0] == 110) drawRoundInfo(3);
        if (state[0] == 140) drawPauseScreen();
    }

    /**
     * Reports the flag set by the secret key sequence.
     */
    public boolean isUnlocked() { return flags[10]; }

    // 返回 -1 表示生成特殊方块
    public int pickRandom(boolean forced) {
        // An unforced call counts the special-cell countdown down; at 0 it rearms with 60 +
        // randomInt(120) and returns -1. Forced calls skip the countdown and always return a
        // normal kind.
        if (!forced) {
            state[9]--;
            if (state[9] <= 0) { state[9] = 60 + randomInt(120); return -1; }
        }
        // Kinds 0-6, or 0-7 when eight kinds are in play.
        int range = 7;
        if (flags[2]) range++;
        return randomInt(range);
    }

    /**
     * Hooks called from startSwap and updateAnimation; they do nothing here.
     */
    public void onSwapStart(int col, int row, int dir) {}
    public void onSwapEnd() {}

    /**
     * Starts a cascade: chain count state[13] goes to 0, the clear-step count rises, and the game
     * waits in state 60 until the board settles.
     */
    public void beginClear() {
        if (suppressEvent) suppressEvent = false;
        else playEffect(13);
        // state[15] counts every clear step of the run, shown on the pause screen.
        state[13] = 0; state[15]++;
        state[0] = 60; state[1] = 0;
    }

    /**
     * Each further step of a cascade raises the chain; the sound comes from chainEffects by chain,
     * with chains past the table's end using its last entry.
     */
    public void continueClear() {
        if (state[0] == 60) { state[13]++; state[15]++; }
        if (suppressEvent) suppressEvent = false;
        else playEffect(chainEffects[Math.min(state[13], chainEffects.length - 1)]);
    }

    /**
     * Runs once the board settles after clears: it records the best chain, checks the level goal,
     * and returns to play.
     */
    public void checkBoard() {
        if (state[0] == 60) {
            // The best chain of the run feeds the result image choice and the level-6 bonus.
            if (state[13] > state[14]) state[14] = state[13];
            int others = 0; int lastIdx = 0; int totalCols = 7;
            if (flags[2]) totalCols++;
            // Mode 1 clears the level as soon as any kind reaches the target; 100 keeps the
            // single-kind hint below from firing.
            if (state[23] == 1) {
                others = 100;
                for (int i = 0; i < totalCols; i++) if (columnCounts[i] >= state[7]) { others = 0; break; }
            } else {
                for (int i = 0; i < totalCols; i++) {
                    if (columnCounts[i] < state[7]) {
                        others++;
                        lastIdx = i;
                    }
                }
            }
            // Goal met: input stops and state 70 handles the clear.
            if (others == 0) {
                setMenuSlot(0, 0); setMenuSlot(1, 0);
                state[0] = 70; state[1] = 0;
                // The exact-target flag is set when every kind ended exactly on the target, and
                // stays set for the run once set.
                if (!flags[0]) {
                    flags[0] = true;
                    for (int i = 0; i < totalCols; i++) if (columnCounts[i] != state[7]) { flags[0] = false; break; }
                }
                return;
            }
            // With one kind left, it is highlighted and effect 8 plays, but only when the
            // highlight changes.
            if (others == 1) { if (selectIndex(lastIdx)) playEffect(8); }
            state[0] = 30; state[1] = 0;
        }
    }

    /**
     * Awards points for one run of len cells: level * 30 times (chain + 1 + (len - 3)^2), doubled
     * for the bonus kind.
     */
    public void addScore(int col, int row, int len, int color) {
        int base = state[6] * 30;
        int bonus = len - 3;
        // E.g. level 2, chain 0, length 4 gives 60 * (1 + 1) = 120.
        int score = base * (state[13] + 1 + bonus * bonus);
        // The bonus-kind popup shows the value before doubling, with the "-" suffix; the score
        // gets twice that.
        if (state[8] == color) { addEffect(3, col, row, score); score *= 2; }
        else addEffect(1, col, row, score);
        state[5] += score;
    }

    public void onCellCleared(int col, int row) {}

    /**
     * The first argument is a cell kind; the special kind (100) is skipped by the < 8 test.
     */
    public void addBonus(int col, int count) {
        if (col < 8) {
            // Each cleared cell adds to its kind's tally and the run's cell count, redraws that
            // panel row, and queues 100 energy.
            columnCounts[col] += count; state[16] += count;
            drawHud(1, col); state[12] += 100 * count;
        }
    }

    /**
     * A special cell fires: it plays its own sound, tells the next clear to stay quiet, turns into
     * a random kind and clears all cells of that kind.
     */
    public void onCellMatched(Cell cell) {
        suppressEvent = true;
        playEffect(19);
        spawnCell(cell);
        flags[1] = true;
    }

    /**
     * Called from updateAnimation when the settled board has no moves; unless the level is already
     * cleared, it pays level * 1000 and moves to state 40 for a reshuffle.
     */
    public void onLevelClear() {
        if (state[0] != 70) { playEffect(11); state[5] += state[6] * 1000; state[0] = 40; state[1] = 0; }
    }

    /**
     * Makes the 64 Cell objects; resetBoard and shuffleBoard then reuse them.
     */
    public void createCells() {
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) cells[i][j] = new Cell();
    }

    public final void resetBoard() {
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) {
            Cell cell = cells[i][j];
            // Each cell's pixel position is 24 times its grid index.
            cell.x = i * 24; cell.y = j * 24; cell.init(this);
        }
        // Cursor starts at (4, 4), with no selection, no swap and no cascade running.
        state[26] = 4; state[27] = 4; flags[5] = false;
        state[31] = 0; state[25] = 0; showCursor = false;
        highlightIndex = -1; needsRefresh = false; lineClearPending = false;
        pendingCell = null;
    }

    /**
     * Marks the whole 8 x 24 = 192 px board dirty.
     */
    public void redrawBoard() { addDirtyRect(boardX, boardY, 192, 192); }

    public final void addDirtyRect(int x, int y, int w, int h) {
        // At most 40 rectangles are queued; on overflow the count stays at 40, which drawCells
        // treats as a whole-board redraw.
        if (state[33] >= 40) return;
        dirtyRects[state[33]][0] = x; dirtyRects[state[33]][1] = y;
        dirtyRects[state[33]][2] = w; dirtyRects[state[33]][3] = h;
        state[33]++;
    }

    /**
     * Marks the old cursor area dirty, drops any selection, and wraps the new position around the
     * edges: -1 becomes 7 and 8 becomes 0.
     */
    public final void moveCursor(int col, int row) {
        addDirtyRect(boardX + state[26] * 24 - 3, boardY + state[27] * 24 - 3,
            getImageWidth(5), getImageHeight(5));
        setSelecting(false);
        if (col < 0) col = 7;
        if (row < 0) row = 7;
        if (col >= 8) col = 0;
        if (row >= 8) row = 0;
        state[26] = col; state[27] = row;
    }

    /**
     * A selection can start only on a settled cell (status 10); false always drops it.
     */
    public final void setSelecting(boolean flag) {
        if (flag) {
            if (state[26] >= 0 && state[27] >= 0 && state[26] < 8 && state[27] < 8) {
                if (cells[state[26]][state[27]].status == 10) flags[5] = true;
                else flags[5] = false;
            }
        } else flags[5] = false;
    }

    /**
     * Acts only on a change; turning the cursor off marks its area dirty so it is erased.
     */
    public final void setDragging(boolean flag) {
        if (flags[4] != flag) {
            flags[4] = flag;
            if (!flags[4]) addDirtyRect(boardX + state[26] * 24 - 3, boardY + state[27] * 24 - 3,
                getImageWidth(5), getImageHeight(5));
        }
    }

    /**
     * A change redraws the whole board.
     */
    public final void setShowCursor(boolean flag) {
        if (flag != showCursor) { showCursor = flag; redrawBoard(); }
    }

    /**
     * Returns true only when the highlight changed to a kind 0 or above, so callers play their
     * sound once.
     */
    public final boolean selectIndex(int idx) {
        if (highlightIndex != idx) {
            highlightIndex = idx; redrawBoard();
            if (idx >= 0) return true;
        }
        return false;
    }

    /**
     * With mayRepeat false and fewer than two special cells on the board, the countdown may make
     * this cell special (kind 100); with mayRepeat true, or two specials present, the kind is
     * always normal.
     */
    public final void assignColor(Cell cell, boolean mayRepeat) {
        if (!mayRepeat) {
            int count = 0;
            for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++)
                if (cells[i][j].kind == 100) count++;
            if (count >= 2) mayRepeat = true;
        }
        int color = pickRandom(mayRepeat);
        if (color >= 0) cell.kind = color;
        else cell.kind = 100;
    }

    // 生成无现成三连的棋盘；无可行步时最多重试 4 次
    public final void shuffleBoard() {
        // Lays out a board with no ready-made three-in-a-row; when the result has no possible move
        // it starts over, for at most 5 layouts.
        int tries = 0;
        do {
            for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) {
                cells[i][j].resetOffsets();
                // Cells are marked settled during the fill so findMatches checks placed cells,
                // while the unfilled ones (kind -1) are skipped.
                cells[i][j].status = 10;
                cells[i][j].kind = -1;
            }
            for (int i = 0; i < 8; i++) {
                int j = 0;
                while (j < 8) {
                    Cell cell = cells[i][j];
                    boolean mr = false;
                    // Rerolls until the new cell makes no match; rerolls pass true, so they never
                    // produce a special cell.
                    for (;;) {
                        assignColor(cell, mr);
                        if (findMatches() == 0) break;
                        mr = true;
                    }
                    j++;
                }
            }
            // Status 0 leaves every cell unsettled until resetCellFlags makes them appear.
            for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) cells[i][j].status = 0;
        } while (++tries <= 4 && markMoves());
    }

    public final void resetCellFlags() {
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) cells[i][j].appear();
    }

    public final void clearCellFlags() {
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) cells[i][j].freeze();
    }

    /**
     * Marks possible moves before the cells collapse at game over.
     */
    public final void settleCells() {
        markMoves();
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) cells[i][j].collapse();
    }

    /**
     * Picks count random cells, which may repeat, and shakes each.
     */
    public final void scatterCells(int count) {
        for (int i = 0; i < count; i++) {
            int c = randomInt(8); int r = randomInt(8);
            cells[c][r].shake();
        }
    }

    /**
     * Sets matched on every cell that lies in a run of 3 or more settled cells of its kind,
     * horizontal or vertical, and returns how many.
     */
    public final int findMatches() {
        int count = 0;
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) {
            Cell cell = cells[i][j];
            cell.matched = false;
            // Empty (below 0), special (above 99) and unsettled cells never match.
            if (cell.kind < 0 || cell.kind > 99 || cell.status != 10) continue;
            // 水平
            int len = 1;
            // Counting stops at 3, which is enough to prove a match; an end cell of a run of 3
            // sees its two neighbours on one side.
            for (int k = i - 1; k >= 0 && len < 3 && cells[k][j].kind == cell.kind && cells[k][j].status == 10; k--, len++) {}
            for (int k = i + 1; k < 8 && len < 3 && cells[k][j].kind == cell.kind && cells[k][j].status == 10; k++, len++) {}
            // A horizontal match skips the vertical test, so each cell is counted once.
            if (len >= 3) { cell.matched = true; count++; continue; }
            // 垂直
            len = 1;
            for (int k = j - 1; k >= 0 && len < 3 && cells[i][k].kind == cell.kind && cells[i][k].status == 10; k--, len++) {}
            for (int k = j + 1; k < 8 && len < 3 && cells[i][k].kind == cell.kind && cells[i][k].status == 10; k++, len++) {}
            if (len >= 3) { cell.matched = true; count++; }
        }
        return count;
    }

    public final void spawnCell(Cell cell) {
        cell.status = 10;
        // The forced pick gives a normal kind and does not touch the special-cell countdown.
        cell.kind = pickRandom(true);
        // Marks every settled cell of that kind, the changed cell included.
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) {
            if (cells[i][j].status == 10 && cells[i][j].kind == cell.kind) cells[i][j].matched = true;
            else cells[i][j].matched = false;
        }
        // Mode 4 clears with the second argument false, unlike swap clears.
        clearMatches(4);
    }

    // 标出所有可移动成三连的方块；没有可行步时返回 true
    public final boolean markMoves() {
        // Clears old hints, then flags both cells of each near-match and, through countNeighbors,
        // the cells that could complete it.
        boolean
            moved = true;
        // Cells losing their hint are invalidated so they redraw plain.
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++)
            if (cells[i][j].hinted) { cells[i][j].hinted = false; cells[i][j].invalidate(); }
        // 水平方向
        for (int i = 0; i < 8; i++) {
            // Gap pattern: cells k and k+2 share a kind and a cell just above or below the gap has
            // it too.
            for (int k = 0; k < 6; k++) {
                Cell cur = cells[k][i], nxt = cells[k + 2][i];
                if (cur.kind == nxt.kind && countNeighbors(k + 1, i - 1, cur.kind) + countNeighbors(k + 1, i + 1, cur.kind) > 0) {
                    cur.hinted = true; cur.invalidate(); nxt.hinted = true; nxt.invalidate(); moved = false;
                }
            }
            // Pair pattern: cells k and k+1 share a kind and one of six cells next to either end
            // could slide in.
            for (int k = 0; k < 7; k++) {
                Cell cur = cells[k][i], nxt = cells[k + 1][i];
                if (cur.kind == nxt.kind && countNeighbors(k - 2, i, cur.kind) + countNeighbors(k - 1, i - 1, cur.kind)
                        + countNeighbors(k - 1, i + 1, cur.kind) + countNeighbors(k + 3, i, cur.kind)
                        + countNeighbors(k + 2, i - 1, cur.kind) + countNeighbors(k + 2, i + 1, cur.kind) > 0) {
                    cur.hinted = true; cur.invalidate(); nxt.hinted = true; nxt.invalidate(); moved = false;
                }
            }
        }
        // 垂直方向
        for (int i = 0; i < 8; i++) {
            // The same two patterns along columns.
            for (int k = 0; k < 6; k++) {
                Cell cur = cells[i][k], nxt = cells[i][k + 2];
                if (cur.kind == nxt.kind && countNeighbors(i - 1, k + 1, cur.kind) + countNeighbors(i + 1, k + 1, cur.kind) > 0) {
                    cur.hinted = true; cur.invalidate(); nxt.hinted = true; nxt.invalidate(); moved = false;
                }
            }
            for (int k = 0; k < 7; k++) {
                Cell cur = cells[i][k], nxt = cells[i][k + 1];
                if (cur.kind == nxt.kind && countNeighbors(i, k - 2, cur.kind) + countNeighbors(i - 1, k - 1, cur.kind)
                        + countNeighbors(i + 1, k - 1, cur.kind) + countNeighbors(i, k + 3, cur.kind)
                        + countNeighbors(i - 1, k + 2, cur.kind) + countNeighbors(i + 1, k + 2, cur.kind) > 0) {
                    cur.hinted = true; cur.invalidate(); nxt.hinted = true; nxt.invalidate(); moved = false;
                }
            }
        }
        return moved;
    }

    /**
     * Returns 1 and hints the cell when (c, r) is on the board and has the given kind; positions
     * off the board count as 0.
     */
    private final int countNeighbors(int c, int r, int color) {
        if (c >= 0 && c < 8 && r >= 0 && r < 8 && cells[c][r].kind == color) {
            cells[c][r].hinted = true; cells[c][r].invalidate();
            return 1;
        }
        return 0;
    }

    /**
     * Clears every matched cell, tallies it by kind, starts or continues the cascade, then scores
     * each run of the same kind.
     */
    public final void clearMatches(int arg) {
        int count = 0;
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) {
            if (cells[i][j].matched) {
                onCellCleared(i, j);
                addBonus(cells[i][j].kind, 1);
                // Only arg 4 (special cell) passes false as clear's second argument.
                if (arg == 4) cells[i][j].clear(arg, false);
                else cells[i][j].clear(arg, true);
                count++;
            }
        }
        // state[25] 0 means no cascade yet; setting it to 2 makes updateAnimation wait two settled
        // frames before checkBoard.
        if (count > 0) {
            if (state[25] == 0) {
                beginClear(); state[25] = 2;
            } else {
                continueClear(); state[25] = 2;
            }
            // 记录分值
            for (int i = 0; i < 8; i++) {
                // Columns: a run is the cell at j plus following cells of its kind with status 30;
                // scanning starts only at j < 6.
                int len;
                // j then jumps past the run, e.g. a run of 4 at j = 2 scores at row 2 + 4/2 = 4
                // and the scan goes on at 6, ending the loop.
                for (int j = 0; j < 6; j += len - 1, j++) {
                    len = 1;
                    for (int k = j + 1; k < 8 && cells[i][j].kind == cells[i][k].kind && cells[i][k].status == 30; k++) {
                        len++;
                    }
                    // The score popup sits at the run's middle cell.
                    if (len > 2) addScore(i, j + len / 2, len, cells[i][j].kind);
                }
            }
            // Rows get the same scan with the indices swapped.
            for (int i = 0; i < 8; i++) {
                int len;
                for (int j = 0; j < 6; j += len - 1, j++) {
                    len = 1;
                    for (int k = j + 1; k < 8 && cells[j][i].kind == cells[k][i].kind && cells[k][i].status == 30; k++) {
                        len++;
                    }
                    if (len > 2) addScore(j + len / 2, i, len, cells[j][i].kind);
                }
            }
        }
    }

    /**
     * For each empty cell (status 45) whose cells above are all 10 or 20, moves every cell above
     * down one and puts a new cell at the top. E.g. an empty row 3 copies 2 -> 3, 1 -> 2, 0 -> 1
     * and refills row 0; all four start to fall.
     */
    public final void shiftRows() {
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) {
            if (cells[i][j].status != 45) continue;
            boolean canShift = true;
            // Any cell above in another status blocks the shift for this frame.
            for (int k = 0; k < j; k++)
                if (cells[i][k].status != 10 && cells[i][k].status != 20) { canShift = false; break; }
            if (canShift) {
                for (int k = j; k > 0; k--) { cells[i][k].copyFrom(cells[i][k - 1]); cells[i][k].startFall(); }
                // The new top cell may become special through the countdown.
                assignColor(cells[i][0], false); cells[i][0].startFall();
            }
        }
    }

    /**
     * Direction 0 swaps with row - 1, 1 with row + 1, 2 with column - 1, 3 with column + 1.
     * state[31] 10 is the forward swap, state[32] its pixel progress.
     */
    public final void startSwap(int c, int r, int dir) {
        // Ignored while a swap is running.
        if (state[31] != 0) return;
        state[28] = c; state[29] = r; state[30] = dir;
        state[31] = 10; state[32] = 0;
        cells[c][r].beginSwap();
        if (state[30] == 0) cells[c][r - 1].beginSwap();
        else if (state[30] == 1) cells[c][r + 1].beginSwap();
        else if (state[30] == 2) cells[c - 1][r].beginSwap();
        else if (state[30] == 3) cells[c + 1][r].beginSwap();
        onSwapStart(c, r, dir);
    }

    /**
     * Keys 30-33 either swap the selected cell with a settled neighbour or move the cursor by one:
     * 30 row - 1, 31 row + 1, 32 column - 1, 33 column + 1.
     */
    public final void onKey(int keyCode) {
        int col = state[26]; int row = state[27];
        Cell cell = cells[col][row];
        if (keyCode == 30) {
            // While a selection is held, a key toward the edge or toward an unsettled neighbour
            // does nothing, not even moving the cursor.
            if (flags[5] && cell != null && cell.status == 10) {
                if (row > 0 && cells[col][row - 1].status == 10) { startSwap(col, row, 0); playEffect(18); }
            } else moveCursor(col, row - 1);
        } else if (keyCode == 31) {
            if (flags[5] && cell != null && cell.status == 10) {
                if (row < 7 && cells[col][row + 1].status == 10) { startSwap(col, row, 1); playEffect(18); }
            } else moveCursor(col, row + 1);
        } else if (keyCode == 32) {
            if (flags[5] && cell != null && cell.status == 10) {
                if (col > 0 && cells[col - 1][row].status == 10) { startSwap(col, row, 2); playEffect(18); }
            } else moveCursor(col - 1, row);
        } else if (keyCode == 33) {
            if (flags[5] && cell != null && cell.status == 10) {
                if (col < 7 && cells[col + 1][row].status == 10) { startSwap(col, row, 3); playEffect(18); }
            } else moveCursor(col + 1, row);
        } else if (keyCode == 20) {
            // Key 20 on a settled special cell queues it; otherwise it starts a selection on a
            // settled cell or drops the current one.
            if (cell != null && cell.kind == 100 && cell.status == 10) { pendingCell = cell; }
            else if (!flags[5] && cell != null && cell.status == 10) { setSelecting(true); playEffect(18); }
            else { setSelecting(false); playEffect(18); }
        }
    }

    // 棋盘每帧更新：交换动画、消除判定与下落
    public final void updateAnimation() {
        // The selection drops if the cell under the cursor stops being settled.
        if (state[26] >= 0 && state[27] >= 0 && state[26] < 8 && state[27] < 8 && cells[state[26]][state[27]].status != 10) {
            setSelecting(false);
        }
        // The swap moves 12 px per frame, so it ends in 2 frames at 24 px.
        if (state[31] != 0) {
            // Offsets are rebuilt each frame from progress, so the two cells move toward each
            // other.
            state[32] += 12;
            if (state[32] > 24) state[32] = 24;
            Cell first = cells[state[28]][state[29]];
            first.resetOffsets();
            Cell second;
            if (state[30] == 0) {
                second = cells[state[28]][state[29] - 1];
                second.resetOffsets();
                first.dy = -state[32];
                second.dy = state[32];
            } else if (state[30] == 1) {
                second = cells[state[28]][state[29] + 1];
                second.resetOffsets();
                first.dy = state[32];
                second.dy = -state[32];
            } else if (state[30] == 2) {
                second = cells[state[28] - 1][state[29]];
                second.resetOffsets();
                first.dx = -state[32];
                second.dx = state[32];
            } else {
                second = cells[state[28] + 1][state[29]];
                second.resetOffsets();
                first.dx = state[32];
                second.dx = -state[32];
            }
            first.invalidate();
            second.invalidate();
            // At 24 px the cells trade data and their offsets are reset.
            if (state[32] >= 24) {
                first.swapWith(second);
                first.endSwap();
                second.endSwap();
                if (state[31] == 10) {
                    // A forward swap with no match turns into a reverse swap (state 20), which
                    // animates the pair back.
                    if (findMatches() == 0) {
                        // 无消除则换回
                        state[31] = 20;
                        // Progress restarts at 0 for the return.
                        state[32] = 0;
                        first.beginSwap();
                        second.beginSwap();
                    } else {
                        onSwapEnd();
                        state[31] = 0;
                        needsRefresh = true;
                    }
                } else {
                    // The return ends the swap; with soundOn 1 a match found at this point is
                    // cleared anyway.
                    onSwapEnd();
                    state[31] = 0;
                    if (soundOn == 1 && findMatches() != 0) needsRefresh = true;
                }
            }
        }
        // Counts settled cells after each cell's update for this frame.
        int settled = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                cells[i][j].update();
                if (cells[i][j].status == 10) settled++;
            }
        }
        // A cascade ends only after two frames in a row with all 64 cells settled; any unsettled
        // frame restarts the wait.
        if (state[25] > 0) {
            // When it ends, checkBoard runs first; if markMoves then finds no move, onLevelClear
            // starts a reshuffle.
            if (settled == 64) {
                state[25]--;
                if (state[25] == 0) {
                    checkBoard();
                    if (markMoves()) onLevelClear();
                }
            } else {
                state[25] = 2;
            }
        }
        // A queued special cell fires only if it is still special after the update.
        if (pendingCell != null) {
            if (pendingCell.kind == 100) onCellMatched(pendingCell);
            pendingCell = null;
        }
        // A successful swap is cleared here, after the cells updated, with arg 1.
        if (needsRefresh) {
            findMatches();
            clearMatches(1);
            needsRefresh = false;
        }
        // Refilling runs last, after any clear this frame.
        if (lineClearPending) {
            shiftRows();
            lineClearPending = false;
        }
    }

    // 重绘脏区域与方块
    public final void drawCells() {
        // On overflow the queue is replaced by a single whole-board rectangle.
        if (state[33] >= 40) {
            dirtyRects[0][0] = boardX;
            dirtyRects[0][1] = boardY;
            dirtyRects[0][2] = 192;
            dirtyRects[0][3] = 192;
            state[33] = 1;
        }
        // For each rectangle: flag the HUD regions it crosses, paint the board background, and
        // invalidate every cell it touches, offsets included.
        for (int i = 0; i < state[33]; i++) {
            int rx = dirtyRects[i][0];
            int ry = dirtyRects[i][1];
            int rw = dirtyRects[i][2];
            int rh = dirtyRects[i][3];
            // A rectangle crossing a board edge flags that HUD region, since the background fill
            // covers part of it.
            if (rx < boardX) panelDirty = true;
            if (ry < boardY) headerDirty = true;
            if (rx + rw > boardX + 192) sideDirty = true;
            if (ry + rh > boardY + 192) bottomDirty = true;
            canvas.addFillColor(248, 248, 184);
            canvas.addRect(rx, ry, rw, rh, false, 0);
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    int cellX = boardX + cells[c][r].x + cells[c][r].dx;
                    int cellY = boardY + cells[c][r].y + cells[c][r].dy;
                    // Touching edges count as overlap, so cells at the border are redrawn too.
                    if (cellX <= rx + rw && cellY <= ry + rh && cellX + 24 > rx && cellY + 24 > ry) {
                        cells[c][r].invalidate();
                    }
                }
            }
        }
        state[33] = 0;
        // All back layers first and then all front layers, so no cell's back covers a neighbour's
        // front.
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) cells[i][j].drawBack();
        for (int i = 0; i < 8; i++) for (int j = 0; j < 8; j++) cells[i][j].drawFront();
        // The cursor frame sits 3 px outside the cell; icon 5 shows a held selection and 6 the
        // plain cursor.
        if (flags[4]) {
            int icon = 5;
            if (!flags[5]) icon++;
            canvas.addIcon(boardX + state[26] * 24 - 3, boardY + state[27] * 24 - 3, icon, false, 0);
        }
    }
}
