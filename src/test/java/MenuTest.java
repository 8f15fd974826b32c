/*
 * Runs start-up and the menus in one emulated game, test by test in name order. Each test starts
 * on the main-menu item the previous one left selected: the music question, the item cycle, sound
 * options, high scores, help, about, the loaded texts, word wrap, and exit last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up and the menu screens, in the order a player meets them; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameRun {
  private static long startedAt;

  @BeforeClass
  public static void startGame() {
    // Taken before start() so that the first test can check start-up lasted at least delayTime.
    startedAt = System.currentTimeMillis();
    start();
  }

  @Test
  public void a_startShowsLogoThenLoadingThenMusicQuestion() {
    waitFor(20);
    assertTrue(System.currentTimeMillis() - startedAt >= GameEngine.delayTime);
    paint();
    boolean before = GameEngine.musicOn;
    key(LEFT);
    assertEquals(!before, GameEngine.musicOn);
    key(RIGHT);
    assertEquals(before, GameEngine.musicOn);
    key(FIRE);
    waitFor(1);
    paint();
  }

  @Test
  public void b_mainMenuStepsThroughSixItems() {
    for (int item = 1; item <= 6; ++item) {
      key(RIGHT);
      // item % 6 runs 1 to 5 and then 0, so six presses wrap back to the first item.
      assertEquals(item % 6, GameEngine.menuIndex);
      paint();
    }
    // LEFT from item 0 wraps to 5; the RIGHT after it leaves item 0 selected for the next test.
    key(LEFT);
    assertEquals(5, GameEngine.menuIndex);
    key(RIGHT);
  }

  @Test
  public void c_soundOptionsKeepOrRestoreTheSetting() {
    boolean before = GameEngine.musicOn;
    key(RIGHT);
    key(FIRE);
    waitFor(10);
    paint();
    // Toggling and then leaving with the right soft key must keep the old setting; FIRE, RIGHT,
    // FIRE below applies the toggle.
    key(LEFT);
    key(RIGHT_SOFT);
    waitFor(1);
    assertEquals(before, GameEngine.musicOn);
    key(FIRE);
    key(RIGHT);
    key(FIRE);
    waitFor(1);
    assertEquals(!before, GameEngine.musicOn);
    assertEquals(1, GameEngine.menuIndex);
  }

  @Test
  public void d_highScoresShowFiveRows() {
    key(RIGHT);
    key(FIRE);
    waitFor(11);
    assertEquals(5, GameEngine.names.length);
    paint();
    key(RIGHT_SOFT);
    waitFor(1);
    assertEquals(2, GameEngine.menuIndex);
  }

  @Test
  public void e_helpScrollsAndReturns() {
    key(RIGHT);
    key(FIRE);
    waitFor(3);
    // The help must need scrolling. DOWN is pressed totalLines times, which overshoots, so
    // menuIndex must stop at the last start line, for example 22 for 30 lines with 8 shown.
    assertTrue(GameScreen.totalLines > GameScreen.visibleLines);
    for (int line = 0; line < GameScreen.totalLines; ++line) {
      key(DOWN);
    }
    assertEquals(GameScreen.totalLines - GameScreen.visibleLines, GameEngine.menuIndex);
    paint();
    key(UP);
    assertEquals(GameScreen.totalLines - GameScreen.visibleLines - 1, GameEngine.menuIndex);
    key(RIGHT_SOFT);
    waitFor(1);
    assertEquals(3, GameEngine.menuIndex);
  }

  @Test
  public void f_aboutShowsTheSerialNumber() {
    key(RIGHT);
    key(FIRE);
    waitFor(4);
    assertTrue(GameEngine.view.aboutText.indexOf("LQSEK7001") >= 0);
    // The about text must hold the serial and no literal "$SRL$".
    assertFalse(GameEngine.view.aboutText.indexOf("$SRL$") >= 0);
    paint();
    key(RIGHT_SOFT);
    waitFor(1);
    assertEquals(4, GameEngine.menuIndex);
  }

  @Test
  public void g_textsFillEverySectionInOrder() {
    GameScreen view = GameEngine.view;
    assertEquals(4, view.optionItems.length);
    assertEquals(3, view.soundLabels.length);
    assertEquals(2, view.soundOptionPrompts.length);
    assertEquals(6, view.menuItems.length);
    assertEquals("Exit", view.menuItems[5]);
    assertEquals(1, GameScreen.messageTexts.length);
    assertEquals(6, GameScreen.gameMessages.length);
    assertEquals(6, GameScreen.comicTexts.length);
    assertEquals("Play", GameScreen.comicTexts[5]);
    assertEquals("Loading", GameScreen.loadingText);
  }

  @Test
  public void h_wordWrapKeepsEveryLineInsideTheWidth() {
    BitmapFont font = GameScreen.multiHudRow0;
    char[] text = GameEngine.view.helpText.toCharArray();
    // Line lengths plus one for each break space add up to text.length + 1 only if wrapping drops
    // nothing but the spaces it breaks at.
    char[][] lines = font.splitLines(text, 100);
    int chars = 0;
    for (int i = 0; i < lines.length; ++i) {
      assertTrue(font.stringWidth(lines[i]) <= 100);
      chars += lines[i].length + 1;
    }
    assertEquals(text.length + 1, chars);
    char[] longWord = "Unbreakablewordthatiswiderthanthebox x".toCharArray();
    // The long word gets a line of its own even though it is wider than 40, and "x" takes the
    // second line.
    assertEquals(2, font.splitLines(longWord, 40).length);
  }

  @Test
  public void z_exitEndsTheMidlet() {
    key(RIGHT);
    key(FIRE);
    // With item 5 selected, FIRE must end the engine loop and the emulator must drop the MIDlet.
    waitUntil("end of the loop", () -> !GameEngine.view.game.running);
    waitUntil("end of the MIDlet", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
  }
}
