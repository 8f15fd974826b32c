/*
 * Runs a block-chain game on one thread: run() ticks about every 70 ms and calls updateState,
 * which branches on the integer gameState into menus, scrolling text, level transitions or, in
 * state 6, active play through updatePlaying. During play an array of blocks is packed from index
 * 0 and advances along a track. A block fired from the launcher is inserted where it hits, and
 * resolveCollisions removes runs of three or more equal types, then repeats to find chain
 * reactions that score as combos. Nearly all state is static and shared with the GameScreen in
 * view, whose key flags this class reads and clears once handled and whose painting reads fields
 * such as dropStage and highlightFrom. Progress and a five-entry score table are kept as one
 * string record in the record store named BD.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameEngine implements Runnable {
    /**
     * Stamped before updateState in every frame; run() measures the update time and the remaining
     * sleep against it.
     */
    public static long frameStartTime;
    public static int mapColumns = 4;
    public static int slotCount = 10;
    public static int maxSlots = 10;
    /**
     * Selects the branch of updateState each frame. 6 is active play, 5 ends the loop, and states
     * with no case do nothing at all.
     */
    public static int gameState;
    /**
     * Frame countdown for the timed states 14, 16, 21 and 29. At 70 ms per frame, 20 frames is
     * about 1.4 s and 40 about 2.8 s.
     */
    public static int stateTimer;
    /**
     * Milliseconds that state 19 blocks the game thread while asset 17 is shown.
     */
    public static int delayTime = 2000;
    /**
     * Index set by findAdjacentMatch and passed to settleBlock, which reads blocks[n - 1]. The
     * search starts at 1, so it is at least 1.
     */
    private static int collisionIndex;
    /**
     * Index of the chain block the flying block hit. findHitBlock sets it and updateFlyingBlock
     * inserts relative to it.
     */
    private static int dragIndex;
    /**
     * One entry per frame, cycled by advancePattern. A positive entry lets the chain advance on
     * that frame, so the share of ones sets the level speed.
     */
    private static int[] levelPattern = new int[10];
    private static int patternPos;
    public static int menuIndex;
    /**
     * Distance factor for where a new shot is placed, out from originX and originY along the
     * launcher angle.
     */
    private static int moveSpeed = 10;
    public static int angle;
    public static int originX;
    public static int originY;
    /**
     * The shot in flight, or null. blockLanded stays false while a shot flies, so no second shot
     * can be armed.
     */
    public static Block flyingBlock;
    /**
     * The preview type that becomes currentType after each launch. It may be the special type 20
     * or 21.
     */
    public static int nextType;
    public static int currentType;
    /**
     * Type handed to a launched shot as carriedType. randomizeSpecial sets it only when it draws
     * type 21, and other shots carry whatever value it still holds.
     */
    public static int nextCarriedType;
    /**
     * Angle frozen at launch, so turning the launcher afterwards does not steer a shot already in
     * flight.
     */
    private static int baseAngle;
    /**
     * Copied from slotCount when the class is initialised, so it stays 10 while slotCount is later
     * changed by loadLevel and recountTypes. recountTypes sizes its table with it.
     */
    private static final int gridSize = slotCount;
    /**
     * -1 when no removal animation is running. applyCombo steps it through 0 to 2 and clearRange
     * through 0 to 3, with a repaint at each stage.
     */
    public static int dropStage = -1;
    public static int highlightFrom;
    public static int highlightTo;
    /**
     * True while applyCombo shows its group. highlightFrom and highlightTo hold the lower and
     * higher index of that group.
     */
    public static boolean highlighting;
    /**
     * Set by the first fire press after a landing. The next call to launchFlyingBlock then
     * launches even without a key.
     */
    public static boolean fireReady;
    /**
     * Set when settleBlock has run inside a frame. run() uses it to excuse one long update from
     * pausing the game, then clears it.
     */
    private static boolean skipPause;
    public static int smallBallSize;
    public static int smallBallRadius;
    /**
     * Blocks spawned in this level, compared with maxSlots. Recoil lowers it when it takes a block
     * off the chain, so spawnBlock will bring one back.
     */
    private static int placedCount;
    public static int ballRadius;
    public static int ballSize;
    public static int ballSizeSquared;
    /**
     * True when no shot is in flight, either after loadLevel or after the last shot landed or left
     * the screen.
     */
    private static boolean blockLanded;
    /**
     * Step passed to Block.move for normal chain movement. loadLevel sets it to 1 for every level.
     */
    private static int moveStep = 1;
    /**
     * Bounds of the group found by findLandedGroup. rangeEnd is the lower index and rangeStart the
     * higher one, so the group size is rangeStart - rangeEnd + 1.
     */
    private static int rangeStart;
    private static int rangeEnd;
    /**
     * Odds for randomizeSpecial: type 20 on a draw of 0 modulo 30, else type 21 on a draw of 0
     * modulo 40.
     */
    private static int chanceSpecialA = 30;
    private static int chanceSpecialB = 40;
    public static boolean shaking = false;
    /**
     * shakeTimer, pauseTimer, jiggleTimer and recoilTimer are in milliseconds and count down by
     * 70 per frame. 11000 still fits in a short.
     */
    private static short shakeTimer;
    private static short pauseTimer = 0;
    public static boolean jiggling = false;
    private static short jiggleTimer;
    private static short recoilTimer = 0;
    /**
     * Set by clearRange so resolveCollisions makes at least one more pass and checks the blocks
     * that the removal brought together.
     */
    private boolean comboPending = false;
    private boolean pendingCombo = false;
    public static boolean musicOn;
    public static boolean musicOnSaved;
    /**
     * -1 after loadRecords finds an empty store. State 12 turns it into 0, which saveRecords then
     * writes.
     */
    public static int levelSlot;
    public static byte lives;
    public static byte savedLives;
    public static int score;
    public static int savedLevel;
    public static int level;
    public static String[] names;
    public static int[] scores;
    public static int topIndex;
    /**
     * Starts each resolveCollisions call at -1, so the first group removed in it gets combo level
     * 0 and no combo bonus.
     */
    public static byte comboCount;
    /**
     * Points gathered in one resolveCollisions call, added to score once at its end.
     */
    public static short pointsGained;
    /**
     * True when the stored or saved progress is level 1 with 3 lives. The main menu then starts a
     * fresh game at once instead of offering the choice in state 9.
     */
    public static boolean hasSave;
    /**
     * Track position of the highest-index block of the latest removal. The level-end fill places
     * its blocks there.
     */
    public static short lastPosition;
    public static short landCount;
    public static byte comicPage;
    /**
     * Points earned by the level-end fill, 20 per block. They are added to score when the player
     * leaves state 13.
     */
    public static short pointsPending;
    /**
     * Where the removal popup is drawn: the lowest block of a combo group, or the point where a
     * type-20 shot struck.
     */
    public static short lastX;
    public static short lastY;
    /**
     * Set from the highest block's position against GameMidlet.CASI_FINAL on each frame of play
     * that neither wins nor loses.
     */
    public static boolean warnLow;
    /**
     * Flipped every 5 frames while state 29 counts down.
     */
    public static boolean blink;
    public boolean running;
    public GameMidlet midlet;
    public static GameScreen view;
    /**
     * The chain, packed from index 0: the first null ends it, and most loops rely on this.
     * spawnBlock adds blocks at index 0, and slideBlocks pushes them with positive moves. A loss
     * is found when the highest-index block has no room to move further.
     */
    public Block[] blocks = new Block[100];
    /**
     * Pool of types for randomType. After recountTypes its first slotCount entries list the types
     * still present in the chain, and loadLevel resets it to 0..mapColumns-1.
     */
    public int[] freeIndices = new int[slotCount];
    /**
     * Seeded from the clock, so each run draws a different sequence of types and effects.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * True once key 7 or 8 is pressed in the in-game menu. Further digit keys are then appended to
     * typedCode.
     */
    private static boolean inTextEntry = false;
    private static boolean unlimitedLives = false;
    private static boolean levelSkip = false;
    /**
     * Digits typed in the in-game menu. They are compared on confirm and cleared whenever state 6
     * opens the menu.
     */
    private String typedCode = "";
    private Thread thread;

    /**
     * Creates the view with a link back to this engine and prepares the loop thread. Nothing runs
     * until start() is called.
     */
    public GameEngine(GameMidlet midlet) {
        this.midlet = midlet;
        view = new GameScreen(this);
        this.thread = new Thread(this);
    }

    public final void start() {
        this.thread.start();
    }

    /**
     * The frame loop runs until updateState clears running in state 5, and then tells the midlet
     * to finish. Music is started or stopped by state on each frame, before the update.
     */
    public final void run() {
        frameStartTime = 0L;
        this.running = true;
        while (this.running) {
            if (musicOn) {
                // Music plays on the menu and info screens, and on the text screen only when it
                // was opened from the main menu (helpReturnState 1). It is stopped everywhere
                // else.
                if (gameState == 1 || gameState == 10 || gameState == 9 || gameState == 4 || (gameState == 3 && GameEngine.view.helpReturnState == 1) || gameState == 11) {
                    if (GameEngine.view.midiPlayer != null && !GameEngine.view.midiPlayer.isPlaying(GameEngine.view.mainMusicId)) {
                        GameEngine.view.midiPlayer.play(GameEngine.view.mainMusicId);
                    }
                }
                else if (GameEngine.view.midiPlayer != null) {
                    GameEngine.view.midiPlayer.stop(GameEngine.view.mainMusicId);
                }
            }
            else if (GameEngine.view.midiPlayer != null) {
                GameEngine.view.midiPlayer.stop(GameEngine.view.mainMusicId);
            }
            // The stamp is taken before updateState. The 12 s test below measures only the update,
            // while the sleep that follows also counts the painting.
            GameEngine.frameStartTime = System.currentTimeMillis();
            this.updateState();
            // An update step of 12 seconds or more while playing pauses the game
            if (GameEngine.gameState == 6 && System.currentTimeMillis() - GameEngine.frameStartTime >= 12000L) {
                // skipPause stays set until it excuses one long step. It is set when settleBlock,
                // which repaints at each step, has made the update slow.
                if (!GameEngine.skipPause) {
                    this.midlet.pauseApp();
                }
                else {
                    GameEngine.skipPause = false;
                }
            }
            // serviceRepaints waits for the paint to finish, so the time measured next includes
            // drawing.
            GameEngine.view.repaint();
            GameEngine.view.serviceRepaints();
            final long currentTimeMillis;
            // Example: a frame that took 30 ms sleeps 40 ms, keeping about 14 frames per second. A
            // frame that took 90 ms still sleeps 5 ms.
            if ((currentTimeMillis = System.currentTimeMillis()) - GameEngine.frameStartTime < 70L) {
                sleepMs(70 - (int)(currentTimeMillis - GameEngine.frameStartTime));
            }
            else {
                sleepMs(5);
            }
        }
        this.midlet.notifyDestroyed();
    }

    /**
     * An interruption is ignored, so a sleep may end early without notice.
     */
    private static void sleepMs(final int n) {
        try {
            Thread.sleep(n);
        }
        catch (InterruptedException ex) {}
    }

    /**
     * Handles one frame for the current gameState. Each branch clears the key flags it acts on, so
     * a single press is handled only once.
     */
    private void updateState() {
        switch (GameEngine.gameState) {
            case 5: {
                // Clearing running lets run() leave its loop after this frame's paint. Asset 24 is
                // unloaded first.
                this.running = false;
                GameEngine.view.unloadAssets(24);
                return;
            }
            case 4: {
                // Going back puts the main menu cursor on item 4, the item that opens this screen,
                // and restores the state that opened it.
                if (GameEngine.view.softKeyRightDown) {
                    GameEngine.view.softKeyRightDown = false;
                    GameEngine.menuIndex = 4;
                    GameEngine.gameState = GameEngine.view.aboutReturnState;
                    GameEngine.view.clearKeyStates();
                    return;
                }
                scrollText();
                return;
            }
            case 3: {
                if (GameEngine.view.softKeyRightDown) {
                    GameEngine.view.softKeyRightDown = false;
                    GameEngine.menuIndex = 3;
                    GameEngine.gameState = GameEngine.view.helpReturnState;
                    // When the in-game menu opened this text, its cursor starts at the top instead
                    // of at item 3.
                    if (GameEngine.gameState == 7) {
                        GameEngine.menuIndex = 0;
                    }
                    GameEngine.view.clearKeyStates();
                    return;
                }
                scrollText();
                return;
            }
            case 28: {
                // comicPage starts at 1. A left soft key or fire press adds one, and only the press
                // that takes it past 2, the second one, starts play. Right starts play only before
                // any such press.
                if (GameEngine.view.firePressed || GameEngine.view.softKeyLeftDown) {
                    ++GameEngine.comicPage;
                    GameEngine.view.firePressed = false;
                    GameEngine.view.softKeyLeftDown = false;
                    if (GameEngine.comicPage <= 2) {
                        return;
                    }
                    // Play starts here after the second press. The three comic assets loaded by
                    // state 1 or 22 are released before the level loads.
                    GameEngine.view.enableInput();
                    GameEngine.view.unloadAssets(26);
                    GameEngine.view.unloadAssets(27);
                    GameEngine.view.unloadAssets(29);
                    this.loadLevel();
                    GameEngine.view.runLoadingSequence();
                    GameEngine.gameState = 6;
                    return;
                }
                else {
                    // The right key skips the comic only while comicPage is still 1.
                    if (GameEngine.view.softKeyRightDown && GameEngine.comicPage < 2) {
                        GameEngine.view.softKeyRightDown = false;
                        GameEngine.view.enableInput();
                        GameEngine.view.unloadAssets(26);
                        GameEngine.view.unloadAssets(27);
                        GameEngine.view.unloadAssets(29);
                        this.loadLevel();
                        GameEngine.view.runLoadingSequence();
                        GameEngine.gameState = 6;
                        return;
                    }
                    return;
                }
            }
            case 27: {
                // Waits for fire or left after the 40 frames of state 21, then resumes play with
                // key states cleared.
                if (GameEngine.view.firePressed || GameEngine.view.softKeyLeftDown) {
                    GameEngine.view.firePressed = false;
                    GameEngine.view.softKeyLeftDown = false;
                    GameEngine.view.enableInput();
                    GameEngine.view.clearKeyStates();
                    GameEngine.gameState = 6;
                    return;
                }
                return;
            }
            case 25:
            case 7: {
                // The menu for states 7 and 25: fire or left acts on menuIndex, right resumes, and
                // other keys go to updateGameMenu.
                if (GameEngine.view.softKeyLeftDown || GameEngine.view.firePressed) {
                    GameEngine.view.softKeyLeftDown = false;
                    GameEngine.view.firePressed = false;
                    // Typed codes unlock unlimited lives or level skipping
                    if (GameEngine.inTextEntry) {
                        if (this.typedCode.compareTo("843274634") == 0) {
                            GameEngine.unlimitedLives = true;
                        }
                        else if (this.typedCode.compareTo("72727726822") == 0) {
                            GameEngine.levelSkip = true;
                        }
                    }
                    // Index 1 does nothing on confirm. Left or right toggles music on it in
                    // updateGameMenu.
                    switch (GameEngine.menuIndex) {
                        case 0: {
                            GameEngine.gameState = 6;
                            GameEngine.view.enableInput();
                            break;
                        }
                        case 2: {
                            GameEngine.view.helpReturnState = 7;
                            GameEngine.menuIndex = 0;
                            GameEngine.view.layoutHelpText();
                            GameEngine.gameState = 3;
                            break;
                        }
                        case 3: {
                            updateSaveFlag();
                            if (!GameEngine.hasSave) {
                                GameEngine.gameState = 8;
                                break;
                            }
                            // Menu assets are reloaded before returning to the main menu.
                            GameEngine.view.unloadScreenAssets();
                            GameEngine.view.loadMenuScreens();
                            GameEngine.menuIndex = 0;
                            GameEngine.gameState = 1;
                            break;
                        }
                    }
                    GameEngine.view.clearKeyStates();
                    return;
                }
                else {
                    if (GameEngine.view.softKeyRightDown) {
                        GameEngine.gameState = 6;
                        GameEngine.view.enableInput();
                        GameEngine.menuIndex = 0;
                        GameEngine.view.softKeyRightDown = false;
                        return;
                    }
                    this.updateGameMenu();
                    return;
                }
            }
            case 8: {
                // Writes the current level, lives, score and score table, then shows the main menu
                // with the cursor on its first item.
                GameEngine.view.unloadScreenAssets();
                GameEngine.view.loadMenuScreens();
                this.saveRecords();
                GameEngine.gameState = 1;
                GameEngine.menuIndex = 0;
                return;
            }
            case 20: {
                // This screen comes after state 12. Left or right toggles music, and fire or left
                // goes on to the main menu.
                if (GameEngine.view.softKeyLeftDown || GameEngine.view.firePressed) {
                    GameEngine.view.softKeyLeftDown = false;
                    GameEngine.view.firePressed = false;
                    GameEngine.menuIndex = 0;
                    GameEngine.gameState = 1;
                    return;
                }
                toggleMusic();
                return;
            }
            case 22: {
                // Left confirms a fresh game. Level, score and lives are reset and saved at once,
                // overwriting stored progress, and the intro comic in state 28 starts at comicPage
                // 1.
                if (GameEngine.view.softKeyLeftDown) {
                    GameEngine.view.softKeyLeftDown = false;
                    if (GameEngine.musicOn && GameEngine.view.midiPlayer != null) {
                        GameEngine.view.midiPlayer.stop(GameEngine.view.mainMusicId);
                    }
                    GameEngine.level = 1;
                    GameEngine.score = 0;
                    GameEngine.lives = 3;
                    GameEngine.view.runLoadingSequence();
                    GameEngine.gameState = 18;
                    GameEngine.stateTimer = 20;
                    this.loadLevel();
                    this.saveRecords();
                    GameEngine.view.loadAssets(26);
                    GameEngine.view.loadAssets(27);
                    GameEngine.view.loadAssets(29);
                    GameEngine.comicPage = 1;
                    GameEngine.gameState = 28;
                    return;
                }
                if (GameEngine.view.softKeyRightDown) {
                    GameEngine.view.softKeyRightDown = false;
                    GameEngine.gameState = 9;
                    return;
                }
                return;
            }
            case 23: {
                // States 23, 24 and 26 scroll text with up and down. The right key leaves to the
                // stored return state with the cursor reset.
                if (GameEngine.view.softKeyRightDown) {
                    GameEngine.view.softKeyRightDown = false;
                    GameEngine.gameState = GameEngine.view.aboutReturnState;
                    GameEngine.menuIndex = 0;
                    return;
                }
                scrollText();
                return;
            }
            case 24: {
                if (GameEngine.view.softKeyRightDown) {
                    GameEngine.view.softKeyRightDown = false;
                    GameEngine.gameState = GameEngine.view.helpReturnState;
                    GameEngine.menuIndex = 0;
                    return;
                }
                scrollText();
                return;
            }
            case 26: {
                if (GameEngine.view.softKeyRightDown) {
                    GameEngine.view.softKeyRightDown = false;
                    GameEngine.gameState = GameEngine.view.helpReturnState;
                    GameEngine.menuIndex = 0;
                    return;
                }
                scrollText();
                return;
            }
            case 12: {
                // -1 means loadRecords found no record. The slot becomes 0 so that the next save
                // writes it; both paths end in state 20.
                if (GameEngine.levelSlot == -1) {
                    GameEngine.view.loadTexts();
                    GameEngine.view.loadMenuScreens();
                    GameEngine.levelSlot = 0;
                    GameEngine.menuIndex = GameEngine.levelSlot;
                    GameEngine.gameState = 20;
                    return;
                }
                GameEngine.menuIndex = 0;
                GameEngine.view.loadTexts();
                GameEngine.view.loadMenuScreens();
                GameEngine.gameState = 20;
                return;
            }
            case 19: {
                // Paints asset 17 at once and holds the thread for delayTime before releasing it.
                // No input is read during that time.
                GameEngine.view.loadAssets(17);
                GameEngine.view.repaint();
                GameEngine.view.serviceRepaints();
                sleepMs(delayTime);
                GameEngine.view.unloadAssets(17);
                GameEngine.gameState = 12;
                return;
            }
            case 21: {
                // Counts 40 frames while discarding fire and left, so a press from the previous
                // screen cannot skip state 27 at once.
                --GameEngine.stateTimer;
                if (GameEngine.stateTimer > 0) {
                    GameEngine.view.firePressed = false;
                    GameEngine.view.softKeyLeftDown = false;
                    return;
                }
                GameEngine.gameState = 27;
                return;
            }
            case 30: {
                // The screen shown before most levels. Fire or left enables input and starts play.
                if (GameEngine.view.firePressed || GameEngine.view.softKeyLeftDown) {
                    GameEngine.view.firePressed = false;
                    GameEngine.view.softKeyLeftDown = false;
                    GameEngine.view.enableInput();
                    GameEngine.gameState = 6;
                    return;
                }
                return;
            }
            case 10: {
                // Fire or left keeps the toggled music setting. Right restores musicOnSaved,
                // cancelling the change; both return to the opener with the cursor on item 1.
                if (GameEngine.view.softKeyLeftDown || GameEngine.view.firePressed) {
                    GameEngine.view.softKeyLeftDown = false;
                    GameEngine.view.firePressed = false;
                    GameEngine.menuIndex = 1;
                    GameEngine.gameState = GameEngine.view.optionsReturnState;
                    return;
                }
                else {
                    if (GameEngine.view.softKeyRightDown) {
                        GameEngine.view.softKeyRightDown = false;
                        GameEngine.musicOn = GameEngine.musicOnSaved;
                        GameEngine.menuIndex = 1;
                        GameEngine.gameState = GameEngine.view.optionsReturnState;
                        return;
                    }
                    toggleMusicOption();
                    return;
                }
            }
            case 11: {
                // Only the right key leaves, with the cursor on item 2, the item that opens this
                // table.
                if (GameEngine.view.softKeyRightDown) {
                    GameEngine.view.softKeyRightDown = false;
                    GameEngine.menuIndex = 2;
                    GameEngine.gameState = GameEngine.view.scoresReturnState;
                    GameEngine.view.clearKeyStates();
                    return;
                }
                return;
            }
            case 9: {
                if (GameEngine.view.softKeyLeftDown || GameEngine.view.firePressed) {
                    GameEngine.view.softKeyLeftDown = false;
                    GameEngine.view.firePressed = false;
                    switch (GameEngine.menuIndex) {
                        case 0: {
                            // Item 0 continues: loadLevel uses the level restored from the record,
                            // and score and lives are kept as loaded.
                            if (GameEngine.musicOn && GameEngine.view.midiPlayer != null) {
                                GameEngine.view.midiPlayer.stop(GameEngine.view.mainMusicId);
                            }
                            this.loadLevel();
                            GameEngine.view.enableInput();
                            GameEngine.view.runLoadingSequence();
                            GameEngine.gameState = 6;
                            return;
                        }
                        case 1: {
                            GameEngine.gameState = 22;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                else {
                    // Right goes back to the state stored in newGameReturnState. Left and right
                    // otherwise move the cursor.
                    if (GameEngine.view.softKeyRightDown) {
                        GameEngine.view.softKeyRightDown = false;
                        GameEngine.menuIndex = 0;
                        GameEngine.gameState = GameEngine.view.newGameReturnState;
                        return;
                    }
                    moveCursorList();
                    return;
                }
            }
            case 14: {
                // Waits 20 frames after a loss before taking a life.
                --GameEngine.stateTimer;
                if (GameEngine.stateTimer > 0) {
                    return;
                }
                // With unlimitedLives, no life is lost.
                if (!GameEngine.unlimitedLives) {
                    --GameEngine.lives;
                }
                // When no lives remain, assets 28 and 29 are loaded for the game-over screen,
                // which starts its own 20-frame lock.
                if (GameEngine.lives <= 0) {
                    GameEngine.menuIndex = 0;
                    GameEngine.stateTimer = 20;
                    GameEngine.view.loadAssets(28);
                    GameEngine.view.loadAssets(29);
                    GameEngine.gameState = 16;
                    return;
                }
                // The same level reloads with score unchanged, while the chain and placedCount
                // start over.
                GameEngine.view.enableInput();
                this.loadLevel();
                GameEngine.gameState = 6;
                return;
            }
            case 16: {
                // The timer counts down to 0 and the increment then holds it there. Presses in the
                // first 20 frames are discarded and a later one continues.
                --GameEngine.stateTimer;
                if (GameEngine.stateTimer <= 0) {
                    ++GameEngine.stateTimer;
                    if (GameEngine.view.firePressed || GameEngine.view.softKeyLeftDown) {
                        GameEngine.view.firePressed = false;
                        GameEngine.view.softKeyLeftDown = false;
                        // Level and lives are reset before saving, so the stored record after a
                        // game over reads level 1 with 3 lives.
                        GameEngine.level = 1;
                        GameEngine.lives = 3;
                        if (hasLowerScore()) {
                            GameEngine.gameState = 17;
                        }
                        else {
                            GameEngine.gameState = 8;
                        }
                    }
                }
                else {
                    GameEngine.view.firePressed = false;
                    GameEngine.view.softKeyLeftDown = false;
                }
                return;
            }
            case 15: {
                // Reached after level 16. Level and lives are reset before the high score check,
                // just as after a game over.
                GameEngine.level = 1;
                GameEngine.lives = 3;
                if (hasLowerScore()) {
                    // The name entry is painted over the ending comic.
                    GameEngine.view.loadAssets(28);
                    GameEngine.view.loadAssets(29);
                    GameEngine.gameState = 17;
                    return;
                }
                GameEngine.gameState = 8;
                return;
            }
            case 17: {
                // On confirm, the name goes into the table and state 8 saves it. cycleNameChar
                // still runs once in this same frame.
                if (GameEngine.view.softKeyLeftDown || GameEngine.view.firePressed) {
                    GameEngine.view.softKeyLeftDown = false;
                    GameEngine.view.firePressed = false;
                    saveScore();
                    GameEngine.gameState = 8;
                    GameEngine.view.unloadAssets(28);
                    GameEngine.view.unloadAssets(29);
                }
                cycleNameChar();
                return;
            }
            case 13: {
                // settleTopBlock clears fire and left on every frame in which it adds a block, so
                // this check passes only after the fill has stopped.
                this.settleTopBlock();
                if (!GameEngine.view.firePressed && !GameEngine.view.softKeyLeftDown) {
                    return;
                }
                GameEngine.view.firePressed = false;
                GameEngine.view.softKeyLeftDown = false;
                // Bonus points from the fill are banked and both stop timers cleared before the
                // next level.
                GameEngine.score += GameEngine.pointsPending;
                GameEngine.recoilTimer = 0;
                GameEngine.pauseTimer = 0;
                GameEngine.view.paused = false;
                ++GameEngine.level;
                // Level 16 is the last one: finishing it makes level 17 and leads to state 15.
                if (GameEngine.level >= 17) {
                    GameEngine.gameState = 15;
                    return;
                }
                this.loadLevel();
                GameEngine.view.runLoadingSequence();
                // Levels 5, 9 and 13 start a group with more types, with mapColumns 5, 6 and 7.
                // They get the 40-frame screen of state 21 before state 27, while other levels
                // wait in state 30.
                switch (GameEngine.level) {
                    case 5: {
                        GameEngine.gameState = 21;
                        GameEngine.stateTimer = 40;
                        return;
                    }
                    case 9: {
                        GameEngine.gameState = 21;
                        GameEngine.stateTimer = 40;
                        return;
                    }
                    case 13: {
                        GameEngine.gameState = 21;
                        GameEngine.stateTimer = 40;
                        return;
                    }
                    default: {
                        GameEngine.gameState = 30;
                        return;
                    }
                }
            }
            case 29: {
                // From 40, blink flips at 40, 35 and so on down to 0, nine times. State 13 follows
                // after 41 frames, about 2.9 s.
                if (GameEngine.stateTimer % 5 == 0) {
                    GameEngine.blink = !GameEngine.blink;
                }
                --GameEngine.stateTimer;
                if (GameEngine.stateTimer < 0) {
                    GameEngine.gameState = 13;
                    return;
                }
                return;
            }
            case 1: {
                // Main menu: fire or left acts on the item under the cursor and right exits. The
                // left and right keys otherwise move the cursor.
                if (GameEngine.view.softKeyLeftDown || GameEngine.view.firePressed) {
                    GameEngine.view.softKeyLeftDown = false;
                    GameEngine.view.firePressed = false;
                    switch (GameEngine.menuIndex) {
                        case 0: {
                            // No progress to continue, so a new game starts straight away with
                            // score 0 and 3 lives, as in state 22 but without saving first.
                            if (hasSave) {
                                if (GameEngine.musicOn && GameEngine.view.midiPlayer != null) {
                                    GameEngine.view.midiPlayer.stop(GameEngine.view.mainMusicId);
                                }
                                GameEngine.score = 0;
                                GameEngine.lives = 3;
                                GameEngine.view.runLoadingSequence();
                                GameEngine.gameState = 18;
                                this.loadLevel();
                                GameEngine.stateTimer = 20;
                                GameEngine.view.loadAssets(26);
                                GameEngine.view.loadAssets(27);
                                GameEngine.view.loadAssets(29);
                                GameEngine.comicPage = 1;
                                GameEngine.gameState = 28;
                                return;
                            }
                            // There is progress, so state 9 offers continuing it or starting over,
                            // and returns here when cancelled.
                            GameEngine.menuIndex = 0;
                            GameEngine.view.newGameReturnState = 1;
                            GameEngine.gameState = 9;
                            return;
                        }
                        case 1: {
                            // musicOnSaved keeps the current setting so the options screen can
                            // restore it on cancel.
                            GameEngine.menuIndex = 0;
                            GameEngine.view.optionsReturnState = 1;
                            GameEngine.musicOnSaved = GameEngine.musicOn;
                            GameEngine.gameState = 10;
                            return;
                        }
                        case 2: {
                            GameEngine.menuIndex = 0;
                            GameEngine.view.scoresReturnState = 1;
                            GameEngine.gameState = 11;
                            return;
                        }
                        case 3: {
                            GameEngine.menuIndex = 0;
                            GameEngine.view.helpReturnState = 1;
                            GameEngine.view.layoutHelpText();
                            GameEngine.gameState = 3;
                            return;
                        }
                        case 4: {
                            GameEngine.menuIndex = 0;
                            GameEngine.view.aboutReturnState = 1;
                            GameEngine.view.layoutAboutText();
                            GameEngine.gameState = 4;
                            return;
                        }
                        case 5: {
                            GameEngine.menuIndex = 0;
                            GameEngine.gameState = 5;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                else {
                    if (GameEngine.view.softKeyRightDown) {
                        GameEngine.gameState = 5;
                        GameEngine.menuIndex = 0;
                        return;
                    }
                    moveMenuCursor();
                    return;
                }
            }
            case 6: {
                // Opening the in-game menu disables input and clears the unlock flags and typed
                // digits. A code must be entered on each visit, and its effect lasts until the
                // next visit.
                if (GameEngine.view.softKeyRightDown) {
                    GameEngine.view.softKeyRightDown = false;
                    GameEngine.menuIndex = 0;
                    GameEngine.view.loadMenuScreens();
                    GameEngine.view.disableInput();
                    GameEngine.musicOnSaved = GameEngine.musicOn;
                    GameEngine.inTextEntry = false;
                    GameEngine.unlimitedLives = false;
                    GameEngine.levelSkip = false;
                    this.typedCode = "";
                    GameEngine.gameState = 7;
                    return;
                }
                if (GameEngine.view.key9Pressed) {
                    GameEngine.view.key9Pressed = false;
                    // With levelSkip, key 9 ends the level at once, running the same steps as a
                    // normal win.
                    if (GameEngine.levelSkip) {
                        // Unlike checkWin, the push below has no 20-step limit and no transition
                        // music is played.
                        if (GameEngine.level == 4 || GameEngine.level == 8 || GameEngine.level == 12) {
                            GameEngine.stateTimer = 40;
                            GameEngine.gameState = 29;
                        }
                        GameEngine.view.disableInput();
                        GameEngine.view.paused = true;
                        if (GameEngine.gameState != 29) {
                            GameEngine.gameState = 13;
                        }
                        GameEngine.pointsPending = 0;
                        GameEngine.landCount = 0;
                        Block block;
                        (block = new Block((short)1, (short)0)).setPosition(GameEngine.lastPosition);
                        this.insertBlock(block, 0);
                        (block = new Block((short)1, (short)0)).setPosition(GameEngine.lastPosition);
                        this.insertBlock(block, 0);
                        while (this.overlaps(this.blocks[0], this.blocks[1])) {
                            this.advanceBlocks(1, GameEngine.moveStep);
                        }
                        return;
                    }
                    return;
                }
                // Only frames without the menu key or key 9 run the game logic.
                this.updatePlaying();
                return;
            }
        }
    }

    /**
     * Runs each frame of state 13 to fill the track after a win. It tests the highest block above
     * index 0 with a forward move and undoes the move. If the move succeeded there is still room,
     * so a type-1 block is added at lastPosition, the rest are pushed clear of it and 20 points
     * are added. Once the move fails nothing more happens. Example: 12 added blocks give
     * pointsPending 240.
     */
    private void settleTopBlock() {
        int n = 99;
        while (n > 0) {
            if (this.blocks[n] != null) {
                if (this.blocks[n].move(GameEngine.moveStep)) {
                    this.blocks[n].move(-GameEngine.moveStep);
                    GameEngine.view.softKeyLeftDown = false;
                    GameEngine.view.firePressed = false;
                    Block block;
                    (block = new Block((short)1, (short)0)).setPosition(GameEngine.lastPosition);
                    this.insertBlock(block, 0);
                    while (this.overlaps(this.blocks[0], this.blocks[1])) {
                        this.advanceBlocks(1, GameEngine.moveStep);
                    }
                    ++GameEngine.landCount;
                    GameEngine.pointsPending += 20;
                    return;
                }
                return;
            }
            else {
                --n;
            }
        }
    }

    /**
     * Any left or right press flips the setting once, since both flags are cleared together.
     */
    private static void toggleMusic() {
        if (GameEngine.view.rightPressed || GameEngine.view.leftPressed) {
            GameEngine.view.rightPressed = false;
            GameEngine.view.leftPressed = false;
            GameEngine.musicOn = !GameEngine.musicOn;
        }
    }

    /**
     * menuIndex selects which name character is edited, and left and right wrap over the
     * characters. Up and down step through characters with wrap. nameChars holds bytes, so
     * characters must have at most 128 characters.
     */
    private static void cycleNameChar() {
        if (GameEngine.view.leftPressed) {
            GameEngine.view.leftPressed = false;
            --GameEngine.menuIndex;
            if (GameEngine.menuIndex < 0) {
                GameEngine.menuIndex = GameScreen.nameChars.length - 1;
            }
        }
        else if (GameEngine.view.rightPressed) {
            GameEngine.view.rightPressed = false;
            ++GameEngine.menuIndex;
            if (GameEngine.menuIndex > GameScreen.nameChars.length - 1) {
                GameEngine.menuIndex = 0;
            }
        }
        else if (GameEngine.view.upPressed) {
            GameEngine.view.upPressed = false;
            ++GameScreen.nameChars[GameEngine.menuIndex];
            if (GameScreen.nameChars[GameEngine.menuIndex] > GameScreen.characters.length() - 1) {
                GameScreen.nameChars[GameEngine.menuIndex] = 0;
            }
        }
        else if (GameEngine.view.downPressed) {
            GameEngine.view.downPressed = false;
            --GameScreen.nameChars[GameEngine.menuIndex];
            if (GameScreen.nameChars[GameEngine.menuIndex] < 0) {
                GameScreen.nameChars[GameEngine.menuIndex] = (byte)(GameScreen.characters.length() - 1);
            }
        }
    }

    private static void toggleMusicOption() {
        if (GameEngine.view.rightPressed || GameEngine.view.leftPressed) {
            GameEngine.view.rightPressed = false;
            GameEngine.view.leftPressed = false;
            GameEngine.musicOn = !GameEngine.musicOn;
        }
    }

    /**
     * Wraps menuIndex over the length of soundOptionPrompts. State 9 acts only on 0 and 1.
     */
    private static void moveCursorList() {
        if (GameEngine.view.rightPressed) {
            GameEngine.view.rightPressed = false;
            ++GameEngine.menuIndex;
            if (GameEngine.menuIndex > GameEngine.view.soundOptionPrompts.length - 1) {
                GameEngine.menuIndex = 0;
            }
        }
        else if (GameEngine.view.leftPressed) {
            GameEngine.view.leftPressed = false;
            --GameEngine.menuIndex;
            if (GameEngine.menuIndex < 0) {
                GameEngine.menuIndex = GameEngine.view.soundOptionPrompts.length - 1;
            }
        }
    }

    /**
     * Wraps menuIndex over menuItems. State 1 maps indexes 0 to 5 to its actions, and any other
     * index does nothing on confirm.
     */
    private static void moveMenuCursor() {
        if (GameEngine.view.rightPressed) {
            GameEngine.view.rightPressed = false;
            ++GameEngine.menuIndex;
            if (GameEngine.menuIndex > GameEngine.view.menuItems.length - 1) {
                GameEngine.menuIndex = 0;
            }
        }
        else if (GameEngine.view.leftPressed) {
            GameEngine.view.leftPressed = false;
            --GameEngine.menuIndex;
            if (GameEngine.menuIndex < 0) {
                GameEngine.menuIndex = GameEngine.view.menuItems.length - 1;
            }
        }
    }

    /**
     * menuIndex is the first visible line, kept within 0 and totalLines - visibleLines. Example:
     * 30 lines with 8 visible allow 0 to 22. When all lines fit, down never moves.
     */
    private static void scrollText() {
        if (GameEngine.view.upPressed) {
            GameEngine.view.upPressed = false;
            if (GameEngine.menuIndex > 0) {
                --GameEngine.menuIndex;
            }
        }
        else if (GameEngine.view.downPressed) {
            GameEngine.view.downPressed = false;
            if (GameEngine.menuIndex < GameScreen.totalLines - GameScreen.visibleLines) {
                ++GameEngine.menuIndex;
            }
        }
    }

    /**
     * Handles the in-game menu keys: digit entry for codes, up and down to move the cursor, and
     * left or right to toggle music on item 1.
     */
    private void updateGameMenu() {
        // Key 7 or 8 is not cleared when entry starts, so the chain below also appends that same
        // digit as the first one.
        if (!GameEngine.inTextEntry && (GameEngine.view.key8Pressed || GameEngine.view.key7Pressed)) {
            GameEngine.inTextEntry = true;
            this.typedCode = "";
        }
        if (GameEngine.inTextEntry) {
            // Only one digit is taken per frame, and only keys 2, 3, 4, 6, 7 and 8 add digits.
            if (GameEngine.view.key2Pressed) {
                GameEngine.view.key2Pressed = false;
                this.typedCode = new StringBuffer().append(this.typedCode).append("2").toString();
            }
            else if (GameEngine.view.key3Pressed) {
                GameEngine.view.key3Pressed = false;
                this.typedCode = new StringBuffer().append(this.typedCode).append("3").toString();
            }
            else if (GameEngine.view.key4Pressed) {
                GameEngine.view.key4Pressed = false;
                this.typedCode = new StringBuffer().append(this.typedCode).append("4").toString();
            }
            else if (GameEngine.view.key6Pressed) {
                GameEngine.view.key6Pressed = false;
                this.typedCode = new StringBuffer().append(this.typedCode).append("6").toString();
            }
            else if (GameEngine.view.key7Pressed) {
                GameEngine.view.key7Pressed = false;
                this.typedCode = new StringBuffer().append(this.typedCode).append("7").toString();
            }
            else if (GameEngine.view.key8Pressed) {
                GameEngine.view.key8Pressed = false;
                this.typedCode = new StringBuffer().append(this.typedCode).append("8").toString();
            }
        }
        if (GameEngine.view.downPressed) {
            GameEngine.view.downPressed = false;
            ++GameEngine.menuIndex;
            if (GameEngine.menuIndex > GameEngine.view.optionItems.length - 1) {
                GameEngine.menuIndex = 0;
            }
        }
        else if (GameEngine.view.upPressed) {
            GameEngine.view.upPressed = false;
            --GameEngine.menuIndex;
            if (GameEngine.menuIndex < 0) {
                GameEngine.menuIndex = GameEngine.view.optionItems.length - 1;
            }
        }
        else if (GameEngine.view.rightPressed || GameEngine.view.leftPressed) {
            GameEngine.view.rightPressed = false;
            GameEngine.view.leftPressed = false;
            if (GameEngine.menuIndex == 1) {
                GameEngine.musicOn = !GameEngine.musicOn;
            }
        }
    }

    /**
     * Each frame of play runs spawn, input, end checks, shot and chain motion with collision
     * resolution, then the two random effects. checkWin sees the chain after this frame's spawn
     * but before its movement.
     */
    private void updatePlaying() {
        this.spawnBlock();
        this.handleInput();
        this.checkWin();
        this.updateFalling();
        this.updateShake();
        this.updateJiggle();
    }

    /**
     * Frozen while recoilTimer runs. Otherwise there is about a 1 in 6000 chance per frame that
     * one block gets jiggled, unless it is already shaken. Removing that block later starts a
     * recoil in removeBlocks. When the timer ends, every jiggled flag is cleared.
     */
    private void updateJiggle() {
        if (GameEngine.recoilTimer > 0) {
            return;
        }
        if (GameEngine.jiggling) {
            GameEngine.jiggleTimer -= 70;
            if (GameEngine.jiggleTimer <= 0) {
                GameEngine.jiggling = false;
                for (int i = 0; i < 100; ++i) {
                    if (this.blocks[i] == null) {
                        break;
                    }
                    if (this.blocks[i].jiggled) {
                        this.blocks[i].jiggled = false;
                    }
                }
            }
            return;
        }
        if (Math.abs(GameEngine.random.nextInt() % 6000) == 0) {
            int j = -1;
            for (int k = 0; k < 100; ++k) {
                if (this.blocks[k] != null) {
                    j = k;
                }
            }
            // j is the highest occupied index and the pick lies in 0 to j - 1. The highest block
            // is never chosen, and a chain of one block gets no effect.
            if (j <= 0) {
                return;
            }
            final int n = Math.abs(GameEngine.random.nextInt() % j);
            if (this.blocks[n].shaken) {
                return;
            }
            this.blocks[n].jiggled = true;
            GameEngine.jiggling = true;
            // 11000 ms at 70 ms per frame lasts about 157 frames, and the countdown stops while
            // recoilTimer is running.
            GameEngine.jiggleTimer = 11000;
        }
    }

    /**
     * Frozen while pauseTimer runs. Otherwise one random block below the highest may be marked
     * shaken, and removing it later stops the chain through pauseTimer. When the timer ends, every
     * shaken flag is cleared.
     */
    private void updateShake() {
        if (GameEngine.pauseTimer > 0) {
            return;
        }
        if (GameEngine.shaking) {
            GameEngine.shakeTimer -= 70;
            if (GameEngine.shakeTimer <= 0) {
                GameEngine.shaking = false;
                for (int i = 0; i < 100; ++i) {
                    if (this.blocks[i] == null) {
                        break;
                    }
                    if (this.blocks[i].shaken) {
                        this.blocks[i].shaken = false;
                    }
                }
            }
            return;
        }
        // The chance is about 1 in 2000 per frame. The countdown stops while pauseTimer is
        // running.
        if (Math.abs(GameEngine.random.nextInt() % 2000) == 0) {
            int j = -1;
            for (int k = 0; k < 100; ++k) {
                if (this.blocks[k] != null) {
                    j = k;
                }
            }
            if (j <= 0) {
                return;
            }
            this.blocks[Math.abs(GameEngine.random.nextInt() % j)].shaken = true;
            GameEngine.shaking = true;
            GameEngine.shakeTimer = 11000;
        }
    }

    /**
     * nextType becomes type 20 with a 1 in 30 chance. Otherwise it becomes type 21 with a 1 in 40
     * chance, carrying a random regular type in nextCarriedType.
     */
    private void randomizeSpecial() {
        // Type 21 is tried only when type 20 fails. That gives about 1 in 30 launches for type 20
        // and about 29/30 × 1/40, roughly 1 in 41, for type 21.
        if (Math.abs(GameEngine.random.nextInt() % GameEngine.chanceSpecialA) == 0) {
            GameEngine.nextType = 20;
            return;
        }
        if (Math.abs(GameEngine.random.nextInt() % GameEngine.chanceSpecialB) == 0) {
            GameEngine.nextType = 21;
            GameEngine.nextCarriedType = this.randomType();
        }
    }

    /**
     * Moves each block from index n to the end of the chain by n2 steps, ignoring what move
     * returns.
     */
    private void advanceBlocks(final int n, final int n2) {
        for (int i = n; i < 100; ++i) {
            if (this.blocks[i] == null) {
                break;
            }
            this.blocks[i].move(n2);
        }
    }

    /**
     * Chain movement happens only on frames the level pattern allows. recoilTimer and pauseTimer
     * therefore count down by 70 only on those frames.
     */
    private void updateFalling() {
        // The shot and collision handling run on every frame; only the chain's own movement waits
        // for the pattern.
        this.updateFlyingBlock();
        this.resolveCollisions();
        if (!advancePattern()) {
            return;
        }
        // Recoil pulls every block back one step per moving frame. When a move fails, the block at
        // index 0 is removed and placedCount drops so it will be spawned again. Example: 2000
        // lasts 29 moving frames, and with 3 moving frames in 10 that is about 97 frames, near 6.8
        // s.
        if (GameEngine.recoilTimer > 0) {
            GameEngine.recoilTimer -= 70;
            for (int i = 0; i < 100 && this.blocks[i] != null; ++i) {
                if (!this.blocks[i].move(-GameEngine.moveStep)) {
                    this.removeFirstBlock();
                    --i;
                    --GameEngine.placedCount;
                }
            }
            // Recoil ends early once it has emptied the chain.
            if (this.blocks[0] == null) {
                GameEngine.recoilTimer = 0;
            }
        }
        else if (GameEngine.pauseTimer > 0) {
            GameEngine.pauseTimer -= 70;
        }
        else {
            // Normal motion pushes the part from index 0 up to the first stacked block.
            this.slideBlocks(0);
        }
    }

    /**
     * Drops the block at index 0 by moving each later entry down one place.
     */
    private void removeFirstBlock() {
        for (int i = 0; i < 99; ++i) {
            this.blocks[i] = this.blocks[i + 1];
        }
    }

    /**
     * Repeats while anything is pending. Each pass refreshes flags with markStacking, then either
     * closes one gap where two falling parts meet (settleBlock, which marks the joint with
     * hitPending) or removes one landed group of three or more. A removal sets n so another pass
     * looks for a chain reaction, and each such removal raises comboCount.
     */
    private void resolveCollisions() {
        int n = 0;
        GameEngine.comboCount = -1;
        GameEngine.pointsGained = 0;
        while (this.hasFlyingBlock() || n != 0 || this.comboPending || this.pendingCombo) {
            this.comboPending = false;
            this.pendingCombo = false;
            n = 0;
            this.markStacking();
            if (this.findAdjacentMatch()) {
                this.settleBlock(GameEngine.collisionIndex);
                // settleBlock repaints at each step and can make this update long. The flag keeps
                // run() from pausing the game because of it.
                GameEngine.skipPause = true;
            }
            else if (this.findLandedGroup()) {
                GameEngine.comboCount++;
                this.applyCombo();
                n = 1;
            }
        }
        if (GameEngine.pointsGained > 0) {
            GameEngine.score += GameEngine.pointsGained;
        }
    }

    /**
     * Scores 10 per block plus 100 per combo level. Example: a first group of 3 gives 30, and a
     * second group of 4 in the same call gives 40 + 100 = 140, 170 in all. A three-stage highlight
     * then blocks the thread for about 300 ms before the group is removed.
     */
    private void applyCombo() {
        GameEngine.pointsGained = (short)(GameEngine.pointsGained + (GameEngine.rangeStart - GameEngine.rangeEnd + 1) * 10 + 100 * GameEngine.comboCount);
        if (GameEngine.comboCount >= 0) {
            GameEngine.view.popupPending = true;
            GameEngine.lastX = this.blocks[GameEngine.rangeEnd].x;
            GameEngine.lastY = this.blocks[GameEngine.rangeEnd].y;
        }
        GameEngine.highlighting = true;
        GameEngine.highlightFrom = GameEngine.rangeEnd;
        GameEngine.highlightTo = GameEngine.rangeStart;
        GameEngine.dropStage = 0;
        GameEngine.view.paused = true;
        GameEngine.view.repaint();
        GameEngine.view.serviceRepaints();
        sleepMs(100);
        GameEngine.dropStage = 1;
        GameEngine.view.repaint();
        GameEngine.view.serviceRepaints();
        sleepMs(100);
        GameEngine.dropStage = 2;
        GameEngine.view.repaint();
        GameEngine.view.serviceRepaints();
        GameEngine.view.paused = false;
        sleepMs(100);
        GameEngine.dropStage = -1;
        GameEngine.highlighting = false;
        this.removeBlocks(GameEngine.rangeEnd, GameEngine.rangeStart);
        // Both sides of the gap remain. The two blocks that now meet are set falling and their
        // links cleared, so markStacking can pair them again by type.
        if (GameEngine.rangeEnd > 0 && this.blocks[GameEngine.rangeEnd] != null && this.blocks[GameEngine.rangeEnd - 1] != null) {
            this.blocks[GameEngine.rangeEnd].falling = true;
            this.blocks[GameEngine.rangeEnd].stacked = false;
            this.blocks[GameEngine.rangeEnd].linkedNext = false;
            this.blocks[GameEngine.rangeEnd - 1].falling = true;
            this.blocks[GameEngine.rangeEnd - 1].linkedNext = false;
        }
        // The gap was at the start of the chain, so the block that is now first falls as stacked.
        if (GameEngine.rangeEnd == 0 && this.blocks[GameEngine.rangeEnd] != null) {
            this.blocks[GameEngine.rangeEnd].falling = true;
            this.blocks[GameEngine.rangeEnd].stacked = true;
            this.blocks[GameEngine.rangeEnd].linkedNext = false;
        }
    }

    /**
     * True when any chain block still has hitPending, which keeps resolveCollisions looping.
     */
    private boolean hasFlyingBlock() {
        for (int i = 0; i < 100; ++i) {
            if (this.blocks[i] == null) {
                return false;
            }
            if (this.blocks[i].hitPending) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans from the top index down and touches only falling blocks. A block gets linkedNext when
     * the block above it also falls with the same type, and stacked when the block below it falls.
     * If the block below is at rest and neither flag is set, the block stops falling. Index 0 is
     * never stopped here.
     */
    private void markStacking() {
        for (int i = 99; i >= 0; --i) {
            if (this.blocks[i] != null && this.blocks[i].falling) {
                if (i < 99 && this.blocks[i + 1] != null && this.blocks[i + 1].falling && this.blocks[i + 1].type == this.blocks[i].type) {
                    this.blocks[i].linkedNext = true;
                }
                if (i > 0) {
                    if (this.blocks[i - 1].falling) {
                        if (this.blocks[i].type == this.blocks[i - 1].type) {
                            this.blocks[i].stacked = true;
                        }
                        else {
                            this.blocks[i].stacked = true;
                        }
                    }
                    else if (!this.blocks[i].linkedNext && !this.blocks[i].stacked) {
                        this.blocks[i].falling = false;
                    }
                }
            }
        }
    }

    /**
     * Closes the gap below index n, with n at least 1. The part from n upward steps back by
     * moveStep, repainting each time, until it touches blocks[n - 1]. It then steps forward one
     * unit at a time until they no longer overlap, so they end just apart. blocks[n - 1] gets
     * hitPending so findLandedGroup checks the joint.
     */
    private void settleBlock(final int n) {
        while (!this.overlaps(this.blocks[n], this.blocks[n - 1])) {
            for (int i = n; i < 100 && this.blocks[i] != null; ++i) {
                this.blocks[i].move(-GameEngine.moveStep);
            }
            GameEngine.view.paused = true;
            GameEngine.view.repaint();
            GameEngine.view.serviceRepaints();
            GameEngine.view.paused = false;
        }
        while (this.overlaps(this.blocks[n], this.blocks[n - 1])) {
            for (int j = n; j < 100 && this.blocks[j] != null; ++j) {
                this.blocks[j].move(1);
            }
        }
        this.blocks[n].falling = false;
        this.blocks[n].stacked = false;
        this.blocks[n - 1].falling = false;
        this.blocks[n - 1].linkedNext = false;
        this.blocks[n - 1].hitPending = true;
    }

    /**
     * Finds the first place where a falling linkedNext block lies just below a falling stacked
     * block: two moving parts that should join.
     */
    private boolean findAdjacentMatch() {
        for (int i = 1; i < 100 && this.blocks[i] != null && this.blocks[i - 1] != null; ++i) {
            if (this.blocks[i].falling && this.blocks[i - 1].falling && this.blocks[i].stacked && this.blocks[i - 1].linkedNext) {
                GameEngine.collisionIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the lowest block with hitPending, clears that flag, and spreads over equal types in
     * both directions. Example: types 2, 1, 1, 1, 3 with the hit at index 2 give rangeEnd 1 and
     * rangeStart 3, so the group counts. A pair returns false with its flag already spent.
     */
    private boolean findLandedGroup() {
        int n = -1;
        for (int i = 0; i < 100 && this.blocks[i] != null; ++i) {
            if (this.blocks[i].hitPending) {
                this.blocks[i].hitPending = false;
                n = i;
                break;
            }
        }
        if (n == -1) {
            return false;
        }
        GameEngine.rangeStart = n;
        GameEngine.rangeEnd = n;
        final short type = this.blocks[n].type;
        // No null check is needed going down, because the chain is packed below any occupied
        // index.
        for (int j = n; j >= 0 && type == this.blocks[j].type; --j) {
            GameEngine.rangeEnd = j;
        }
        for (int k = n; k < 100 && this.blocks[k] != null && type == this.blocks[k].type; ++k) {
            GameEngine.rangeStart = k;
        }
        return GameEngine.rangeStart - GameEngine.rangeEnd >= 2;
    }

    /**
     * Moves the shot one step per frame and, on a hit, turns it into chain changes according to
     * its type. Any resolved shot clears flyingBlock and sets blockLanded, so the next shot can be
     * armed.
     */
    private void updateFlyingBlock() {
        if (GameEngine.flyingBlock == null) {
            return;
        }
        // A shot that leaves the screen is simply dropped.
        if (isOutOfBounds()) {
            GameEngine.flyingBlock = null;
            GameEngine.blockLanded = true;
            return;
        }
        if (this.findHitBlock()) {
            // The shot takes the place of the block it hit. The inserts and dropFrom below then
            // push blocks apart to make room.
            GameEngine.flyingBlock.position = this.blocks[GameEngine.dragIndex].position;
            GameEngine.flyingBlock.x = this.blocks[GameEngine.dragIndex].x;
            GameEngine.flyingBlock.y = this.blocks[GameEngine.dragIndex].y;
            GameEngine.flyingBlock.hitPending = true;
            // Type 21 never enters the chain itself. It takes the type stored in carriedType before
            // anything is inserted.
            if (GameEngine.flyingBlock.type == 21) {
                GameEngine.flyingBlock.type = GameEngine.flyingBlock.carriedType;
                // The carried type differs from the hit block. The hit block stays, and two blocks
                // of one fresh random type are put on either side of it: first after it at
                // dragIndex + 1, then before it at dragIndex. If the hit block was stacked, that
                // state passes to the new block before it.
                if (this.blocks[GameEngine.dragIndex].type != GameEngine.flyingBlock.type) {
                    GameEngine.flyingBlock.type = this.blocks[GameEngine.dragIndex].type;
                    final short n = (short)this.randomType();
                    Block block;
                    (block = new Block(n, (short)0)).x = GameEngine.flyingBlock.x;
                    block.y = GameEngine.flyingBlock.y;
                    block.position = GameEngine.flyingBlock.position;
                    this.insertBlock(block, GameEngine.dragIndex + 1);
                    this.dropFrom(GameEngine.dragIndex + 1);
                    block = new Block(n, (short)0);
                    if (this.blocks[GameEngine.dragIndex].stacked) {
                        block.falling = true;
                        block.stacked = true;
                        this.blocks[GameEngine.dragIndex].falling = false;
                        this.blocks[GameEngine.dragIndex].stacked = false;
                    }
                    block.x = GameEngine.flyingBlock.x;
                    block.y = GameEngine.flyingBlock.y;
                    block.position = GameEngine.flyingBlock.position;
                    this.insertBlock(block, GameEngine.dragIndex);
                    this.dropFrom(GameEngine.dragIndex + 1);
                }
                else {
                    Block block;
                    (block = new Block(GameEngine.flyingBlock.type, (short)0)).x = GameEngine.flyingBlock.x;
                    block.y = GameEngine.flyingBlock.y;
                    block.position = GameEngine.flyingBlock.position;
                    this.insertBlock(block, GameEngine.dragIndex + 1);
                    this.dropFrom(GameEngine.dragIndex + 1);
                    (block = new Block(GameEngine.flyingBlock.type, (short)0)).x = GameEngine.flyingBlock.x;
                    block.y = GameEngine.flyingBlock.y;
                    block.position = GameEngine.flyingBlock.position;
                    this.insertBlock(block, GameEngine.dragIndex + 1);
                    this.dropFrom(GameEngine.dragIndex + 1);
                    this.blocks[GameEngine.dragIndex].hitPending = true;
                }
                GameEngine.flyingBlock = null;
                GameEngine.blockLanded = true;
                return;
            }
            // Clears the hit block and up to two close neighbours on each side, where a second
            // neighbour counts only if the first does. Example: a hit at 5 with 3, 4, 6 and 7 all
            // close gives clearRange(3, 7), five blocks and 100 points.
            if (GameEngine.flyingBlock.type == 20) {
                final int dragIndex = GameEngine.dragIndex;
                int n2 = dragIndex;
                int n3 = dragIndex;
                if (GameEngine.dragIndex + 1 < 100 && this.blocks[GameEngine.dragIndex + 1] != null && this.isClose(GameEngine.dragIndex, 1)) {
                    ++n2;
                    if (GameEngine.dragIndex + 2 < 100 && this.blocks[GameEngine.dragIndex + 2] != null && this.isClose(GameEngine.dragIndex, 2)) {
                        ++n2;
                    }
                }
                if (GameEngine.dragIndex - 1 >= 0 && this.blocks[GameEngine.dragIndex - 1] != null && this.isClose(GameEngine.dragIndex, -1)) {
                    --n3;
                    if (GameEngine.dragIndex - 2 >= 0 && this.blocks[GameEngine.dragIndex - 2] != null && this.isClose(GameEngine.dragIndex, -2)) {
                        --n3;
                    }
                }
                GameEngine.lastX = GameEngine.flyingBlock.x;
                GameEngine.lastY = GameEngine.flyingBlock.y;
                GameEngine.flyingBlock = null;
                this.clearRange(n3, n2);
                GameEngine.blockLanded = true;
                return;
            }
            // stacked from setBlockDirection means the shot goes in at dragIndex, before the hit
            // block. If the hit block was stacked with a block below it, the hit block comes to
            // rest and the shot and that lower block fall, so markStacking can pair them.
            if (GameEngine.flyingBlock.stacked) {
                GameEngine.flyingBlock.stacked = false;
                if (GameEngine.dragIndex + 1 < 100 && this.blocks[GameEngine.dragIndex].stacked && GameEngine.dragIndex - 1 >= 0) {
                    if (this.blocks[GameEngine.dragIndex - 1] != null) {
                        this.blocks[GameEngine.dragIndex].falling = false;
                        this.blocks[GameEngine.dragIndex].stacked = false;
                        GameEngine.flyingBlock.falling = true;
                        this.blocks[GameEngine.dragIndex - 1].falling = true;
                    }
                    else {
                        this.blocks[GameEngine.dragIndex].falling = false;
                        this.blocks[GameEngine.dragIndex].stacked = false;
                        GameEngine.flyingBlock.falling = true;
                        GameEngine.flyingBlock.stacked = true;
                    }
                }
                this.insertBlock(GameEngine.flyingBlock, GameEngine.dragIndex);
                this.dropFrom(GameEngine.dragIndex + 1);
            }
            else {
                GameEngine.flyingBlock.linkedNext = false;
                if (GameEngine.dragIndex + 1 < 100 && this.blocks[GameEngine.dragIndex + 1] != null && this.blocks[GameEngine.dragIndex + 1].stacked) {
                    this.blocks[GameEngine.dragIndex + 1].pendingLink = true;
                    GameEngine.flyingBlock.falling = true;
                }
                this.insertBlock(GameEngine.flyingBlock, GameEngine.dragIndex + 1);
                this.dropFrom(GameEngine.dragIndex + 1);
                this.releaseSupported();
            }
            GameEngine.flyingBlock = null;
            GameEngine.blockLanded = true;
            return;
        }
        // The step is 9 times the coseno and seno values over 10000 for the angle frozen at
        // launch.
        GameEngine.flyingBlock.x += (short)(9 * GameMidlet.coseno(GameEngine.baseAngle) / 10000);
        GameEngine.flyingBlock.y += (short)(9 * GameMidlet.seno(GameEngine.baseAngle) / 10000);
    }

    /**
     * The allowed distance grows with the index offset. With ballRadius 8, a block one place
     * away must lie within 16 units and one two places away within 24 (squared 576).
     */
    private boolean isClose(final int n, final int n2) {
        final int n3 = this.blocks[n].x - this.blocks[n + n2].x;
        final int n4 = this.blocks[n].y - this.blocks[n + n2].y;
        final int n5 = n3 * n3 + n4 * n4;
        final int reach = GameEngine.ballRadius * (1 + Math.abs(n2));
        return n5 < reach * reach;
    }

    /**
     * Removal for a type-20 shot: 20 points per block, added to score here. resolveCollisions runs
     * right after in the same frame and resets pointsGained and comboCount, so these points are
     * not counted twice. The four-stage animation blocks the thread for about 400 ms. Afterwards
     * the blocks meeting at the gap fall, and comboPending forces another pass.
     */
    private void clearRange(final int rangeStart, final int rangeEnd) {
        this.comboPending = true;
        GameEngine.highlightFrom = rangeStart;
        GameEngine.highlightTo = rangeEnd;
        GameEngine.dropStage = 0;
        GameEngine.comboCount = 0;
        GameEngine.view.popupPending = true;
        GameEngine.pointsGained = (short)((rangeEnd - rangeStart + 1) * 20);
        GameEngine.view.paused = true;
        GameEngine.view.repaint();
        GameEngine.view.serviceRepaints();
        sleepMs(100);
        GameEngine.dropStage = 1;
        GameEngine.view.repaint();
        GameEngine.view.serviceRepaints();
        sleepMs(100);
        GameEngine.dropStage = 2;
        GameEngine.view.repaint();
        GameEngine.view.serviceRepaints();
        sleepMs(100);
        GameEngine.dropStage = 3;
        GameEngine.view.repaint();
        GameEngine.view.serviceRepaints();
        GameEngine.view.paused = false;
        sleepMs(100);
        GameEngine.dropStage = -1;
        GameEngine.score += GameEngine.pointsGained;
        this.removeBlocks(rangeStart, rangeEnd);
        if (rangeStart > 0) {
            if (this.blocks[rangeStart] != null) {
                this.blocks[rangeStart].falling = true;
            }
            if (this.blocks[rangeStart - 1] != null) {
                this.blocks[rangeStart - 1].falling = true;
            }
        }
        if (rangeStart == 0 && this.blocks[rangeStart] != null) {
            this.blocks[rangeStart].falling = true;
            this.blocks[rangeStart].stacked = true;
        }
    }

    /**
     * Turns every block marked by updateFlyingBlock into a plain falling block with no links, so
     * markStacking decides afresh how it joins.
     */
    private void releaseSupported() {
        for (int i = 0; i < 100; ++i) {
            if (this.blocks[i] == null) {
                break;
            }
            if (this.blocks[i].pendingLink) {
                this.blocks[i].falling = true;
                this.blocks[i].stacked = false;
                this.blocks[i].linkedNext = false;
                this.blocks[i].pendingLink = false;
            }
        }
    }

    /**
     * Separates blocks[n] and those above it from blocks[n - 1]. They are pushed forward with
     * slideBlocks, repainting each time, until they clear it. Then they step back one unit at a
     * time until they touch and forward one unit again, leaving the smallest gap.
     */
    private void dropFrom(final int n) {
        GameEngine.view.paused = true;
        while (this.overlaps(this.blocks[n], this.blocks[n - 1])) {
            this.slideBlocks(n);
            GameEngine.view.repaint();
            GameEngine.view.serviceRepaints();
        }
        GameEngine.view.paused = false;
        while (!this.overlaps(this.blocks[n], this.blocks[n - 1])) {
            this.advanceBlocks(n, -1);
        }
        this.advanceBlocks(n, 1);
    }

    /**
     * Pushes the blocks from n up to the first stacked block above n, or to the chain end, forward
     * by moveStep. Example: with the stacked block at 7, slideBlocks(0) moves 0 to 6. If the
     * pushed part now touches that block, it stops falling, and it and the blocks up to the next
     * stacked one step forward until clear.
     */
    private void slideBlocks(final int n) {
        int n2 = -1;
        for (int i = 0; i < 100 && this.blocks[i] != null; ++i) {
            if (this.blocks[i].stacked && i > n) {
                n2 = i;
                break;
            }
        }
        if (n2 == -1) {
            n2 = 100;
        }
        for (int j = n; j < n2 && this.blocks[j] != null; ++j) {
            this.blocks[j].move(GameEngine.moveStep);
        }
        if (n2 < 100 && this.blocks[n2] != null && this.overlaps(this.blocks[n2], this.blocks[n2 - 1])) {
            this.blocks[n2].falling = false;
            this.blocks[n2].stacked = false;
            this.blocks[n2].linkedNext = false;
            while (this.overlaps(this.blocks[n2], this.blocks[n2 - 1])) {
                for (int k = n2; k < 100 && this.blocks[k] != null && !this.blocks[k].stacked; ++k) {
                    this.blocks[k].move(1);
                }
            }
        }
    }

    /**
     * Returns the lowest-index block the shot overlaps. setBlockDirection is given that index
     * before dragIndex is set.
     */
    private boolean findHitBlock() {
        for (int i = 0; i < 100 && this.blocks[i] != null; ++i) {
            if (this.overlaps(this.blocks[i], GameEngine.flyingBlock)) {
                this.setBlockDirection(i);
                GameEngine.dragIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Has three outcomes per frame. Winning needs an empty chain and all maxSlots blocks spawned.
     * Losing happens when the highest block has no room to advance. Otherwise warnLow is updated.
     */
    private void checkWin() {
        if (this.blocks[0] == null && GameEngine.placedCount == GameEngine.maxSlots) {
            // Levels 4, 8 and 12 end a group and show the blink of state 29 before state 13.
            if (GameEngine.level == 4 || GameEngine.level == 8 || GameEngine.level == 12) {
                GameEngine.stateTimer = 40;
                GameEngine.gameState = 29;
            }
            GameEngine.view.disableInput();
            GameEngine.view.paused = true;
            if (GameEngine.gameState != 29) {
                GameEngine.gameState = 13;
            }
            GameEngine.pointsPending = 0;
            GameEngine.landCount = 0;
            // Two type-1 blocks at lastPosition seed the track fill that settleTopBlock extends in
            // state 13.
            Block block;
            (block = new Block((short)1, (short)0)).setPosition(GameEngine.lastPosition);
            this.insertBlock(block, 0);
            (block = new Block((short)1, (short)0)).setPosition(GameEngine.lastPosition);
            this.insertBlock(block, 0);
            // Pushes the second block clear of the first, stopping after 20 steps even if they
            // still overlap.
            for (int n = 0; this.overlaps(this.blocks[0], this.blocks[1]) && n < 20; ++n) {
                this.advanceBlocks(1, GameEngine.moveStep);
            }
            if (GameEngine.musicOn && GameEngine.view.midiPlayer != null) {
                GameEngine.view.midiPlayer.play(GameEngine.view.transitionMusicId);
            }
            return;
        }
        // length ends as the highest occupied index. It stays 0 for an empty chain, which the test
        // below excludes.
        int length = 0;
        for (int i = 0; i < 100 && this.blocks[i] != null; ++i) {
            length = i;
        }
        // findEdge returns null when a forward step from the highest block fails, meaning the
        // chain has reached the end of the track.
        if (this.blocks[0] != null && this.findEdge(this.blocks[length], 1) == null) {
            GameEngine.flyingBlock = null;
            GameEngine.stateTimer = 20;
            GameEngine.gameState = 14;
            return;
        }
        // Only the highest block is compared, and an empty chain leaves warnLow unchanged.
        for (int j = 99; j >= 0; --j) {
            if (this.blocks[j] != null) {
                if (this.blocks[j].position < GameMidlet.CASI_FINAL) {
                    GameEngine.warnLow = true;
                    return;
                }
                GameEngine.warnLow = false;
                return;
            }
        }
    }

    /**
     * Adds at most one block of a random type per frame at the start of the chain. Nothing is
     * added during recoil, after maxSlots blocks, or while blocks[0] still overlaps the new block.
     * If the new block matches a stacked block next to it, settleBlock(1) joins them and marks
     * blocks[0] for a match check.
     */
    private void spawnBlock() {
        if (GameEngine.recoilTimer > 0) {
            return;
        }
        if (GameEngine.placedCount >= GameEngine.maxSlots) {
            return;
        }
        Block block;
        (block = new Block((short)this.randomType(), (short)0)).move(0);
        if (this.blocks[0] != null && this.overlaps(block, this.blocks[0])) {
            return;
        }
        this.insertBlock(block, 0);
        ++GameEngine.placedCount;
        if (this.blocks[1] != null && this.blocks[1].stacked && this.blocks[1].type == this.blocks[0].type) {
            this.blocks[0].linkedNext = true;
            this.blocks[0].falling = true;
            this.settleBlock(1);
        }
    }

    /**
     * Left and right are not cleared, so holding them turns the launcher 8 degrees every frame.
     * Up and down act once per press.
     */
    private void handleInput() {
        if (GameEngine.view.rightPressed) {
            this.rotateRight();
        }
        if (GameEngine.view.leftPressed) {
            this.rotateLeft();
        }
        if (GameEngine.view.upPressed) {
            GameEngine.view.upPressed = false;
            this.flip();
        }
        // Down swaps the current and the preview shot, special types included.
        if (GameEngine.view.downPressed) {
            final int current = GameEngine.currentType;
            GameEngine.view.downPressed = false;
            GameEngine.currentType = GameEngine.nextType;
            GameEngine.nextType = current;
        }
        // Either an armed shot or a fresh press calls launchFlyingBlock, which decides whether to
        // arm or to fire.
        if (GameEngine.fireReady || GameEngine.view.firePressed) {
            this.launchFlyingBlock();
        }
    }

    /**
     * Until all maxSlots blocks have been spawned, any type from 0 to slotCount - 1 may come.
     * After that, only types still in the chain are drawn, so the last shots always have something
     * to match.
     */
    private int randomType() {
        if (GameEngine.placedCount >= GameEngine.maxSlots) {
            this.recountTypes();
            return this.freeIndices[Math.abs(GameEngine.random.nextInt() % GameEngine.slotCount)];
        }
        return Math.abs(GameEngine.random.nextInt() % GameEngine.slotCount);
    }

    /**
     * Example: a chain holding only types 1 and 3 gives freeIndices starting 1, 3 and slotCount 2.
     * Chain types stay below gridSize because type 21 is turned into a regular type before
     * insertion and type 20 is never inserted.
     */
    private void recountTypes() {
        final boolean[] array = new boolean[GameEngine.gridSize];
        for (int i = 0; i < 100 && this.blocks[i] != null; ++i) {
            array[this.blocks[i].type] = true;
        }
        int slotCount = 0;
        for (int j = 0; j < GameEngine.gridSize; ++j) {
            if (array[j]) {
                this.freeIndices[slotCount] = j;
                ++slotCount;
            }
        }
        GameEngine.slotCount = slotCount;
    }

    /**
     * ballSize cancels out of both differences. The test is inclusive: a squared distance equal
     * to ballSizeSquared counts as overlapping.
     */
    private static boolean overlaps(final Block block, final Block block2) {
        final int n = block.x - GameEngine.ballSize - (block2.x - GameEngine.ballSize);
        final int n2 = block.y - GameEngine.ballSize - (block2.y - GameEngine.ballSize);
        final int n3 = n * n + n2 * n2;
        return n3 <= GameEngine.ballSizeSquared;
    }

    /**
     * Shifts entries n to 98 up by one and stores block at n; whatever was at index 99 is lost.
     * Example: inserting at 2 moves 2 to 98 into 3 to 99.
     */
    private void insertBlock(final Block block, final int n) {
        for (int i = 99; i > n; --i) {
            this.blocks[i] = this.blocks[i - 1];
        }
        this.blocks[n] = block;
    }

    private void rotateRight() {
        rotateAngle(8);
    }

    private void rotateLeft() {
        rotateAngle(-8);
    }

    private void flip() {
        rotateAngle(180);
    }

    /**
     * Keeps angle within 0 to 359 for steps smaller than 360. Example: 4 - 8 = -4 becomes 356, and
     * a flip from 270 gives 450, which becomes 90.
     */
    private static void rotateAngle(final int n) {
        GameEngine.angle += n;
        if (GameEngine.angle < 0) {
            GameEngine.angle += 360;
        }
        else if (GameEngine.angle >= 360) {
            GameEngine.angle -= 360;
        }
    }

    /**
     * The first press only arms the shot once the previous one has landed. fireReady then launches
     * on the next frame even without a key. The launched type is currentType, and the queue shifts
     * by one.
     */
    private void launchFlyingBlock() {
        if (GameEngine.blockLanded && !GameEngine.fireReady) {
            GameEngine.fireReady = true;
            GameEngine.view.animationStartTime = System.currentTimeMillis();
        }
        else if (GameEngine.fireReady) {
            (GameEngine.flyingBlock = new Block((short)GameEngine.currentType, (short)0)).carriedType = (short)GameEngine.nextCarriedType;
            // The shot starts moveSpeed times the coseno and seno values over 10000 away from
            // originX and originY, which loadLevel sets to 88 and 110.
            GameEngine.flyingBlock.x = (short)(GameEngine.originX + GameEngine.moveSpeed * GameMidlet.coseno(GameEngine.angle) / 10000);
            GameEngine.flyingBlock.y = (short)(GameEngine.originY + GameEngine.moveSpeed * GameMidlet.seno(GameEngine.angle) / 10000);
            GameEngine.baseAngle = GameEngine.angle;
            GameEngine.blockLanded = false;
            GameEngine.currentType = GameEngine.nextType;
            GameEngine.nextType = this.randomType();
            // Any special type replaces the freshly drawn nextType, so it appears in the preview
            // before it can be fired.
            this.randomizeSpecial();
            GameEngine.fireReady = false;
        }
    }

    /**
     * Removes the inclusive range n..n2 by shifting the array left n2 - n + 1 times. For example,
     * n = 3 and n2 = 5 removes three blocks. lastPosition is read from the highest removed block
     * before the shift.
     */
    private void removeBlocks(final int n, final int n2) {
        GameEngine.lastPosition = this.blocks[n2].position;
        // A shaken block in the range stops the chain for 2000 ms through pauseTimer. A jiggled
        // one starts a 2000 ms recoil that pulls the chain back.
        for (int i = n; i <= n2; ++i) {
            if (this.blocks[i].shaken) {
                GameEngine.pauseTimer = 2000;
            }
            if (this.blocks[i].jiggled) {
                GameEngine.recoilTimer = 2000;
            }
        }
        for (int j = 0; j <= n2 - n; ++j) {
            for (int k = n; k < 99; ++k) {
                this.blocks[k] = this.blocks[k + 1];
            }
        }
        // Sets faceFrame to 2 and faceTimer to 20 in the view after every removal.
        GameEngine.view.faceFrame = 2;
        GameEngine.view.faceTimer = 20;
    }

    /**
     * The bounds are inclusive: x from 0 to 176 and y from 0 to 220 stay in play.
     */
    private static boolean isOutOfBounds() {
        return GameEngine.flyingBlock != null && (GameEngine.flyingBlock.y < 0 || GameEngine.flyingBlock.y > 220 || GameEngine.flyingBlock.x < 0 || GameEngine.flyingBlock.x > 176);
    }

    /**
     * Sets up one of 16 levels. Each group of four shares a type count in mapColumns (4, 5, 6 and
     * 7), and each level reads one of maps 1 to 4. maxSlots sets how many blocks come, and the
     * pattern sets how often the chain moves. A level outside 1 to 16 keeps the previous settings.
     */
    private void loadLevel() {
        final int level = GameEngine.level;
        // The map is read with the map number held in level, which is restored afterwards
        switch (GameEngine.level) {
            case 1: {
                GameEngine.mapColumns = 4;
                GameEngine.level = 1;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(1);
                GameEngine.moveStep = 1;
                setLevelPattern(3);
                GameEngine.maxSlots = 25;
                GameEngine.level = level;
                break;
            }
            case 2: {
                GameEngine.mapColumns = 4;
                GameEngine.level = 3;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(3);
                setLevelPattern(3);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 25;
                GameEngine.level = level;
                break;
            }
            case 3: {
                GameEngine.mapColumns = 4;
                GameEngine.level = 2;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(2);
                setLevelPattern(4);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 25;
                GameEngine.level = level;
                break;
            }
            case 4: {
                GameEngine.mapColumns = 4;
                GameEngine.level = 4;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(4);
                setLevelPattern(4);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 25;
                GameEngine.level = level;
                break;
            }
            case 5: {
                GameEngine.mapColumns = 5;
                GameEngine.level = 1;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(1);
                GameEngine.moveStep = 1;
                setLevelPattern(4);
                GameEngine.maxSlots = 40;
                GameEngine.level = level;
                break;
            }
            case 6: {
                GameEngine.mapColumns = 5;
                GameEngine.level = 4;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(4);
                setLevelPattern(4);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 35;
                GameEngine.level = level;
                break;
            }
            case 7: {
                GameEngine.mapColumns = 5;
                GameEngine.level = 3;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(3);
                setLevelPattern(4);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 40;
                GameEngine.level = level;
                break;
            }
            case 8: {
                GameEngine.mapColumns = 5;
                GameEngine.level = 2;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(2);
                setLevelPattern(4);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 35;
                GameEngine.level = level;
                break;
            }
            case 9: {
                GameEngine.mapColumns = 6;
                GameEngine.level = 1;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(1);
                GameEngine.moveStep = 1;
                setLevelPattern(5);
                GameEngine.maxSlots = 25;
                GameEngine.level = level;
                break;
            }
            case 10: {
                GameEngine.mapColumns = 6;
                GameEngine.level = 3;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(3);
                setLevelPattern(5);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 25;
                GameEngine.level = level;
                break;
            }
            case 11: {
                GameEngine.mapColumns = 6;
                GameEngine.level = 2;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(2);
                setLevelPattern(5);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 25;
                GameEngine.level = level;
                break;
            }
            case 12: {
                GameEngine.mapColumns = 6;
                GameEngine.level = 4;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(4);
                setLevelPattern(5);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 25;
                GameEngine.level = level;
                break;
            }
            case 13: {
                GameEngine.mapColumns = 7;
                GameEngine.level = 1;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(1);
                GameEngine.moveStep = 1;
                setLevelPattern(5);
                GameEngine.maxSlots = 50;
                GameEngine.level = level;
                break;
            }
            case 14: {
                GameEngine.mapColumns = 7;
                GameEngine.level = 2;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(2);
                setLevelPattern(5);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 45;
                GameEngine.level = level;
                break;
            }
            case 15: {
                GameEngine.mapColumns = 7;
                GameEngine.level = 3;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(3);
                setLevelPattern(6);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 40;
                GameEngine.level = level;
                break;
            }
            case 16: {
                GameEngine.mapColumns = 7;
                GameEngine.level = 4;
                GameEngine.view.unloadAssets(0);
                GameEngine.view.loadAssets(0);
                this.midlet.leerMapa(4);
                setLevelPattern(6);
                GameEngine.moveStep = 1;
                GameEngine.maxSlots = 35;
                GameEngine.level = level;
                break;
            }
        }
        // The whole chain is cleared, so a reload after a lost life starts the level fresh.
        for (int i = 0; i < 100; ++i) {
            this.blocks[i] = null;
        }
        GameEngine.angle = 270;
        GameEngine.originX = 88;
        GameEngine.originY = 110;
        // The type pool becomes 0 to mapColumns - 1. Example: level 5 draws from 0 to 4.
        for (int j = 0; j < GameEngine.mapColumns; ++j) {
            this.freeIndices[j] = j;
        }
        GameEngine.slotCount = GameEngine.mapColumns;
        GameEngine.placedCount = 0;
        GameEngine.flyingBlock = null;
        // placedCount is 0 here, so both draws are uniform over the new pool.
        GameEngine.currentType = this.randomType();
        GameEngine.nextType = this.randomType();
        GameEngine.baseAngle = GameEngine.angle;
        // blockLanded true lets the first fire press arm a shot.
        GameEngine.blockLanded = true;
    }

    /**
     * The share of moving frames grows with the argument: 1 in 5 for 1, 1 in 4 for 2, 3 in 10 for
     * 3, 2 in 5 for 4, 1 in 2 for 5, 3 in 5 for 6, and every frame for 10. loadLevel uses 3 to 6.
     * Other arguments keep the previous array.
     */
    private static void setLevelPattern(final int level) {
        // -1 makes the next advancePattern read entry 0.
        GameEngine.patternPos = -1;
        switch (level) {
            case 1: {
                GameEngine.levelPattern = new int[] { 0, 0, 0, 0, 1 };
                break;
            }
            case 2: {
                GameEngine.levelPattern = new int[] { 0, 0, 1, 0 };
                break;
            }
            case 3: {
                GameEngine.levelPattern = new int[] { 0, 1, 0, 0, 1, 0, 0, 0, 1, 0 };
                break;
            }
            case 4: {
                GameEngine.levelPattern = new int[] { 1, 0, 0, 1, 0 };
                break;
            }
            case 5: {
                GameEngine.levelPattern = new int[] { 1, 0 };
                break;
            }
            case 6: {
                GameEngine.levelPattern = new int[] { 1, 0, 1, 0, 1 };
                break;
            }
            case 7: {
                GameEngine.levelPattern = new int[] { 1, 0, 1, 1, 0, 1, 1, 1, 0, 1 };
                break;
            }
            case 8: {
                GameEngine.levelPattern = new int[] { 1, 1, 0, 1, 1 };
                break;
            }
            case 9: {
                GameEngine.levelPattern = new int[] { 1, 1, 1, 1, 1, 0, 1, 1, 1, 1 };
                break;
            }
            case 10: {
                GameEngine.levelPattern = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
                break;
            }
        }
    }

    /**
     * Example: with the pattern 1, 0 the calls return true, false, true and so on, so the chain
     * moves on every second frame.
     */
    private static boolean advancePattern() {
        ++GameEngine.patternPos;
        if (GameEngine.patternPos >= GameEngine.levelPattern.length) {
            GameEngine.patternPos = 0;
        }
        return GameEngine.levelPattern[GameEngine.patternPos] > 0;
    }

    /**
     * Chooses which side of block n the shot joins. With no room in direction +1 it goes before,
     * as stacked; with no room in direction -1 it goes after, as linkedNext. Otherwise the edge
     * probe nearer to the shot wins: a larger squared distance to the +1 edge than to the -1 edge
     * means before.
     */
    private void setBlockDirection(final int n) {
        final Block edge;
        if ((edge = this.findEdge(this.blocks[n], 1)) == null) {
            GameEngine.flyingBlock.stacked = true;
            return;
        }
        final int n6 = edge.x - GameEngine.flyingBlock.x;
        final int n7 = edge.y - GameEngine.flyingBlock.y;
        final int n8 = n6 * n6 + n7 * n7;
        final Block edge2;
        if ((edge2 = this.findEdge(this.blocks[n], -1)) == null) {
            GameEngine.flyingBlock.linkedNext = true;
            return;
        }
        final int n9 = edge2.x - GameEngine.flyingBlock.x;
        final int n10 = edge2.y - GameEngine.flyingBlock.y;
        if (n8 > n9 * n9 + n10 * n10) {
            GameEngine.flyingBlock.stacked = true;
        }
        else {
            GameEngine.flyingBlock.linkedNext = true;
        }
    }

    /**
     * The probe starts at the position of block and steps one unit at a time in the direction
     * given by the sign of n until it stops overlapping. It returns null if a step fails first.
     */
    private Block findEdge(final Block block, final int n) {
        final Block block2 = new Block((short)0, (short)0);
        int n2 = 1;
        block2.setPosition(block.position);
        if (n < 0) {
            n2 = -1;
        }
        while (this.overlaps(block2, block)) {
            if (!block2.move(n2)) {
                return null;
            }
        }
        return block2;
    }

    /**
     * The table is ascending. The scan from the top returns the highest index whose score is
     * strictly below the new score, and a tie does not qualify. Example: 10, 20, 30, 40, 50 with
     * score 35 gives topIndex 2.
     */
    private static boolean hasLowerScore() {
        for (int i = GameEngine.scores.length - 1; i >= 0; --i) {
            if (GameEngine.scores[i] < GameEngine.score) {
                GameEngine.topIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the lowest entry and shifts the lower part down. Example: 10, 20, 30, 40, 50 with
     * score 35 at topIndex 2 becomes 20, 30, 35, 40, 50, and the names move the same way.
     */
    private static void saveScore() {
        for (int i = 0; i < GameEngine.topIndex; ++i) {
            GameEngine.scores[i] = GameEngine.scores[i + 1];
            GameEngine.names[i] = GameEngine.names[i + 1];
        }
        GameEngine.scores[GameEngine.topIndex] = GameEngine.score;
        // The name is always three characters taken from characters.
        GameEngine.names[GameEngine.topIndex] = new StringBuffer().append("").append(GameScreen.characters.charAt(GameScreen.nameChars[0])).append("").append(GameScreen.characters.charAt(GameScreen.nameChars[1])).append("").append(GameScreen.characters.charAt(GameScreen.nameChars[2])).append("").toString();
    }

    // Record layout: levelSlot#level@lives@score#name@score#name@score#...
    public static void loadRecords() {
        // Any exception is swallowed, leaving the fields parsed so far in place and the rest as
        // they were.
        try {
            final RecordStore open = RecordStore.openRecordStore("BD", true);
            // A fresh store gives level 1, 3 lives, an empty table and levelSlot -1, which state
            // 12 later reads.
            if (open.getNumRecords() == 0) {
                GameEngine.levelSlot = -1;
                GameEngine.level = 1;
                GameEngine.lives = 3;
                GameEngine.score = 0;
                GameEngine.names = new String[5];
                GameEngine.scores = new int[5];
                for (int i = 0; i < GameEngine.names.length; ++i) {
                    GameEngine.names[i] = "";
                    GameEngine.scores[i] = 0;
                }
                GameEngine.savedLives = 3;
                GameEngine.savedLevel = 1;
                GameEngine.hasSave = true;
            }
            else {
                // Example: 0#3@2@450#ABC@120#... gives levelSlot 0, level 3, lives 2 and score
                // 450, then five name and score pairs.
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(open.getRecord(1)));
                final String utf = dataInputStream.readUTF();
                final int index = utf.indexOf("#");
                GameEngine.levelSlot = Integer.parseInt(utf.substring(0, index));
                final int progressStart = index + 1;
                final int progressEnd = utf.indexOf("#", progressStart);
                final String progress = utf.substring(progressStart, progressEnd);
                GameEngine.level = Integer.parseInt(progress.substring(0, progress.indexOf("@")));
                final String rest = progress.substring(progress.indexOf("@") + 1);
                GameEngine.lives = Byte.parseByte(rest.substring(0, rest.indexOf("@")));
                GameEngine.score = Integer.parseInt(rest.substring(rest.indexOf("@") + 1));
                final String table = utf.substring(progressEnd + 1);
                int from = 0;
                int to = table.indexOf("#");
                GameEngine.names = new String[5];
                GameEngine.scores = new int[5];
                for (int j = 0; j < GameEngine.names.length; ++j) {
                    GameEngine.names[j] = table.substring(from, to);
                    GameEngine.scores[j] = Integer.parseInt(GameEngine.names[j].substring(GameEngine.names[j].indexOf("@") + 1));
                    GameEngine.names[j] = GameEngine.names[j].substring(0, GameEngine.names[j].indexOf("@"));
                    from = to + 1;
                    to = table.indexOf("#", from);
                }
                GameEngine.savedLives = GameEngine.lives;
                GameEngine.savedLevel = GameEngine.level;
                // Stored progress beyond level 1 with 3 lives makes the main menu offer state 9.
                GameEngine.hasSave = (GameEngine.lives == 3 && GameEngine.level == 1);
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Failure, such as the store not existing yet, is ignored.
     */
    private static void deleteRecords() {
        try {
            RecordStore.deleteRecordStore("BD");
        }
        catch (Exception ex) {}
    }

    /**
     * Deletes the store first, so the new store holds one record with ID 1, the one loadRecords
     * reads. The parser splits on @ and #, so these characters must not appear in names.
     */
    private void saveRecords() {
        deleteRecords();
        try {
            String s = "";
            final RecordStore open = RecordStore.openRecordStore("BD", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            s = new StringBuffer().append(s).append(GameEngine.levelSlot).append("#").toString();
            s = new StringBuffer().append(s).append(GameEngine.level).append("@").append(GameEngine.lives).append("@").append(GameEngine.score).append("#").toString();
            for (int i = 0; i < GameEngine.names.length; ++i) {
                s = new StringBuffer().append(s).append(GameEngine.names[i]).append("@").append(GameEngine.scores[i]).append("#").toString();
            }
            dataOutputStream.writeUTF(s);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            open.addRecord(byteArray, 0, byteArray.length);
            open.closeRecordStore();
            // hasSave is recomputed from the values just written, matching the rule in
            // loadRecords.
            if (GameEngine.level == 1 && GameEngine.lives == 3) {
                GameEngine.hasSave = true;
            }
            else {
                GameEngine.hasSave = false;
            }
        }
        catch (Exception ex) {}
    }

    private static void updateSaveFlag() {
        if (GameEngine.savedLives == GameEngine.lives && GameEngine.savedLevel == GameEngine.level) {
            GameEngine.hasSave = false;
        }
        else {
            GameEngine.hasSave = false;
        }
    }
}
