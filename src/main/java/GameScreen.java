/*
 * Draws every screen of the game on a canvas laid out for a fixed 176x220 area, and records key
 * presses as boolean flags for the game logic to poll. loadAssets and unloadAssets bring numbered
 * groups of images, fonts, an animation and music in and out of memory. runLoadingSequence and
 * loadMenuScreens load several groups in a row and force paints of a progress bar between them.
 * paint chooses what to draw from GameEngine.gameState, reading game data from static GameEngine
 * fields and from the block array of the GameEngine given to the constructor. loadTexts must fill
 * the text fields, and layoutHelpText or layoutAboutText must set the line counts, before the
 * screens that use them are painted. The face, the blinking blocks and the score popup all advance
 * inside drawGame, so they move once per paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
  /**
   * Read only by keyReleased: while it is false, releasing a key leaves every flag as it was, and
   * keyPressed sets flags whatever its value.
   */
  private boolean inputEnabled;
  /**
   * Line counts set by layoutText and read by drawScrollBar and by the help and about pages;
   * totalLines is a divisor in drawScrollBar, so it must be above zero before those pages are
   * painted.
   */
  public static short visibleLines;
  public static short totalLines;
  /**
   * Size of one frame of the sign strip, whose width is split into six frames, so frame k starts
   * at x = k * signWidth. Both stay 0 until group 1 is loaded, and layoutText and every corner
   * sign depend on them.
   */
  public static byte signWidth;
  public static byte signHeight;
  /**
   * Remaining paints of the score popup; drawGame counts it down and moves the popup up one pixel
   * each time.
   */
  public static byte popupTimer = 0;
  /**
   * Set by other code to ask drawGame to start a popup from GameEngine.lastX, lastY, pointsGained
   * and comboCount; drawGame clears it in the same paint that copies those values.
   */
  public static boolean popupPending = false;
  private static short popupX;
  private static short popupY;
  private static short popupScore;
  private static short popupMultiplier;
  /**
   * multiHudRow0 is loaded in the constructor from arcade.ssf and draws most of the text;
   * multiHudRow1 is loaded only by group 29 and draws the comic captions.
   */
  public static BitmapFont multiHudRow0;
  public static BitmapFont multiHudRow1;
  /**
   * Percentage from 0 to 100 that drawLoading turns into bar length: 63 fills 63 * 117 / 100 = 73
   * of the bar's 117 pixels.
   */
  private static byte loadProgress;
  public String[] optionItems;
  public static byte aboutReturnState;
  public String[] soundLabels;
  public static byte helpReturnState;
  public String helpText;
  /**
   * Width passed to drawTextPage for the help and about pages.
   */
  public static int textWidth = 146;
  public static byte scoresReturnState;
  public String aboutText;
  public static byte optionsReturnState;
  public String[] soundOptionPrompts;
  public String[] menuItems;
  public String[] bonus;
  public static byte newGameReturnState;
  /**
   * Alphabet for name entry, taken by loadTexts from line index 1 of characters.lng; nameChars
   * holds one index into it for each of the three letters.
   */
  public static String characters = null;
  public static byte[] nameChars = new byte[]{(byte)0, (byte)0, (byte)0};
  public static String namePrompt;
  public static String[] messageTexts;
  public static String loadingText;
  public static String infoText;
  public static String[] gameMessages;
  public static String[] comicTexts;
  private Image background;
  private Image ballInt;
  private Image menuBar;
  private Image ball0;
  private Image ball1;
  private Image ball2;
  private Image ball3;
  private Image ball4;
  private Image ball5;
  private Image ball6;
  private Image smallBallInt;
  private Image smallBall0;
  private Image smallBall1;
  private Image smallBall2;
  private Image smallBall3;
  private Image smallBall4;
  private Image smallBall5;
  private Image smallBall6;
  private Image smallBall7;
  private Image pauseBall0;
  private Image pauseBall1;
  private Image pauseBall2;
  private Image pauseBall3;
  private Image pauseBall4;
  private Image pauseBall5;
  private Image pauseBall6;
  private Image recoilBall0;
  private Image recoilBall1;
  private Image recoilBall2;
  private Image recoilBall3;
  private Image recoilBall4;
  private Image recoilBall5;
  private Image recoilBall6;
  private Image faceImage;
  /**
   * A non-null pauseBallData is what loadAssets checks to decide that group 22 is already loaded.
   */
  private byte[] pauseBallData;
  private byte[] recoilBallData;
  private Image comic1;
  private Image comic2;
  private Image comic3;
  private Image smallLogo;
  private Image titleImage;
  private Image logo;
  private Image explosion2Image;
  private Image explosionImage;
  private Image signs;
  private Image tile;
  private Image alphaTile;
  /**
   * Non-null ballData and smallBallData mark groups 2 and 7 as loaded in loadAssets.
   */
  private byte[] ballData;
  private byte[] smallBallData;
  /**
   * Colour tables handed to Utils.recolor, one per variant: the large, pause and recoil ball sets
   * use palette1 to palette6, and the small ball set starts with palette0.
   */
  private static final int[] palette0 = new int[]{3869704, 26943764, 47656991, 65491009, 82471260, 99585668};
  private static final int[] palette1 = new int[]{3876097, 27157250, 48267267, 66954516, 83734576, 100515671};
  private static final int[] palette2 = new int[]{3355392, 23488000, 43620608, 63753267, 80530483, 100650035};
  private static final int[] palette3 = new int[]{3355494, 26817433, 46937036, 63727359, 80504575, 97294847};
  private static final int[] palette4 = new int[]{864776, 18973973, 36683038, 54451754, 72606273, 91416420};
  private static final int[] palette5 = new int[]{339773, 17596066, 34714085, 54051824, 72666354, 92133621};
  private static final int[] palette6 = new int[]{923180, 19216757, 37048998, 54879684, 72906186, 91721684};
  /**
   * Ids that unloadAssets(24) releases through midiPlayer; nothing in this file assigns them.
   */
  public static byte sound1;
  public static byte sound2;
  public static byte sound3;
  public static byte sound4;
  /**
   * Ids returned by MidiPlayer.load when group 24 loads, narrowed to byte.
   */
  public static byte mainMusicId;
  public static byte transitionMusicId;
  public static MidiPlayer midiPlayer;
  /**
   * Width of one frame of caraRoni.png, which is five frames wide; frame k is shown by shifting
   * the strip left by k * faceWidth under a clip one frame wide.
   */
  private static short faceWidth;
  /**
   * Counts paints for the face in drawGame. faceFrame is set to 0 or 3 there and faceBlink adds
   * one, so the frame drawn outside state 29 is 0, 1, 3 or 4 unless other code sets faceFrame.
   */
  public static byte faceTimer;
  public static byte faceFrame;
  private static boolean faceBlink;
  /**
   * While true, drawGame stops the face timer and both block blink timers, but it still counts the
   * score popup down.
   */
  public static boolean paused;
  /**
   * Where the character animation was last drawn; drawGame recomputes both on every paint.
   */
  public static short animX;
  public static short animY;
  /**
   * Subtracted from GameEngine.frameStartTime to give the animation its elapsed time.
   */
  public static long animationStartTime;
  public static Animation animation;
  /**
   * Each timer is shared by every block of its kind: drawGame decrements pauseBlinkTimer once per
   * shaken block and recoilBlinkTimer once per jiggled block on each paint, so more such blocks
   * make the blinking faster.
   */
  public static byte pauseBlinkTimer = 0;
  public static byte recoilBlinkTimer = 0;
  private Image ballExp;
  private Image smallBallExp;
  /**
   * Set by keyPressed and all cleared together by clearKeyStates. The number keys 2, 4, 6 and 8
   * also set the up, left, right and down flags, and 5 sets fire.
   */
  public boolean rightPressed;
  public boolean leftPressed;
  public boolean upPressed;
  public boolean downPressed;
  public boolean firePressed;
  public boolean key2Pressed;
  public boolean key3Pressed;
  public boolean key4Pressed;
  public boolean key6Pressed;
  public boolean key7Pressed;
  public boolean key8Pressed;
  public boolean key9Pressed;
  public boolean softKeyLeftDown;
  public boolean softKeyRightDown;
  private ResourceLoader resources;
  public GameEngine game;

  /**
   * Turns on full-screen mode and loads the main font from arcade.ssf; every other asset waits for
   * loadAssets.
   */
  public GameScreen(GameEngine game) {
    int[] palette = new int[]{8704240, 25931479, 33583006, 75813104, 83886080, 117462138};
    this.resources = new ResourceLoader();
    this.rightPressed = false;
    this.leftPressed = false;
    this.firePressed = false;
    this.upPressed = false;
    this.downPressed = false;
    this.setFullScreenMode(true);
    multiHudRow0 = new BitmapFont(this.resources.loadBytes("arcade.ssf"));
    this.game = game;
  }

  /**
   * Loads one numbered group. Each case returns at once if a field of its group is already set, so
   * repeated calls do no work, and numbers without a case do nothing. Group 2 publishes the large
   * ball size and group 7 the small ball size to GameEngine, and drawGame positions every ball
   * with those values.
   */
  public final void loadAssets(int group) {
    switch(group) {
      case 0:
        if (this.background != null) {
          return;
        }
        // The file name depends on GameEngine.level, so level 3 loads fondo3.png. The null check
        // above returns early, so a new level's background needs unloadAssets(0) before this call.
        this.background = this.loadImage(new StringBuffer().append("fondo").append(GameEngine.level).append(".png").toString());
        this.menuBar = this.loadImage("menu.png");
        this.alphaTile = this.loadImage("alpha.png");
        return;
      case 1:
        if (this.signs != null) {
          return;
        }
        this.signs = this.loadImage("sennales.png");
        // A 120-pixel-wide sennales.png gives signWidth 20. The byte casts keep correct values
        // only while width / 6 and the height stay below 128.
        signWidth = (byte)(this.signs.getWidth() / 6);
        signHeight = (byte)this.signs.getHeight();
        return;
      case 2:
        {
          if (this.ballData != null) {
            return;
          }
          // each colour variant is decoded after recolouring the same PNG data with the next palette
          this.ballData = this.resources.loadBytes("bola.png");
          // ball0 is decoded from the file's own colours, before any recolour, and type 0 blocks
          // use it.
          this.ball0 = Image.createImage(this.ballData, 0, this.ballData.length);
          Utils.recolor(this.ballData, palette1);
          this.ball1 = Image.createImage(this.ballData, 0, this.ballData.length);
          Utils.recolor(this.ballData, palette2);
          this.ball2 = Image.createImage(this.ballData, 0, this.ballData.length);
          Utils.recolor(this.ballData, palette3);
          this.ball3 = Image.createImage(this.ballData, 0, this.ballData.length);
          Utils.recolor(this.ballData, palette4);
          this.ball4 = Image.createImage(this.ballData, 0, this.ballData.length);
          Utils.recolor(this.ballData, palette5);
          this.ball5 = Image.createImage(this.ballData, 0, this.ballData.length);
          Utils.recolor(this.ballData, palette6);
          this.ball6 = Image.createImage(this.ballData, 0, this.ballData.length);
          this.ballInt = this.loadImage("bolaInt.png");
          // The sizes come from ball0's width: a 16-pixel ball gives ballRadius 8 and
          // ballSizeSquared 256. drawGame subtracts ballRadius from a block's coordinates to
          // centre the image on them.
          GameEngine.ballSize = this.ball0.getWidth();
          GameEngine.ballRadius = GameEngine.ballSize >> 1;
          GameEngine.ballSizeSquared = GameEngine.ballSize * GameEngine.ballSize;
          return;
        }
      case 3:
        if (this.faceImage != null) {
          return;
        }
        this.faceImage = this.loadImage("caraRoni.png");
        // faceWidth is a fifth of the image width; drawGame uses it to clip and shift the strip.
        faceWidth = (short)(this.faceImage.getWidth() / 5);
        return;
      case 7:
        {
          if (this.smallBallData != null) {
            return;
          }
          this.smallBallData = this.resources.loadBytes("bolica.png");
          // smallBall0 keeps the file's colours and is the lives icon. The recoloured copies start
          // with palette0, so smallBall(k + 1) ends on palette k, while ball k ends on palette k
          // for k from 1 to 6.
          this.smallBall0 = Image.createImage(this.smallBallData, 0, this.smallBallData.length);
          Utils.recolor(this.smallBallData, palette0);
          this.smallBall1 = Image.createImage(this.smallBallData, 0, this.smallBallData.length);
          Utils.recolor(this.smallBallData, palette1);
          this.smallBall2 = Image.createImage(this.smallBallData, 0, this.smallBallData.length);
          Utils.recolor(this.smallBallData, palette2);
          this.smallBall3 = Image.createImage(this.smallBallData, 0, this.smallBallData.length);
          Utils.recolor(this.smallBallData, palette3);
          this.smallBall4 = Image.createImage(this.smallBallData, 0, this.smallBallData.length);
          Utils.recolor(this.smallBallData, palette4);
          this.smallBall5 = Image.createImage(this.smallBallData, 0, this.smallBallData.length);
          Utils.recolor(this.smallBallData, palette5);
          this.smallBall6 = Image.createImage(this.smallBallData, 0, this.smallBallData.length);
          Utils.recolor(this.smallBallData, palette6);
          this.smallBall7 = Image.createImage(this.smallBallData, 0, this.smallBallData.length);
          this.smallBallInt = this.loadImage("bolicaInt.png");
          // The size is read from smallBall1, a recolour of the same bytes as smallBall0.
          GameEngine.smallBallSize = this.smallBall1.getWidth();
          GameEngine.smallBallRadius = GameEngine.smallBallSize >> 1;
          return;
        }
      case 13:
        if (this.titleImage != null) {
          return;
        }
        this.titleImage = this.loadImage("principal.png");
        return;
      case 17:
        if (this.logo != null) {
          return;
        }
        this.logo = this.loadImage("logo.png");
        return;
      case 19:
        if (this.ballExp != null) {
          return;
        }
        this.ballExp = this.loadImage("bolaExp.png");
        return;
      case 20:
        if (this.smallBallExp != null) {
          return;
        }
        this.smallBallExp = this.loadImage("bolicaExp.png");
        return;
      case 21:
        if (this.explosion2Image != null) {
          return;
        }
        this.explosion2Image = this.loadImage("explosion2.png");
        this.explosionImage = this.loadImage("explosion.png");
        return;
      case 22:
        {
          if (this.pauseBallData != null) {
            return;
          }
          // Builds two sets of seven variants, pause balls from bolaPausa.png and recoil balls
          // from bolaRetroceso.png, with the same palette order as the large balls, so drawGame
          // maps block types to them exactly as it does for the normal balls.
          this.pauseBallData = this.resources.loadBytes("bolaPausa.png");
          this.pauseBall0 = Image.createImage(this.pauseBallData, 0, this.pauseBallData.length);
          Utils.recolor(this.pauseBallData, palette1);
          this.pauseBall1 = Image.createImage(this.pauseBallData, 0, this.pauseBallData.length);
          Utils.recolor(this.pauseBallData, palette2);
          this.pauseBall2 = Image.createImage(this.pauseBallData, 0, this.pauseBallData.length);
          Utils.recolor(this.pauseBallData, palette3);
          this.pauseBall3 = Image.createImage(this.pauseBallData, 0, this.pauseBallData.length);
          Utils.recolor(this.pauseBallData, palette4);
          this.pauseBall4 = Image.createImage(this.pauseBallData, 0, this.pauseBallData.length);
          Utils.recolor(this.pauseBallData, palette5);
          this.pauseBall5 = Image.createImage(this.pauseBallData, 0, this.pauseBallData.length);
          Utils.recolor(this.pauseBallData, palette6);
          this.pauseBall6 = Image.createImage(this.pauseBallData, 0, this.pauseBallData.length);
          this.recoilBallData = this.resources.loadBytes("bolaRetroceso.png");
          this.recoilBall0 = Image.createImage(this.recoilBallData, 0, this.recoilBallData.length);
          Utils.recolor(this.recoilBallData, palette1);
          this.recoilBall1 = Image.createImage(this.recoilBallData, 0, this.recoilBallData.length);
          Utils.recolor(this.recoilBallData, palette2);
          this.recoilBall2 = Image.createImage(this.recoilBallData, 0, this.recoilBallData.length);
          Utils.recolor(this.recoilBallData, palette3);
          this.recoilBall3 = Image.createImage(this.recoilBallData, 0, this.recoilBallData.length);
          Utils.recolor(this.recoilBallData, palette4);
          this.recoilBall4 = Image.createImage(this.recoilBallData, 0, this.recoilBallData.length);
          Utils.recolor(this.recoilBallData, palette5);
          this.recoilBall5 = Image.createImage(this.recoilBallData, 0, this.recoilBallData.length);
          Utils.recolor(this.recoilBallData, palette6);
          this.recoilBall6 = Image.createImage(this.recoilBallData, 0, this.recoilBallData.length);
          return;
        }
      case 23:
        if (animation != null) {
          return;
        }
        // Reads the animation from a resource stream of animacionRoni.lqa into the static field;
        // drawGame skips the animation while this field is null.
        animation = new Animation(this.resources.openResource("animacionRoni.lqa"));
        return;
      case 24:
        if (midiPlayer != null) {
          return;
        }
        // Loads both MIDI files and keeps the ids that MidiPlayer.load returns, so
        // unloadAssets(24) can release them later.
        midiPlayer = new MidiPlayer();
        transitionMusicId = (byte)midiPlayer.load(this.resources.loadBytes("transicion.mid"), 0);
        mainMusicId = (byte)midiPlayer.load(this.resources.loadBytes("mainMusic.mid"), 0);
        return;
      case 25:
        if (this.tile != null) {
          return;
        }
        this.tile = this.loadImage("tile.png");
        return;
      case 26:
        if (this.comic1 != null) {
          return;
        }
        this.comic1 = this.loadImage("comic1.png");
        return;
      case 27:
        if (this.comic2 != null) {
          return;
        }
        this.comic2 = this.loadImage("comic2.png");
        return;
      case 28:
        if (this.comic3 != null) {
          return;
        }
        this.comic3 = this.loadImage("comic3.png");
        return;
      case 29:
        if (multiHudRow1 != null) {
          return;
        }
        multiHudRow1 = new BitmapFont(this.resources.loadBytes("small.ssf"));
        return;
      case 30:
        if (this.smallLogo != null) {
          return;
        }
        this.smallLogo = this.loadImage("loguito.png");
        break;
      default:
        break;
    }
  }

  /**
   * Drops the references of one group so its images can be collected; for group 24 it releases six
   * MIDI ids through midiPlayer first. Numbers without a case do nothing. Case 24 calls midiPlayer
   * without a null check, so group 24 must be loaded before it is unloaded.
   */
  public final void unloadAssets(int group) {
    switch(group) {
      case 0:
        this.background = null;
        this.menuBar = null;
        return;
      case 1:
        this.signs = null;
        return;
      case 2:
        this.ballData = null;
        this.ball0 = null;
        this.ball1 = null;
        this.ball2 = null;
        this.ball3 = null;
        this.ball4 = null;
        this.ball5 = null;
        this.ball6 = null;
        this.ballInt = null;
        return;
      case 3:
        this.faceImage = null;
        return;
      case 7:
        this.smallBallData = null;
        this.smallBall0 = null;
        this.smallBall1 = null;
        this.smallBall2 = null;
        this.smallBall3 = null;
        this.smallBall4 = null;
        this.smallBall5 = null;
        this.smallBall6 = null;
        this.smallBall7 = null;
        this.smallBallInt = null;
        return;
      case 13:
        this.titleImage = null;
        return;
      case 17:
        this.logo = null;
        return;
      case 19:
        this.ballExp = null;
        return;
      case 20:
        this.smallBallExp = null;
        return;
      case 21:
        this.explosion2Image = null;
        this.explosionImage = null;
        return;
      case 22:
        this.pauseBallData = null;
        return;
      case 23:
        animation = null;
        return;
      case 24:
        midiPlayer.release(sound2);
        midiPlayer.release(sound1);
        midiPlayer.release(sound3);
        midiPlayer.release(sound4);
        midiPlayer.release(mainMusicId);
        midiPlayer.release(transitionMusicId);
        midiPlayer = null;
        return;
      case 25:
        this.tile = null;
        return;
      case 26:
        this.comic1 = null;
        return;
      case 27:
        this.comic2 = null;
        return;
      case 28:
        this.comic3 = null;
        return;
      case 29:
        multiHudRow1 = null;
        return;
      case 30:
        this.smallLogo = null;
        break;
      default:
        break;
    }
  }

  /**
   * Loads the in-game groups in a fixed order while the loading screen shows progress. State 18
   * makes paint call drawLoading, and each repaint followed by serviceRepaints makes MIDP finish
   * that paint before the next group is loaded, so the bar moves while loading holds the thread.
   * drawLoading needs tile, smallLogo and loadingText to be present already.
   */
  public final void runLoadingSequence() {
    byte previousState = (byte)GameEngine.gameState;
    GameEngine.gameState = 18;
    loadProgress = 0;
    this.loadAssets(2);
    loadProgress = 9;
    this.repaint();
    this.serviceRepaints();
    this.loadAssets(3);
    loadProgress = 18;
    this.repaint();
    this.serviceRepaints();
    this.loadAssets(7);
    loadProgress = 27;
    this.repaint();
    this.serviceRepaints();
    loadProgress = 36;
    loadProgress = 45;
    loadProgress = 54;
    this.loadAssets(19);
    loadProgress = 63;
    this.repaint();
    this.serviceRepaints();
    this.loadAssets(20);
    loadProgress = 72;
    this.repaint();
    this.serviceRepaints();
    this.loadAssets(21);
    loadProgress = 81;
    this.repaint();
    this.serviceRepaints();
    this.loadAssets(22);
    loadProgress = 90;
    this.repaint();
    this.serviceRepaints();
    this.loadAssets(23);
    loadProgress = 100;
    this.repaint();
    this.serviceRepaints();
    // Restores the saved state, throws away keys pressed during loading, and restarts
    // GameEngine.frameStartTime at the current time.
    GameEngine.gameState = previousState;
    this.clearKeyStates();
    GameEngine.frameStartTime = System.currentTimeMillis();
  }

  /**
   * Releases the playfield and in-game groups loaded by runLoadingSequence; groups such as 1, 13,
   * 24, 25 and 30 stay loaded for the menus and loading screen.
   */
  public final void unloadScreenAssets() {
    this.unloadAssets(0);
    this.unloadAssets(2);
    this.unloadAssets(3);
    this.unloadAssets(7);
    this.unloadAssets(14);
    this.unloadAssets(15);
    this.unloadAssets(16);
    this.unloadAssets(18);
    this.unloadAssets(19);
    this.unloadAssets(20);
    this.unloadAssets(21);
    this.unloadAssets(22);
    this.unloadAssets(23);
  }

  /**
   * Loads the sign strip, the title image and the box tile behind the loading screen, with the
   * same save-state, force-paint and restore pattern as runLoadingSequence; keys are cleared
   * before the state is restored.
   */
  public final void loadMenuScreens() {
    byte previousState = (byte)GameEngine.gameState;
    GameEngine.gameState = 18;
    loadProgress = 0;
    this.loadAssets(1);
    loadProgress = 33;
    this.repaint();
    this.serviceRepaints();
    this.loadAssets(13);
    loadProgress = 66;
    this.repaint();
    this.serviceRepaints();
    this.loadAssets(25);
    loadProgress = 100;
    this.repaint();
    this.serviceRepaints();
    this.clearKeyStates();
    GameEngine.gameState = previousState;
  }

  /**
   * Draws according to GameEngine.gameState. Overlay states draw the screen underneath first and then
   * the box on top. States 5 and 8, and states without a case, draw nothing.
   */
  public final void paint(Graphics graphics) {
    // The clip is reset first because the draw methods return with it narrowed, drawGame for
    // example to its last corner sign.
    graphics.setClip(0, 0, 176, 220);
    GameScreen screen;
    switch(GameEngine.gameState) {
      case 1:
        this.drawMainMenu(graphics);
        return;
      case 3:
        this.drawHelpText(graphics);
        return;
      case 4:
        this.drawAboutText(graphics);
        return;
      case 5:
        return;
      case 6:
        // States 6 and 29 draw only the playfield through the call after the switch; in state 29
        // drawGame also holds the face still.
        screen = this;
        break;
      case 7:
        this.drawGame(graphics);
        this.drawOptionList(graphics);
        return;
      case 8:
        return;
      case 9:
        this.drawSoundPrompt(graphics);
        return;
      case 10:
        this.drawSoundMenu(graphics);
        return;
      case 11:
        this.drawHighScores(graphics);
        return;
      case 13:
        this.drawGame(graphics);
        this.drawLevelComplete(graphics);
        return;
      case 14:
        this.drawMessageBox(graphics);
        return;
      case 16:
        this.drawEndingComic(graphics);
        return;
      case 17:
        this.drawEndingComic(graphics);
        this.drawNameEntry(graphics);
        return;
      case 18:
        this.drawLoading(graphics);
        return;
      case 19:
        this.drawLogo(graphics);
        return;
      case 20:
        this.drawSoundSettings(graphics);
        return;
      case 21:
        this.drawGame(graphics);
        this.drawReadyMessage(graphics);
        return;
      case 22:
        this.drawInfoScreen(graphics);
        return;
      case 23:
        this.drawMainMenu(graphics);
        this.drawAboutText(graphics);
        return;
      case 24:
        this.drawMainMenu(graphics);
        this.drawHelpText(graphics);
        return;
      case 25:
        this.drawGame(graphics);
        this.drawOptionList(graphics);
        return;
      case 26:
        this.drawGame(graphics);
        this.drawOptionList(graphics);
        this.drawHelpText(graphics);
        return;
      case 27:
        this.drawGame(graphics);
        this.drawContinuePrompt(graphics);
        return;
      case 28:
        this.drawComic(graphics);
        return;
      case 29:
        screen = this;
        break;
      case 30:
        this.drawGame(graphics);
        this.drawLevelQuestion(graphics);
        return;
      default:
        return;
    }

    screen.drawGame(graphics);
  }

  private void drawAlphaOverlay(Graphics graphics) {
    // One tile more than fits in each direction covers the remainder: a 16x16 tile gives 12
    // columns and 14 rows for 176x220.
    int columns = 176 / this.alphaTile.getWidth() + 1;
    int rows = 220 / this.alphaTile.getHeight() + 1;
    graphics.setClip(0, 0, 176, 220);

    for(int column = 0; column < columns; ++column) {
      for(int row = 0; row < rows; ++row) {
        graphics.drawImage(this.alphaTile, column * this.alphaTile.getWidth(), row * this.alphaTile.getHeight(), 20);
      }
    }

  }

  /**
   * Shows gameMessages[5], then the level name and " ?", over the tiled overlay. Text wider than
   * 160 pixels is drawn from x = 8 with width 160. Shorter text is centred, so a 100-pixel string
   * starts at 88 - 50 = 38. In both cases the text starts one line above the screen centre.
   */
  private void drawLevelQuestion(Graphics graphics) {
    this.drawAlphaOverlay(graphics);
    if (multiHudRow0.stringWidth(new StringBuffer().append(gameMessages[5]).append(this.getLevelName()).append(" ?").toString().toCharArray()) > 160) {
      multiHudRow0.splitLines(new StringBuffer().append(gameMessages[5]).append(this.getLevelName()).append(" ?").toString().toCharArray(), 160);
      multiHudRow0.drawText(graphics, new StringBuffer().append(gameMessages[5]).append(this.getLevelName()).append(" ?").toString().toCharArray(), 8, 110 - multiHudRow0.lineHeight, 160, 220, 20);
    } else {
      multiHudRow0.drawText(graphics, new StringBuffer().append(gameMessages[5]).append(this.getLevelName()).append(" ?").toString().toCharArray(), 88 - (multiHudRow0.stringWidth(new StringBuffer().append(gameMessages[5]).append(this.getLevelName()).append(" ?").toString().toCharArray()) >> 1), 110 - multiHudRow0.lineHeight, 176, 220, 20);
    }

    // Bottom-left corner shows sign frame 3: the strip is shifted left by 3 * signWidth so that
    // frame falls inside the one-frame clip.
    graphics.setClip(0, 220 - signHeight, signWidth, signHeight);
    graphics.drawImage(this.signs, -(signWidth * 3), 220 - signHeight, 20);
  }

  /**
   * Centres gameMessages[3] one line above the screen centre and gameMessages[4] one line below
   * it. The product line goes two lines and one gap below the centre, so landCount 5 and
   * pointsPending 100 read "5 X 100".
   */
  private void drawLevelComplete(Graphics graphics) {
    this.drawAlphaOverlay(graphics);
    multiHudRow0.drawText(graphics, gameMessages[3].toCharArray(), 88 - (multiHudRow0.stringWidth(gameMessages[3].toCharArray()) >> 1), 110 - multiHudRow0.lineHeight, 176, 220, 20);
    multiHudRow0.drawText(graphics, gameMessages[4].toCharArray(), 88 - (multiHudRow0.stringWidth(gameMessages[4].toCharArray()) >> 1), 110 + multiHudRow0.lineHeight, 176, 220, 20);
    multiHudRow0.drawText(graphics, new StringBuffer().append(GameEngine.landCount).append(" X ").append(GameEngine.pointsPending).toString().toCharArray(), 88 - (multiHudRow0.stringWidth(new StringBuffer().append(GameEngine.landCount).append(" X ").append(GameEngine.pointsPending).toString().toCharArray()) >> 1), 110 + (multiHudRow0.lineHeight << 1) + multiHudRow0.lineGap, 176, 220, 20);
    graphics.setClip(0, 220 - signHeight, signWidth, signHeight);
    graphics.drawImage(this.signs, -(signWidth * 3), 220 - signHeight, 20);
  }

  private void drawInfoScreen(Graphics graphics) {
    // Full-screen box with sign frame 3 at the bottom left and frame 2 at the bottom right, then
    // infoText from (6, 8) with a width of 164.
    this.drawBorderedBox(graphics, 0, 0, 176, 220, (byte)3, (byte)2, false);
    multiHudRow0.drawText(graphics, infoText.toCharArray(), 6, 8, 164, 220, 20);
  }

  /**
   * Page 1 shows comic1 with caption comicTexts[0] and the bottom labels comicTexts[3] on the left
   * and comicTexts[4] on the right. Any other page shows comic2 with comicTexts[1] and only
   * comicTexts[5] on the left.
   */
  private void drawComic(Graphics graphics) {
    this.drawBorderedBox(graphics, 0, 0, 176, 220, (byte)-1, (byte)-1, false);
    graphics.setClip(0, 0, 176, 220);
    if (GameEngine.comicPage == 1) {
      int lineCount;
      // The white caption box is two lines taller than the caption: 3 lines with a small-font
      // lineHeight of 8 and a main-font lineGap of 2 give 5 * 10 = 50 pixels. It is as wide as the
      // picture and starts at y = 130.
      int boxHeight = (lineCount = multiHudRow1.splitLines(comicTexts[0].toCharArray(), 156).length + 2) * (multiHudRow1.lineHeight + multiHudRow0.lineGap);
      graphics.setColor(255, 255, 255);
      graphics.fillRect(88 - this.comic1.getWidth() / 2, 130, this.comic1.getWidth(), boxHeight);
      graphics.setColor(0, 0, 0);
      graphics.drawRect(88 - this.comic1.getWidth() / 2, 130, this.comic1.getWidth(), boxHeight);
      graphics.drawImage(this.comic1, 88, 70, 3);
      // The caption starts 6 pixels inside the box's left edge and gets the picture width minus
      // 12, which leaves 6 pixels on each side.
      multiHudRow1.drawText(graphics, comicTexts[0].toCharArray(), 94 - this.comic1.getWidth() / 2, 130 + multiHudRow1.lineHeight, this.comic1.getWidth() - 6 - 6, this.comic1.getHeight(), 20);
      multiHudRow0.drawString(graphics, comicTexts[3].toCharArray(), 8, 212 - multiHudRow0.lineHeight, 20);
      // comicTexts[4] is right-aligned by subtracting its width from 168, which puts its right
      // edge 8 pixels from the screen edge.
      multiHudRow0.drawString(graphics, comicTexts[4].toCharArray(), 168 - multiHudRow0.stringWidth(comicTexts[4].toCharArray()), 212 - multiHudRow0.lineHeight, 20);
      return;
    }

    int lineCount;
    int boxHeight = (lineCount = multiHudRow1.splitLines(comicTexts[1].toCharArray(), 156).length + 2) * (multiHudRow1.lineHeight + multiHudRow0.lineGap);
    graphics.setColor(255, 255, 255);
    graphics.fillRect(88 - this.comic2.getWidth() / 2, 130, this.comic2.getWidth(), boxHeight);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(88 - this.comic2.getWidth() / 2, 130, this.comic2.getWidth(), boxHeight);
    graphics.drawImage(this.comic2, 88, 70, 3);
    multiHudRow1.drawText(graphics, comicTexts[1].toCharArray(), 94 - this.comic2.getWidth() / 2, 130 + multiHudRow1.lineHeight, this.comic2.getWidth() - 6 - 6, this.comic2.getHeight(), 20);
    multiHudRow0.drawString(graphics, comicTexts[5].toCharArray(), 8, 212 - multiHudRow0.lineHeight, 20);
  }

  /**
   * Only levels 1, 5, 9 and 13 add a world number to gameMessages[2]; on any other level the
   * message is shown alone.
   */
  private void drawContinuePrompt(Graphics graphics) {
    String worldText = "";
    String text;
    switch(GameEngine.level) {
      case 1:
        text = "1 ?";
        worldText = text;
        break;
      case 5:
        text = "2 ?";
        worldText = text;
        break;
      case 9:
        text = "3 ?";
        worldText = text;
        break;
      case 13:
        text = "4 ?";
        worldText = text;
        break;
      default:
        break;
    }

    int lineCount;
    // The box grows by one line plus gap for each line after the first: 3 lines with lineHeight 10
    // and lineGap 2 give 24, so the box is 97 pixels tall and spans y = 73 to 170. A one-line
    // message keeps it at 73.
    int boxHeight = (lineCount = multiHudRow0.splitLines(new StringBuffer().append(gameMessages[2]).append(worldText).toString().toCharArray(), 160).length - 1) * (multiHudRow0.lineHeight + multiHudRow0.lineGap);
    this.drawBorderedBox(graphics, 0, 73, 176, boxHeight + 73, (byte)3, (byte)-1, false);
    multiHudRow0.drawText(graphics, new StringBuffer().append(gameMessages[2]).append(worldText).toString().toCharArray(), 8, 110 - multiHudRow0.lineHeight, 160, boxHeight + 73, 17);
  }

  private void drawReadyMessage(Graphics graphics) {
    // Fixed 73-pixel box from y = 73 with no corner signs; gameMessages[1] is centred one line
    // above the screen centre.
    this.drawBorderedBox(graphics, 0, 73, 176, 73, (byte)-1, (byte)-1, false);
    multiHudRow0.drawString(graphics, gameMessages[1].toCharArray(), 88, 110 - multiHudRow0.lineHeight, 17);
  }

  /**
   * soundLabels[0] is shown while music is on and soundLabels[1] while it is off; soundLabels[2]
   * fills the upper part of the screen in a 160-pixel width.
   */
  private void drawSoundSettings(Graphics graphics) {
    this.drawBorderedBox(graphics, 0, 0, 176, 220, (byte)3, (byte)-1, false);
    this.drawBorderedBox(graphics, 38, 180, 100, 22, (byte)-1, (byte)-1, true);
    if (GameEngine.musicOn) {
      multiHudRow0.drawString(graphics, this.soundLabels[0].toCharArray(), 88, 184, 17);
    } else {
      multiHudRow0.drawString(graphics, this.soundLabels[1].toCharArray(), 88, 184, 17);
    }

    multiHudRow0.drawText(graphics, this.soundLabels[2].toCharArray(), 8, 16, 160, 220, 17);
  }

  /**
   * Draws nothing until group 17 has loaded the logo; after that the logo is centred on a white
   * screen.
   */
  private void drawLogo(Graphics graphics) {
    if (this.logo == null) {
      return;
    }

    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, 176, 220);
    graphics.drawImage(this.logo, 88, 110, 3);
  }

  /**
   * Returns early until loadTexts has set loadingText; the box also needs tile from group 25, and
   * the logo needs smallLogo from group 30.
   */
  private void drawLoading(Graphics graphics) {
    if (loadingText == null) {
      return;
    }

    this.drawBorderedBox(graphics, 0, 0, 176, 220, (byte)-1, (byte)-1, false);
    graphics.setColor(15897600);
    graphics.setClip(0, 0, 176, 220);
    graphics.drawImage(this.smallLogo, 88, 98, 3);
    // The fill grows from the left over 117 pixels, so loadProgress 27 gives 31 pixels. The
    // outline is drawn after the fill so it stays visible.
    graphics.fillRect(30, 110 + this.smallLogo.getHeight() / 2, loadProgress * 117 / 100, 4);
    graphics.drawRect(30, 110 + this.smallLogo.getHeight() / 2, 117, 4);
  }

  /**
   * Uses the caption layout of drawComic with comic3 and comicTexts[2], in a full-screen box with
   * sign frame 3 at the bottom left; state 17 draws the name entry box over it.
   */
  private void drawEndingComic(Graphics graphics) {
    this.drawBorderedBox(graphics, 0, 0, 176, 220, (byte)3, (byte)-1, false);
    graphics.setClip(0, 0, 176, 220);
    graphics.drawImage(this.comic3, 88, 70, 3);
    int lineCount;
    int boxHeight = (lineCount = multiHudRow1.splitLines(comicTexts[2].toCharArray(), 156).length + 2) * (multiHudRow1.lineHeight + multiHudRow0.lineGap);
    graphics.setColor(255, 255, 255);
    graphics.fillRect(88 - this.comic3.getWidth() / 2, 130, this.comic3.getWidth(), boxHeight);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(88 - this.comic3.getWidth() / 2, 130, this.comic3.getWidth(), boxHeight);
    multiHudRow1.drawText(graphics, comicTexts[2].toCharArray(), 94 - this.comic3.getWidth() / 2, 130 + multiHudRow1.lineHeight, this.comic3.getWidth() - 6 - 6, this.comic3.getHeight(), 20);
  }

  private void drawMessageBox(Graphics graphics) {
    int lineCount;
    // Height is one line plus gap per line of the message, plus 6 pixels of padding above and
    // below: 2 lines with lineHeight 10 and lineGap 2 give 36.
    int boxHeight = (lineCount = multiHudRow0.splitLines(messageTexts[0].toCharArray(), 160).length) * (multiHudRow0.lineGap + multiHudRow0.lineHeight) + 6 + 6;
    this.drawBorderedBox(graphics, 0, 100, 176, boxHeight, (byte)-1, (byte)-1, false);
    multiHudRow0.drawText(graphics, messageTexts[0].toCharArray(), 8, 106, 160, boxHeight, 17);
  }

  /**
   * The box height follows the prompt's line count as in drawContinuePrompt, plus one line for the
   * entry row.
   */
  private void drawNameEntry(Graphics graphics) {
    int lineCount;
    int boxHeight = (lineCount = multiHudRow0.splitLines(namePrompt.toCharArray(), 160).length - 1) * (multiHudRow0.lineHeight + multiHudRow0.lineGap);
    this.drawBorderedBox(graphics, 0, 73, 176, boxHeight + 73 + multiHudRow0.lineHeight, (byte)3, (byte)-1, false);
    StringBuffer buffer;
    String suffix;
    // the selected letter is wrapped in < >
    if (GameEngine.menuIndex == 0) {
      // Each nameChars value indexes characters, so it must stay below characters.length(). With
      // characters "ABC", nameChars {0, 1, 2} and menuIndex 1, the row reads "A<B>C", three
      // spaces, then the score.
      buffer = new StringBuffer().append("<").append(characters.charAt(nameChars[0])).append(">").append(characters.charAt(nameChars[1])).append("").append(characters.charAt(nameChars[2]));
      suffix = "   ";
    } else if (GameEngine.menuIndex == 1) {
      buffer = new StringBuffer().append("").append(characters.charAt(nameChars[0])).append("<").append(characters.charAt(nameChars[1])).append(">").append(characters.charAt(nameChars[2]));
      suffix = "   ";
    } else {
      buffer = new StringBuffer().append("").append(characters.charAt(nameChars[0])).append("").append(characters.charAt(nameChars[1])).append("<").append(characters.charAt(nameChars[2]));
      suffix = ">   ";
    }

    String entryLine = buffer.append(suffix).append(GameEngine.score).toString();
    multiHudRow0.drawText(graphics, namePrompt.toCharArray(), 8, 81, 160, boxHeight + 73, 20);
    // The entry row is centred on x = 88, 16 pixels plus one line and 2 pixels below the bottom of
    // the prompt area.
    multiHudRow0.drawString(graphics, entryLine.toCharArray(), 88, boxHeight + 73 + 16 + multiHudRow0.lineHeight + 2, 17);
  }

  /**
   * Shows visibleLines lines starting at line GameEngine.menuIndex, so layoutAboutText must have run.
   */
  private void drawAboutText(Graphics graphics) {
    // Sign frame 4 sits at the bottom right, and the page height subtracts signHeight so the text
    // stops above it.
    this.drawBorderedBox(graphics, 0, 0, 176, 220, (byte)-1, (byte)4, false);
    this.drawScrollBar(graphics);
    multiHudRow0.drawTextPage(graphics, this.aboutText.toCharArray(), 6, 6, textWidth, 170 - signHeight - 6, 20, GameEngine.menuIndex, visibleLines);
  }

  /**
   * Rows are spaced with two spare slots: 5 entries give a step of 220 / 7 = 31, drawn at y = 31,
   * 62, ... 155. The loop runs from the last entry to the first, so names[length - 1] is at the
   * top.
   */
  private void drawHighScores(Graphics graphics) {
    int rowStep;
    int y = rowStep = 220 / (GameEngine.names.length + 2);
    this.drawBorderedBox(graphics, 0, 0, 176, 220, (byte)-1, (byte)4, false);

    for(int entry = GameEngine.names.length - 1; entry >= 0; --entry) {
      multiHudRow0.drawString(graphics, new StringBuffer().append(GameEngine.names[entry]).append(" ").append(GameEngine.scores[entry]).toString().toCharArray(), 88, y, 17);
      y += rowStep;
    }

  }

  /**
   * Title image with the current music label in the small box; the bottom-left corner shows sign
   * frame 3 and the bottom-right frame 4, each 2 pixels in from the edges.
   */
  private void drawSoundMenu(Graphics graphics) {
    graphics.drawImage(this.titleImage, 0, 0, 20);
    this.drawBorderedBox(graphics, 38, 180, 100, 22, (byte)-1, (byte)-1, true);
    if (GameEngine.musicOn) {
      multiHudRow0.drawString(graphics, this.soundLabels[0].toCharArray(), 88, 184, 17);
    } else {
      multiHudRow0.drawString(graphics, this.soundLabels[1].toCharArray(), 88, 184, 17);
    }

    // Each corner sign is cut from the strip by clipping one frame and shifting the image left by
    // the frame index times signWidth.
    graphics.setClip(2, 220 - signHeight - 2, signWidth, signHeight);
    graphics.drawImage(this.signs, 2 - signWidth * 3, 220 - signHeight - 2, 20);
    graphics.setClip(174 - signWidth, 220 - signHeight - 2, signWidth, signHeight);
    graphics.drawImage(this.signs, 174 - signWidth - signWidth * 4, 220 - signHeight - 2, 20);
  }

  /**
   * Title image with the soundOptionPrompts entry chosen by GameEngine.menuIndex in the small box;
   * if menuIndex equals no index the loop visits, the box stays empty.
   */
  private void drawSoundPrompt(Graphics graphics) {
    graphics.drawImage(this.titleImage, 0, 0, 20);
    this.drawBorderedBox(graphics, 38, 180, 100, 22, (byte)-1, (byte)-1, true);

    for(int item = 0; item < this.menuItems.length; ++item) {
      if (GameEngine.menuIndex == item) {
        multiHudRow0.drawString(graphics, this.soundOptionPrompts[item].toCharArray(), 88, 184, 17);
        break;
      }
    }

    graphics.setClip(2, 220 - signHeight - 2, signWidth, signHeight);
    graphics.drawImage(this.signs, 2 - signWidth * 3, 220 - signHeight - 2, 20);
    graphics.setClip(174 - signWidth, 220 - signHeight - 2, signWidth, signHeight);
    graphics.drawImage(this.signs, 174 - signWidth - signWidth * 4, 220 - signHeight - 2, 20);
  }

  /**
   * Shows only the selected menu item inside the small box, with sign frames 0 and 1 beside it
   * from drawBorderedBox and frames 3 and 4 in the bottom corners. The title image is skipped
   * while group 13 is not loaded.
   */
  private void drawMainMenu(Graphics graphics) {
    if (this.titleImage != null) {
      graphics.drawImage(this.titleImage, 0, 0, 20);
    }

    this.drawBorderedBox(graphics, 38, 180, 100, 22, (byte)-1, (byte)-1, true);

    for(int item = 0; item < this.menuItems.length; ++item) {
      if (GameEngine.menuIndex == item) {
        multiHudRow0.drawString(graphics, this.menuItems[item].toCharArray(), 88, 184, 17);
        break;
      }
    }

    graphics.setClip(2, 220 - signHeight - 2, signWidth, signHeight);
    graphics.drawImage(this.signs, 2 - signWidth * 3, 220 - signHeight - 2, 20);
    graphics.setClip(174 - signWidth, 220 - signHeight - 2, signWidth, signHeight);
    graphics.drawImage(this.signs, 174 - signWidth - signWidth * 4, 220 - signHeight - 2, 20);
  }

  /**
   * Same layout as drawAboutText but with helpText; layoutHelpText must have run so that
   * totalLines belongs to this text.
   */
  private void drawHelpText(Graphics graphics) {
    this.drawBorderedBox(graphics, 0, 0, 176, 220, (byte)-1, (byte)4, false);
    this.drawScrollBar(graphics);
    multiHudRow0.drawTextPage(graphics, this.helpText.toCharArray(), 6, 6, textWidth, 170 - signHeight - 6, 20, GameEngine.menuIndex, visibleLines);
  }

  /**
   * Lists every option in a 118-pixel box from y = 51, with rows spaced by 118 / (count + 2): 4
   * options give a step of 19 and rows at 70, 89, 108 and 127. Text starts at x = 2 * signWidth,
   * and the selected row gets ball1 on both sides of its label.
   */
  private void drawOptionList(Graphics graphics) {
    int rowStep;
    int y = (rowStep = 118 / (this.optionItems.length + 2)) + 51;
    this.drawBorderedBox(graphics, 0, 51, 176, 118, (byte)3, (byte)4, false);
    int x = signWidth + signWidth;

    for(int item = 0; item < this.optionItems.length; ++item) {
      if (GameEngine.menuIndex == item) {
        Graphics graphics1;
        Image image;
        int textX;
        BitmapFont textFont;
        String label;
        // item 1 is the music toggle, shown as <on> or <off>
        if (item == 1) {
          if (GameEngine.musicOn) {
            // The left marker is drawn 3 radii left of the text, clipped to one ball's square. The
            // clip is then moved past the label plus one radius, and the drawImage after this if
            // draws the right marker there.
            graphics.setClip(x - GameEngine.ballRadius * 3, y + 0, GameEngine.ballRadius * 2, GameEngine.ballRadius * 2);
            graphics.drawImage(this.ball1, x - GameEngine.ballRadius * 3, y + 0, 20);
            graphics.setClip(x + GameEngine.ballRadius + multiHudRow0.stringWidth(new StringBuffer().append("<").append(this.soundLabels[0]).append(">").toString().toCharArray()), y + 0, GameEngine.ballRadius * 2, GameEngine.ballRadius * 2);
            graphics1 = graphics;
            image = this.ball1;
            textX = x + GameEngine.ballRadius;
            textFont = multiHudRow0;
            label = new StringBuffer().append("<").append(this.soundLabels[0]).append(">").toString();
          } else {
            graphics.setClip(x - GameEngine.ballRadius * 3, y + 0, GameEngine.ballRadius * 2, GameEngine.ballRadius * 2);
            graphics.drawImage(this.ball1, x - GameEngine.ballRadius * 3, y + 0, 20);
            graphics.setClip(x + GameEngine.ballRadius + multiHudRow0.stringWidth(new StringBuffer().append("<").append(this.soundLabels[1]).append(">").toString().toCharArray()), y + 0, GameEngine.ballRadius * 2, GameEngine.ballRadius * 2);
            graphics1 = graphics;
            image = this.ball1;
            textX = x + GameEngine.ballRadius;
            textFont = multiHudRow0;
            label = new StringBuffer().append("<").append(this.soundLabels[1]).append(">").toString();
          }
        } else {
          graphics.setClip(x - GameEngine.ballRadius * 3, y + 0, GameEngine.ballRadius * 2, GameEngine.ballRadius * 2);
          graphics.drawImage(this.ball1, x - GameEngine.ballRadius * 3, y + 0, 20);
          graphics.setClip(x + GameEngine.ballRadius + multiHudRow0.stringWidth(this.optionItems[item].toCharArray()), y + 0, GameEngine.ballRadius * 2, GameEngine.ballRadius * 2);
          graphics1 = graphics;
          image = this.ball1;
          textX = x + GameEngine.ballRadius;
          textFont = multiHudRow0;
          label = this.optionItems[item];
        }

        // Draws the right marker inside the clip set above; textX already includes one ballRadius
        // of spacing.
        graphics1.drawImage(image, textX + textFont.stringWidth(label.toCharArray()), y + 0, 20);
      }

      // Row 1 is drawn from soundLabels rather than optionItems, so optionItems[1] never appears
      // on screen.
      if (item == 1) {
        if (GameEngine.musicOn) {
          multiHudRow0.drawString(graphics, new StringBuffer().append("<").append(this.soundLabels[0]).append(">").toString().toCharArray(), x, y, 20);
        } else {
          multiHudRow0.drawString(graphics, new StringBuffer().append("<").append(this.soundLabels[1]).append(">").toString().toCharArray(), x, y, 20);
        }
      } else {
        multiHudRow0.drawString(graphics, this.optionItems[item].toCharArray(), x, y, 20);
      }

      y += rowStep;
    }

  }

  /**
   * Draws the playfield in layers: background and menu bar, lives, level name and score, face,
   * blocks, explosions, next ball, aim arrow and animation, flying ball, current ball, score
   * popup, and the bottom-right sign. The face and the animation are skipped while not loaded, but
   * the ball images, explosion strips and signs must be loaded.
   */
  private void drawGame(Graphics graphics) {
    graphics.drawImage(this.background, 0, this.menuBar.getHeight(), 20);
    graphics.drawImage(this.menuBar, 0, 0, 20);
    // Life icons start left of x = 25 by one radius, one icon and a 2-pixel gap, then step by size
    // + 2: an 8-pixel icon with radius 4 places them at 11, 21 and 31.
    int lifeX = 25 - (GameEngine.smallBallRadius + GameEngine.smallBallSize + 2);

    for(int life = 0; life < GameEngine.lives; ++life) {
      graphics.drawImage(this.smallBall0, lifeX, 6, 20);
      lifeX += GameEngine.smallBallSize + 2;
    }

    // getLevelName returns null outside levels 1..16, and toCharArray would then throw, so
    // GameEngine.level must stay in that range while the game is drawn.
    multiHudRow0.drawString(graphics, this.getLevelName().toCharArray(), 69, 4, 17);
    // Anchor 24 is TOP|RIGHT, so the score keeps its right edge at x = 135 as it grows; the level
    // name uses 17, TOP|HCENTER, centred on x = 69.
    multiHudRow0.drawString(graphics, String.valueOf(GameEngine.score).toCharArray(), 135, 4, 24);
    if (this.faceImage != null) {
      if (GameEngine.gameState == 29) {
        graphics.setClip(176 - faceWidth, 0, faceWidth, this.faceImage.getHeight());
        // In state 29 the face shows frame 0 or 2 according to GameEngine.blink, and the face timer does
        // not run.
        graphics.drawImage(this.faceImage, 176 - faceWidth - faceWidth * (GameEngine.blink ? 0 : 2), 0, 20);
      } else {
        graphics.setClip(176 - faceWidth, 0, faceWidth, this.faceImage.getHeight());
        // The frame drawn is faceFrame plus one while faceBlink is set. With faceWidth 30 and
        // frame 3, the strip is drawn at 176 - 30 - 90 = 56, and the clip from 146 to 176 shows
        // strip pixels 90 to 120, which is frame 3.
        graphics.drawImage(this.faceImage, 176 - faceWidth - faceWidth * (faceFrame + (faceBlink ? 1 : 0)), 0, 20);
        if (!paused) {
          // When the timer drops below 0 it restarts at 20, faceFrame becomes 0 while
          // GameEngine.warnLow is set and 3 otherwise, and faceBlink flips; turning the blink on
          // sets the timer to 1 instead. Traced through, the blink frame lasts 2 paints and the
          // open frame 21.
          --faceTimer;
          if (faceTimer < 0) {
            faceTimer = 20;
            // This method never sets faceFrame to 2; when other code does, the next expiry
            // replaces it without flipping faceBlink.
            if (faceFrame == 2) {
              if (GameEngine.warnLow) {
                faceFrame = 0;
              } else {
                faceFrame = 3;
              }
            } else {
              faceFrame = GameEngine.warnLow ? (byte)0 : (byte)3;
              faceBlink = !faceBlink;
              if (faceBlink) {
                faceTimer = 1;
              }
            }
          }
        }
      }
    }

    // Clips drawing to the playfield below the menu bar, so balls that reach past its edges are
    // cut off.
    graphics.setClip(1, 22, 173, 197);

    // Up to 100 blocks are read, stopping at the first null, so live blocks must sit together at
    // the front of the array.
    for(int index = 0; index < 100; ++index) {
      // While an explosion plays (dropStage >= 0), the blocks from highlightFrom to highlightTo
      // are not drawn as balls.
      if (GameEngine.dropStage < 0 || index < GameEngine.highlightFrom || index > GameEngine.highlightTo) {
        if (this.game.blocks[index] == null) {
          break;
        }

        // With one shaken block the shared timer runs 4, 3, 2, 1, 0, which shows the normal image,
        // then -1 to -5, which shows the pause image, and at -5 it is reset to 5, so each image
        // lasts five paints.
        if (this.game.blocks[index].shaken) {
          if (!paused) {
            --pauseBlinkTimer;
          }

          if (pauseBlinkTimer < 0) {
            Graphics graphics1;
            Image image;
            // Block types map to variants as 0 to 0, 1 to 2, 2 to 4, 3 to 5, 4 to 1, 5 to 3 and 6
            // to 6; the recoil and normal switches below use the same map.
            switch(this.game.blocks[index].type) {
              case 0:
                graphics1 = graphics;
                image = this.pauseBall0;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 1:
                graphics1 = graphics;
                image = this.pauseBall2;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 2:
                graphics1 = graphics;
                image = this.pauseBall4;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 3:
                graphics1 = graphics;
                image = this.pauseBall5;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 4:
                graphics1 = graphics;
                image = this.pauseBall1;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 5:
                graphics1 = graphics;
                image = this.pauseBall3;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 6:
                graphics1 = graphics;
                image = this.pauseBall6;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              default:
                break;
            }

            if (pauseBlinkTimer < -4) {
              pauseBlinkTimer = 5;
            }

            // The blinking image replaces the normal one for this block; while the timer is not
            // negative the block goes on to the recoil check and then to the normal image.
            continue;
          }
        }

        // A block can be both shaken and jiggled; while the pause timer is not negative, such a
        // block also counts the recoil timer down here.
        if (this.game.blocks[index].jiggled) {
          if (!paused) {
            --recoilBlinkTimer;
          }

          if (recoilBlinkTimer < 0) {
            Graphics graphics1;
            Image image;
            switch(this.game.blocks[index].type) {
              case 0:
                graphics1 = graphics;
                image = this.recoilBall0;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 1:
                graphics1 = graphics;
                image = this.recoilBall2;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 2:
                graphics1 = graphics;
                image = this.recoilBall4;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 3:
                graphics1 = graphics;
                image = this.recoilBall5;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 4:
                graphics1 = graphics;
                image = this.recoilBall1;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 5:
                graphics1 = graphics;
                image = this.recoilBall3;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              case 6:
                graphics1 = graphics;
                image = this.recoilBall6;
                graphics1.drawImage(image, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
                break;
              default:
                break;
            }

            if (recoilBlinkTimer < -4) {
              recoilBlinkTimer = 5;
            }

            continue;
          }
        }

        Graphics graphics1;
        Image ballImage;
        switch(this.game.blocks[index].type) {
          case 0:
            graphics1 = graphics;
            ballImage = this.ball0;
            break;
          case 1:
            graphics1 = graphics;
            ballImage = this.ball2;
            break;
          case 2:
            graphics1 = graphics;
            ballImage = this.ball4;
            break;
          case 3:
            graphics1 = graphics;
            ballImage = this.ball5;
            break;
          case 4:
            graphics1 = graphics;
            ballImage = this.ball1;
            break;
          case 5:
            graphics1 = graphics;
            ballImage = this.ball3;
            break;
          case 6:
            graphics1 = graphics;
            ballImage = this.ball6;
            break;
          default:
            // Types outside 0 to 6 are not drawn.
            continue;
        }

        graphics1.drawImage(ballImage, this.game.blocks[index].x - GameEngine.ballRadius, this.game.blocks[index].y - GameEngine.ballRadius, 20);
      }
    }

    // A dropStage below 0 means no explosion is playing; otherwise every block from highlightFrom
    // to highlightTo must be non-null, because its position is read below.
    if (GameEngine.dropStage >= 0) {
      if (GameEngine.highlighting) {
        // dropStage is the explosion frame index. explosionImage is a strip of three frames, so
        // the index must stay 0..2. The frame is drawn 3 px up and left of the ball's top-left
        // corner.
        for(int index = GameEngine.highlightFrom; index <= GameEngine.highlightTo; ++index) {
          graphics.setClip(this.game.blocks[index].x - GameEngine.ballRadius - 3, this.game.blocks[index].y - 3 - GameEngine.ballRadius, this.explosionImage.getWidth() / 3, this.explosionImage.getHeight());
          // Shifting the strip left by dropStage frame widths under a one-frame clip selects the
          // frame: for a 90-pixel strip, dropStage 2 shifts it by 2 * 90 / 3 = 60 pixels.
          graphics.drawImage(this.explosionImage, this.game.blocks[index].x - 3 - GameEngine.ballRadius - GameEngine.dropStage * this.explosionImage.getWidth() / 3, this.game.blocks[index].y - 3 - GameEngine.ballRadius, 20);
        }
      } else {
        // explosion2Image is a four-frame strip, so here dropStage must stay 0..3.
        for(int index = GameEngine.highlightFrom; index <= GameEngine.highlightTo; ++index) {
          graphics.setClip(this.game.blocks[index].x - GameEngine.ballRadius - 3, this.game.blocks[index].y - 3 - GameEngine.ballRadius, this.explosion2Image.getWidth() / 4, this.explosion2Image.getHeight());
          graphics.drawImage(this.explosion2Image, this.game.blocks[index].x - 3 - GameEngine.ballRadius - GameEngine.dropStage * this.explosion2Image.getWidth() / 4, this.game.blocks[index].y - 3 - GameEngine.ballRadius, 20);
        }
      }
    }

    graphics.setClip(1, 22, 173, 197);
    Graphics graphics1;
    Image smallImage;
    // The next ball is drawn small at (88 - smallBallRadius, 120). For types 1 to 6 the small
    // image is the one whose last recolour used the same palette as the large image of that type;
    // type 0 pairs the unrecoloured ball0 with smallBall1, which carries palette0. Types 20 and 21
    // use smallBallExp and smallBallInt.
    switch(GameEngine.nextType) {
      case 0:
        graphics1 = graphics;
        smallImage = this.smallBall1;
        graphics1.drawImage(smallImage, 88 - GameEngine.smallBallRadius, 120, 20);
        break;
      case 1:
        graphics1 = graphics;
        smallImage = this.smallBall3;
        graphics1.drawImage(smallImage, 88 - GameEngine.smallBallRadius, 120, 20);
        break;
      case 2:
        graphics1 = graphics;
        smallImage = this.smallBall5;
        graphics1.drawImage(smallImage, 88 - GameEngine.smallBallRadius, 120, 20);
        break;
      case 3:
        graphics1 = graphics;
        smallImage = this.smallBall6;
        graphics1.drawImage(smallImage, 88 - GameEngine.smallBallRadius, 120, 20);
        break;
      case 4:
        graphics1 = graphics;
        smallImage = this.smallBall2;
        graphics1.drawImage(smallImage, 88 - GameEngine.smallBallRadius, 120, 20);
        break;
      case 5:
        graphics1 = graphics;
        smallImage = this.smallBall4;
        graphics1.drawImage(smallImage, 88 - GameEngine.smallBallRadius, 120, 20);
        break;
      case 6:
        graphics1 = graphics;
        smallImage = this.smallBall7;
        graphics1.drawImage(smallImage, 88 - GameEngine.smallBallRadius, 120, 20);
        break;
      case 20:
        graphics1 = graphics;
        smallImage = this.smallBallExp;
        graphics1.drawImage(smallImage, 88 - GameEngine.smallBallRadius, 120, 20);
        break;
      case 21:
        graphics1 = graphics;
        smallImage = this.smallBallInt;
        graphics1.drawImage(smallImage, 88 - GameEngine.smallBallRadius, 120, 20);
        break;
      default:
        break;
    }

    // The aim arrow is 20 pixels long, starting at GameEngine.originX and originY and pointing
    // along GameEngine.angle.
    drawAimArrow(graphics, GameEngine.originX, GameEngine.originY, GameEngine.angle, 20);
    int animationFrame;
    // one animation frame per 45 degrees of aim
    if ((animationFrame = (GameEngine.angle + 23) / 45) > 7) {
      // Adding 23 before dividing by 45 rounds to the nearest 45 degrees: angle 100 gives 123 / 45
      // = 2, and angles from 337 up give 8, which wraps to frame 0.
      animationFrame = 0;
    }

    // The animation sits 20 pixels from the centre (88, 110) on the side opposite the aim: the
    // angle + 180 negates the x part and the minus sign negates the y part, so angle 0 places it
    // at (68, 110). The sine and cosine values are treated as fixed point scaled by 10000.
    animX = (short)(88 + 20 * GameMidlet.coseno(GameEngine.angle + 180) / 10000);
    animY = (short)(110 - 20 * GameMidlet.seno(GameEngine.angle) / 10000);
    if (animation != null) {
      // The elapsed time from animationStartTime to GameEngine.frameStartTime selects the point in
      // the animation.
      animation.draw(graphics, animationFrame, GameEngine.frameStartTime - animationStartTime, animX, animY, false);
    }

    graphics.setClip(1, 22, 173, 197);
    // The flying ball is centred on its own coordinates with the large images, using the block
    // type map plus ballExp and ballInt for types 20 and 21.
    if (GameEngine.flyingBlock != null) {
      Graphics graphics2;
      Image flyingImage;
      switch(GameEngine.flyingBlock.type) {
        case 0:
          graphics2 = graphics;
          flyingImage = this.ball0;
          graphics2.drawImage(flyingImage, GameEngine.flyingBlock.x - GameEngine.ballRadius, GameEngine.flyingBlock.y - GameEngine.ballRadius, 20);
          break;
        case 1:
          graphics2 = graphics;
          flyingImage = this.ball2;
          graphics2.drawImage(flyingImage, GameEngine.flyingBlock.x - GameEngine.ballRadius, GameEngine.flyingBlock.y - GameEngine.ballRadius, 20);
          break;
        case 2:
          graphics2 = graphics;
          flyingImage = this.ball4;
          graphics2.drawImage(flyingImage, GameEngine.flyingBlock.x - GameEngine.ballRadius, GameEngine.flyingBlock.y - GameEngine.ballRadius, 20);
          break;
        case 3:
          graphics2 = graphics;
          flyingImage = this.ball5;
          graphics2.drawImage(flyingImage, GameEngine.flyingBlock.x - GameEngine.ballRadius, GameEngine.flyingBlock.y - GameEngine.ballRadius, 20);
          break;
        case 4:
          graphics2 = graphics;
          flyingImage = this.ball1;
          graphics2.drawImage(flyingImage, GameEngine.flyingBlock.x - GameEngine.ballRadius, GameEngine.flyingBlock.y - GameEngine.ballRadius, 20);
          break;
        case 5:
          graphics2 = graphics;
          flyingImage = this.ball3;
          graphics2.drawImage(flyingImage, GameEngine.flyingBlock.x - GameEngine.ballRadius, GameEngine.flyingBlock.y - GameEngine.ballRadius, 20);
          break;
        case 6:
          graphics2 = graphics;
          flyingImage = this.ball6;
          graphics2.drawImage(flyingImage, GameEngine.flyingBlock.x - GameEngine.ballRadius, GameEngine.flyingBlock.y - GameEngine.ballRadius, 20);
          break;
        case 20:
          graphics2 = graphics;
          flyingImage = this.ballExp;
          graphics2.drawImage(flyingImage, GameEngine.flyingBlock.x - GameEngine.ballRadius, GameEngine.flyingBlock.y - GameEngine.ballRadius, 20);
          break;
        case 21:
          graphics2 = graphics;
          flyingImage = this.ballInt;
          graphics2.drawImage(flyingImage, GameEngine.flyingBlock.x - GameEngine.ballRadius, GameEngine.flyingBlock.y - GameEngine.ballRadius, 20);
          break;
        default:
          break;
      }
    }

    Graphics graphics2;
    Image currentImage;
    // The ball waiting to be shot is always centred on (88, 110), the same centre the animation
    // and the next ball are placed around.
    switch(GameEngine.currentType) {
      case 0:
        graphics2 = graphics;
        currentImage = this.ball0;
        graphics2.drawImage(currentImage, 88 - GameEngine.ballRadius, 110 - GameEngine.ballRadius, 20);
        break;
      case 1:
        graphics2 = graphics;
        currentImage = this.ball2;
        graphics2.drawImage(currentImage, 88 - GameEngine.ballRadius, 110 - GameEngine.ballRadius, 20);
        break;
      case 2:
        graphics2 = graphics;
        currentImage = this.ball4;
        graphics2.drawImage(currentImage, 88 - GameEngine.ballRadius, 110 - GameEngine.ballRadius, 20);
        break;
      case 3:
        graphics2 = graphics;
        currentImage = this.ball5;
        graphics2.drawImage(currentImage, 88 - GameEngine.ballRadius, 110 - GameEngine.ballRadius, 20);
        break;
      case 4:
        graphics2 = graphics;
        currentImage = this.ball1;
        graphics2.drawImage(currentImage, 88 - GameEngine.ballRadius, 110 - GameEngine.ballRadius, 20);
        break;
      case 5:
        graphics2 = graphics;
        currentImage = this.ball3;
        graphics2.drawImage(currentImage, 88 - GameEngine.ballRadius, 110 - GameEngine.ballRadius, 20);
        break;
      case 6:
        graphics2 = graphics;
        currentImage = this.ball6;
        graphics2.drawImage(currentImage, 88 - GameEngine.ballRadius, 110 - GameEngine.ballRadius, 20);
        break;
      case 20:
        graphics2 = graphics;
        currentImage = this.ballExp;
        graphics2.drawImage(currentImage, 88 - GameEngine.ballRadius, 110 - GameEngine.ballRadius, 20);
        break;
      case 21:
        graphics2 = graphics;
        currentImage = this.ballInt;
        graphics2.drawImage(currentImage, 88 - GameEngine.ballRadius, 110 - GameEngine.ballRadius, 20);
        break;
      default:
        break;
    }

    // A pending popup is started once and its values are copied, so later changes in GameEngine do
    // not move it. Positions near the right or bottom edge are pulled back 50 pixels, so lastX 150
    // becomes 100.
    if (popupPending) {
      popupPending = false;
      popupTimer = 20;
      popupX = GameEngine.lastX;
      popupY = GameEngine.lastY;
      popupScore = GameEngine.pointsGained;
      popupMultiplier = (short)GameEngine.comboCount;
      if (popupX >= 146) {
        popupX -= 50;
      }

      if (popupY >= 190) {
        popupY -= 50;
      }
    }

    // popupY drops by one each paint, so over 20 paints the popup rises 20 pixels. Without a combo
    // only "+points" is drawn, one line below popupY; with a combo, "X" and the count appear above
    // it, shifted right by half the width of the points.
    if (popupTimer > 0) {
      --popupTimer;
      --popupY;
      if (popupMultiplier == 0) {
        multiHudRow0.drawString(graphics, new StringBuffer().append("+").append(popupScore).toString().toCharArray(), popupX, popupY + multiHudRow0.lineHeight, 20);
      } else {
        multiHudRow0.drawString(graphics, new StringBuffer().append("X").append(popupMultiplier).toString().toCharArray(), popupX + multiHudRow0.stringWidth(new StringBuffer().append("").append(popupScore).toString().toCharArray()) / 2, popupY, 20);
        multiHudRow0.drawString(graphics, new StringBuffer().append("+").append(popupScore).toString().toCharArray(), popupX, popupY + multiHudRow0.lineHeight, 20);
      }
    }

    // Bottom-right corner of the playfield shows sign frame 5, the last in the strip, 2 pixels in
    // from the edges.
    graphics.setClip(176 - signWidth - 2, 220 - signHeight - 2, signWidth, signHeight);
    graphics.drawImage(this.signs, 176 - signWidth - signWidth * 5 - 2, 220 - signHeight - 2, 20);
  }

  /**
   * The track at x = 164 is 220 minus twice (signHeight + 12) tall, and the thumb's start and end
   * are percentages of totalLines, with the end capped at 100. For signHeight 20, totalLines 40,
   * visibleLines 10 and menuIndex 15: track 156, percentages 37 and 62, thumb at y = 26 + 57 = 83
   * and 39 + 1 = 40 pixels tall.
   */
  private void drawScrollBar(Graphics graphics) {
    int trackHeight = 220 - (signHeight + 6 + 6 << 1);
    // totalLines is a divisor here, so layoutHelpText or layoutAboutText must have set it above
    // zero.
    int startPercent = GameEngine.menuIndex * 100 / totalLines;
    int endPercent;
    if ((endPercent = (GameEngine.menuIndex + visibleLines) * 100 / totalLines) > 100) {
      endPercent = 100;
    }

    graphics.setColor(15897600);
    graphics.setClip(0, 0, 176, 220);
    graphics.fillRect(164, signHeight + 6 + startPercent * trackHeight / 100, 4, (endPercent - startPercent) * trackHeight / 100 + 1);
    graphics.drawRect(164, signHeight + 6, 4, trackHeight);
  }

  /**
   * Tiles the rectangle, optionally puts sign frames 0 and 1 just outside its left and right
   * edges, draws four nested one-pixel frames, then the requested corner signs inside them.
   * leftSign and rightSign are frame indexes into the sign strip, and -1 means no sign. The method
   * returns with the clip narrowed.
   */
  private void drawBorderedBox(Graphics graphics, int x, int y, int width, int height, byte leftSign, byte rightSign, boolean sideSigns) {
    int boxX = x;
    int boxY = y;
    int boxWidth = width;
    int boxHeight = height;
    graphics.setClip(0, 0, 176, 220);
    // One extra tile per row and column covers the remainder, and the clip on the next line cuts
    // off whatever spills past the box.
    int columns = width / this.tile.getWidth() + 1;
    int rows = height / this.tile.getHeight() + 1;
    graphics.setClip(x, y, width, height);

    for(int column = 0; column < columns; ++column) {
      for(int row = 0; row < rows; ++row) {
        graphics.drawImage(this.tile, x + column * this.tile.getWidth(), y + row * this.tile.getHeight(), 20);
      }
    }

    if (sideSigns) {
      // Side signs sit 2 pixels outside the box and 4 pixels below its top edge.
      graphics.setClip(boxX - signWidth - 2, boxY + 2 + 2, signWidth, signHeight);
      graphics.drawImage(this.signs, boxX - signWidth - 2 - signWidth * 0, boxY + 2 + 2, 20);
      graphics.setClip(boxX + boxWidth + 2, boxY + 2 + 2, signWidth, signHeight);
      graphics.drawImage(this.signs, boxX + boxWidth + 2 - signWidth * 1, boxY + 2 + 2, 20);
      graphics.setClip(0, 0, 176, 220);
    }

    // four nested one-pixel frames
    graphics.setColor(7867920);
    // Each frame is one pixel inside the previous one, so after four the inner area is x + 4, y +
    // 4, width - 8, height - 8; the corner signs are aligned to that inner area.
    graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
    ++boxX;
    ++boxY;
    boxWidth -= 2;
    boxHeight -= 2;
    graphics.setColor(15293888);
    graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
    ++boxX;
    ++boxY;
    boxWidth -= 2;
    boxHeight -= 2;
    graphics.setColor(16772096);
    graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
    ++boxX;
    ++boxY;
    boxWidth -= 2;
    boxHeight -= 2;
    graphics.setColor(15897600);
    graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
    ++boxX;
    ++boxY;
    boxWidth -= 2;
    boxHeight -= 2;
    // Corner signs rest on the inner area's bottom edge, rightSign at its right end and leftSign
    // at its left end.
    if (rightSign > -1) {
      graphics.setClip(boxX + boxWidth - signWidth, boxY + boxHeight - signHeight, signWidth, signHeight);
      graphics.drawImage(this.signs, boxX + boxWidth - signWidth - signWidth * rightSign, boxY + boxHeight - signHeight, 20);
    }

    if (leftSign > -1) {
      graphics.setClip(boxX, boxY + boxHeight - signHeight, signWidth, signHeight);
      graphics.drawImage(this.signs, boxX - signWidth * leftSign, boxY + boxHeight - signHeight, 20);
    }

  }

  /**
   * Draws a triangle pointing along angle, with base corners 5 pixels either side of (x, y) at
   * right angles to it. Black lines from both corners to each point 0 to length - 3 along the axis
   * fill it, then white lines from the tip at full length to the corners outline it: with length
   * 20 the fill reaches 17 pixels and the tip 20.
   */
  private static void drawAimArrow(Graphics graphics, int x, int y, int angle, int length) {
    int leftX = x + 5 * GameMidlet.coseno(angle + 90) / 10000;
    int leftY = y + 5 * GameMidlet.seno(angle + 90) / 10000;
    int rightX = x + 5 * GameMidlet.coseno(angle - 90) / 10000;
    int rightY = y + 5 * GameMidlet.seno(angle - 90) / 10000;
    graphics.setColor(0, 0, 0);

    for(int step = 0; step < length - 2; ++step) {
      graphics.drawLine(leftX, leftY, x + step * GameMidlet.coseno(angle) / 10000, y + step * GameMidlet.seno(angle) / 10000);
      graphics.drawLine(rightX, rightY, x + step * GameMidlet.coseno(angle) / 10000, y + step * GameMidlet.seno(angle) / 10000);
    }

    int tipX = x + length * GameMidlet.coseno(angle) / 10000;
    int tipY = y + length * GameMidlet.seno(angle) / 10000;
    graphics.setColor(255, 255, 255);
    graphics.drawLine(tipX, tipY, leftX, leftY);
    graphics.drawLine(tipX, tipY, rightX, rightY);
  }

  /**
   * Sets flags only and ignores inputEnabled, so presses are recorded even while input is
   * disabled. The negative codes set the direction, fire and soft key flags; KEY_NUM2, 4, 6 and 8
   * set their own flag and a direction flag, KEY_NUM5 sets fire, and KEY_POUND, KEY_STAR, 0 and 1
   * are ignored.
   */
  public final void keyPressed(int keyCode) {
    switch(keyCode) {
      case -7:
        this.softKeyRightDown = true;
        return;
      case -6:
        this.softKeyLeftDown = true;
        return;
      case -5:
        this.firePressed = true;
        return;
      case -4:
        this.rightPressed = true;
        return;
      case -3:
        this.leftPressed = true;
        return;
      case -2:
        this.downPressed = true;
        break;
      case -1:
        this.upPressed = true;
        return;
      case 35:
        return;
      case 42:
        return;
      case 48:
        return;
      case 49:
        return;
      case 50:
        this.upPressed = true;
        this.key2Pressed = true;
        return;
      case 51:
        this.key3Pressed = true;
        return;
      case 52:
        this.leftPressed = true;
        this.key4Pressed = true;
        return;
      case 53:
        this.firePressed = true;
        return;
      case 54:
        this.rightPressed = true;
        this.key6Pressed = true;
        return;
      case 55:
        this.key7Pressed = true;
        return;
      case 56:
        this.downPressed = true;
        this.key8Pressed = true;
        return;
      case 57:
        this.key9Pressed = true;
        return;
      default:
        break;
    }

  }

  /**
   * A release of any key clears every flag, including the flags of keys still held down.
   */
  public final void keyReleased(int keyCode) {
    if (!this.inputEnabled) {
      return;
    }

    this.clearKeyStates();
  }

  public final void enableInput() {
    this.inputEnabled = true;
  }

  public final void disableInput() {
    this.inputEnabled = false;
  }

  /**
   * Resets every key flag; runLoadingSequence, loadMenuScreens and keyReleased call it.
   */
  public final void clearKeyStates() {
    this.upPressed = false;
    this.key2Pressed = false;
    this.key3Pressed = false;
    this.leftPressed = false;
    this.key4Pressed = false;
    this.firePressed = false;
    this.rightPressed = false;
    this.key6Pressed = false;
    this.key7Pressed = false;
    this.downPressed = false;
    this.key8Pressed = false;
    this.key9Pressed = false;
    this.softKeyLeftDown = false;
    this.softKeyRightDown = false;
    this.firePressed = false;
    this.leftPressed = false;
    this.rightPressed = false;
    this.upPressed = false;
    this.downPressed = false;
  }

  private Image loadImage(String name) {
    return this.resources.loadImage(name);
  }

  /**
   * Stores in totalLines the number of lines splitLines gives at width 164 - signWidth - 6, and in
   * visibleLines the lines that fit in 220 - 2 * (6 + signHeight) - 6. Both depend on the sign
   * size, so group 1 must be loaded first; signHeight 20 gives a height of 220 - 52 - 6 = 162.
   */
  private static void layoutText(String text) {
    totalLines = (short)multiHudRow0.splitLines(text.toCharArray(), 164 - signWidth - 6).length;
    visibleLines = (short)multiHudRow0.linesInHeight(220 - (6 + signHeight << 1) - 6);
  }

  public final void layoutHelpText() {
    layoutText(this.helpText);
  }

  public final void layoutAboutText() {
    layoutText(this.aboutText);
  }

  /**
   * Levels 1 to 16 map to labels "1-1" to "4-4", four stages per world, so level 7 is "2-3"; any
   * other level returns null.
   */
  private String getLevelName() {
    switch(GameEngine.level) {
      case 1:
        return "1-1";
      case 2:
        return "1-2";
      case 3:
        return "1-3";
      case 4:
        return "1-4";
      case 5:
        return "2-1";
      case 6:
        return "2-2";
      case 7:
        return "2-3";
      case 8:
        return "2-4";
      case 9:
        return "3-1";
      case 10:
        return "3-2";
      case 11:
        return "3-3";
      case 12:
        return "3-4";
      case 13:
        return "4-1";
      case 14:
        return "4-2";
      case 15:
        return "4-3";
      case 16:
        return "4-4";
      default:
        return null;
    }
  }

  /**
   * MIDP calls this when the canvas leaves the display, and the MIDlet is paused through the
   * engine's reference.
   */
  public final void hideNotify() {
    this.game.midlet.pauseApp();
  }

  // Sections in the language file are separated by lines starting with '#'.
  public final void loadTexts() {
    String fileName = "idioma.lng";
    int offset = 0;
    String[] lines = Utils.splitLines(Utils.readFile(new StringBuffer().append("/").append(fileName).toString()), 53);
    String[] characterLines;
    // characters is line index 1 of characters.lng; drawNameEntry indexes it with nameChars.
    characters = (characterLines = Utils.splitLines(Utils.readFile("/characters.lng"), 2))[1];
    int optionCount = 0;

    for(int line = 1; line < lines.length && !lines[line].startsWith("#"); ++line) {
      ++optionCount;
    }

    this.optionItems = new String[optionCount];
    int optionIndex = 0;

    for(int line = 1; line < 1 + optionCount; ++line) {
      this.optionItems[optionIndex] = lines[line];
      ++optionIndex;
    }

    // With 3 option lines at 1 to 3 and the separator at 4, the sound labels start at 1 + 4 = 5.
    int soundStart = 1 + (optionCount + 1);
    int soundCount = 0;

    for(int line = soundStart; line < lines.length && !lines[line].startsWith("#"); ++line) {
      ++soundCount;
    }

    this.soundLabels = new String[soundCount];
    int soundIndex = 0;

    for(int line = soundStart; line < soundStart + soundCount; ++line) {
      this.soundLabels[soundIndex] = lines[line];
      ++soundIndex;
    }

    int textStart = soundStart + (soundCount + 1);
    // Each single text is one line plus its separator, hence the steps of 2; a file that ends too
    // soon throws ArrayIndexOutOfBoundsException at one of these direct reads.
    this.helpText = lines[textStart];
    textStart += 2;
    this.aboutText = lines[textStart];
    // The $SRL$ marker in the about text is replaced with a fixed string before the text is shown.
    this.aboutText = Utils.replace(this.aboutText, "$SRL$", "LQSEK7001");
    textStart += 2;
    int promptCount = 0;

    for(int line = textStart; line < lines.length && !lines[line].startsWith("#"); ++line) {
      ++promptCount;
    }

    this.soundOptionPrompts = new String[promptCount];
    int promptIndex = 0;

    for(int line = textStart; line < textStart + promptCount; ++line) {
      this.soundOptionPrompts[promptIndex] = lines[line];
      ++promptIndex;
    }

    int menuStart = textStart + (promptCount + 1);
    int menuCount = 0;

    for(int line = menuStart; line < lines.length && !lines[line].startsWith("#"); ++line) {
      ++menuCount;
    }

    this.menuItems = new String[menuCount];
    int menuItemIndex = 0;

    for(int line = menuStart; line < menuStart + menuCount; ++line) {
      this.menuItems[menuItemIndex] = lines[line];
      ++menuItemIndex;
    }

    int bonusStart = menuStart + (menuCount + 1);
    int bonusCount = 0;

    for(int line = bonusStart; line < lines.length && !lines[line].startsWith("#"); ++line) {
      ++bonusCount;
    }

    this.bonus = new String[bonusCount];
    int bonusIndex = 0;

    for(int line = bonusStart; line < bonusStart + bonusCount; ++line) {
      this.bonus[bonusIndex] = lines[line];
      ++bonusIndex;
    }

    int messageStart = bonusStart + (bonusCount + 1);
    // The extra 2 steps over one line and its separator after the bonus section, so that line is
    // never stored.
    messageStart += 2;
    int messageCount = 0;

    for(int line = messageStart; line < lines.length && !lines[line].startsWith("#"); ++line) {
      ++messageCount;
    }

    // drawMessageBox shows only messageTexts[0], so this section needs at least one line.
    messageTexts = new String[messageCount];
    int messageIndex = 0;

    for(int line = messageStart; line < messageStart + messageCount; ++line) {
      messageTexts[messageIndex] = lines[line];
      ++messageIndex;
    }

    int stringStart = messageStart + (messageCount + 1);
    loadingText = lines[stringStart];
    stringStart += 2;
    infoText = lines[stringStart];
    stringStart += 2;
    int gameMessageCount = 0;

    for(int line = stringStart; line < lines.length && !lines[line].startsWith("#"); ++line) {
      ++gameMessageCount;
    }

    // The overlay screens read gameMessages[1] to [5], so at least six game messages are needed.
    gameMessages = new String[gameMessageCount];
    int gameMessageIndex = 0;

    for(int line = stringStart; line < stringStart + gameMessageCount; ++line) {
      gameMessages[gameMessageIndex] = lines[line];
      ++gameMessageIndex;
    }

    int nameStart = stringStart + (gameMessageCount + 1);
    // namePrompt is the text drawNameEntry shows above the entry row.
    namePrompt = lines[nameStart];
    nameStart += 2;
    int comicCount = 0;

    for(int line = nameStart; line < lines.length && !lines[line].startsWith("#"); ++line) {
      ++comicCount;
    }

    // drawComic and drawEndingComic read comicTexts[0] to [5], so this section needs at least six
    // lines.
    comicTexts = new String[comicCount];
    int comicIndex = 0;

    for(int line = nameStart; line < nameStart + comicCount; ++line) {
      comicTexts[comicIndex] = lines[line];
      ++comicIndex;
    }

  }
}
