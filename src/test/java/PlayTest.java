/*
 * Plays one game from the main menu, test by test in name order, each test leaving the game in
 * play or in the in-game menu for the next. Rule tests lay a chain with chain() while the menu is
 * open. They fire with shoot(), which runs the engine's own updateFlyingBlock and
 * resolveCollisions by reflection, and then read types() and score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game from the main menu on; the rules are tried on chains laid out while the menu is open. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameRun {
  @BeforeClass
  public static void startGame() {
    toMainMenu(false);
  }

  private static void toInGameMenu() {
    key(RIGHT_SOFT);
    waitFor(7);
    pause(200);
  }

  /**
   * Moves up to the first in-game menu item and selects it, taking the game back to play.
   */
  private static void resume() {
    while (GameEngine.menuIndex != 0) {
      key(UP);
    }
    key(FIRE);
  }

  @Test
  public void a_playShowsTwoComicPagesThenLevelOne() {
    key(FIRE);
    waitFor(28);
    paint();
    key(FIRE);
    waitFor(28);
    assertEquals(2, GameEngine.comicPage);
    paint();
    key(FIRE);
    waitFor(6);
    assertEquals(1, GameEngine.level);
  }

  @Test
  public void b_ballsEnterAtThePathStartAndRoll() {
    waitUntil("ball on the path", () -> engine().blocks[0] != null);
    Block first = engine().blocks[0];
    int position = first.position;
    waitUntil("rolling ball", () -> first.position > position);
    assertEquals(GameMidlet.pathX[first.position], first.x);
    paint();
  }

  @Test
  public void c_launcherTurnsFlipsSwapsAndShoots() {
    int angle = GameEngine.angle;
    key(RIGHT);
    // The + 360 keeps the turn positive across the wrap at 360; the turn must be a non-zero
    // multiple of 8.
    int turned = (GameEngine.angle - angle + 360) % 360;
    assertTrue(turned > 0 && turned % 8 == 0);
    angle = GameEngine.angle;
    key(UP);
    assertEquals((angle + 180) % 360, GameEngine.angle);
    GameEngine.nextType = 2;
    GameEngine.currentType = 3;
    key(DOWN);
    assertEquals(2, GameEngine.currentType);
    assertEquals(3, GameEngine.nextType);
    // Pressed by hand so that the test waits for the shot itself rather than for the key flag to
    // clear.
    GameEngine.view.keyPressed(FIRE);
    waitUntil("shot", () -> GameEngine.flyingBlock != null);
    GameEngine.view.keyReleased(FIRE);
    assertNotNull(GameEngine.flyingBlock);
    assertEquals(2, GameEngine.flyingBlock.type);
    paint();
  }

  @Test
  public void d_aGroupOfThreeVanishesAndAChainedGroupScoresACombo() throws Exception {
    toInGameMenu();
    chain(0, 1, 1, 2);
    int score = GameEngine.score;
    // With 0, 1, 1, 2, a 1 landing after index 2 makes three 1s, which vanish for 30.
    shoot(1, 2, true);
    assertArrayEquals(new int[] {0, 2}, types());
    assertEquals(score + 30, GameEngine.score);

    chain(0, 0, 1, 1, 0, 2);
    score = GameEngine.score;
    // The three 1s vanish, then the 0s on both sides close up to three and vanish too: 30 + 30
    // plus a 100 combo, leaving only the 2.
    shoot(1, 3, true);
    assertArrayEquals(new int[] {2}, types());
    assertEquals(score + 30 + 30 + 100, GameEngine.score);
    assertEquals(1, GameEngine.comboCount);

    chain(0, 1, 2);
    score = GameEngine.score;
    // Two 1s are no group, so the shot stays in the chain and the score is unchanged.
    shoot(1, 1, true);
    assertArrayEquals(new int[] {0, 1, 1, 2}, types());
    assertEquals(score, GameEngine.score);
  }

  @Test
  public void e_aBombClearsWhatItHitsAndAWildBallCompletesAGroup() throws Exception {
    chain(0, 1, 2);
    int score = GameEngine.score;
    // Type 20 must remove only the ball it hits, for 20 points.
    shoot(20, 1, true);
    assertArrayEquals(new int[] {0, 2}, types());
    assertEquals(score + 20, GameEngine.score);

    chain(0, 1, 2);
    score = GameEngine.score;
    GameEngine.flyingBlock = null;
    Block target = engine().blocks[1];
    GameEngine.flyingBlock = new Block((short)21, (short)0);
    // With carriedType 1 the wild ball must clear the 1 for 30 points.
    GameEngine.flyingBlock.carriedType = 1;
    GameEngine.flyingBlock.x = (short)(target.x + 4);
    GameEngine.flyingBlock.y = (short)(target.y + 12);
    call("updateFlyingBlock");
    call("resolveCollisions");
    assertArrayEquals(new int[] {0, 2}, types());
    assertEquals(score + 30, GameEngine.score);

    chain(0, 1, 2);
    // With no carried type set, nothing clears: the chain grows to five, with the 1 flanked by two
    // balls of one type.
    shoot(21, 1, true);
    int[] types = types();
    assertEquals(5, types.length);
    assertEquals(types[1], types[3]);
    assertEquals(1, types[2]);
  }

  @Test
  public void e2_clearingAPauseBallStopsTheChainAndARecoilBallRollsItBack() throws Exception {
    chain(0, 1, 1, 2, 3);
    engine().blocks[1].shaken = true;
    // The shaken ball is in the cleared group, so for ten frames afterwards the front ball, now at
    // index 2, must keep its position.
    shoot(1, 2, true);
    assertArrayEquals(new int[] {0, 2, 3}, types());
    int front = engine().blocks[2].position;
    for (int frame = 0; frame < 10; ++frame) {
      call("updateFalling");
    }
    assertEquals(front, engine().blocks[2].position);

    chain(0, 1, 1, 2, 3);
    // A jiggled ball in the group instead makes the front ball roll back.
    engine().blocks[1].jiggled = true;
    shoot(1, 2, true);
    front = engine().blocks[2].position;
    for (int frame = 0; frame < 10; ++frame) {
      call("updateFalling");
    }
    assertTrue(engine().blocks[2].position < front);

    // a recoil ball that empties the chain: the game waits for the next ball
    chain(1, 1);
    engine().blocks[0].jiggled = true;
    set("placedCount", 0);
    // The shot and both balls clear, leaving the chain empty; after resuming, a new ball must
    // enter.
    shoot(1, 1, true);
    assertEquals(0, types().length);
    resume();
    waitUntil("new ball", () -> engine().blocks[0] != null);
    toInGameMenu();
  }

  @Test
  public void f_aShotGoesInOnTheSideOfTheBallItIsNearer() throws Exception {
    chain(0, 1, 2);
    shoot(3, 1, true);
    // Landing ahead of its target puts the shot after it; landing behind puts it before.
    assertArrayEquals(new int[] {0, 1, 3, 2}, types());
    chain(0, 1, 2);
    shoot(3, 1, false);
    assertArrayEquals(new int[] {0, 3, 1, 2}, types());
    Block[] blocks = engine().blocks;
    for (int i = 1; i < 4; ++i) {
      assertEquals(17, blocks[i].position - blocks[i - 1].position);
    }
  }

  @Test
  public void g_aBallStopsAtEitherEndOfThePath() {
    int last = GameMidlet.pathX.length - 1;
    Block block = ball(0, 0);
    assertFalse(block.move(-1));
    assertEquals(0, block.position);
    assertTrue(block.move(5));
    assertEquals(GameMidlet.pathY[5], block.y);
    block.setPosition((short)last);
    assertFalse(block.move(1));
    assertEquals(last, block.position);
  }

  @Test
  public void h_inGameMenuTogglesMusicShowsHelpAndResumes() {
    // the third item, "Help", is not selected and still shows
    assertTrue(textIn(paint(), 40, 108, 100, 12));
    // Item 1 toggles music with LEFT and RIGHT, so the pair leaves it as it was; item 2 then opens
    // the help.
    key(DOWN);
    assertEquals(1, GameEngine.menuIndex);
    boolean music = GameEngine.musicOn;
    key(RIGHT);
    assertEquals(!music, GameEngine.musicOn);
    key(LEFT);
    key(DOWN);
    key(FIRE);
    waitFor(3);
    paint();
    key(RIGHT_SOFT);
    waitFor(7);
    chain(0, 1, 2);
    resume();
    waitFor(6);
  }

  @Test
  public void i_theChainAtTheEndCostsALifeUnlessTheCodeIsOn() throws Exception {
    toInGameMenu();
    // Typed in the in-game menu, this digit sequence turns the code on, so a chain reaching the
    // end (set 5 units short of the last point) costs no life.
    keys("843274634");
    Block[] blocks = engine().blocks;
    chain(0);
    blocks[0].setPosition((short)(GameMidlet.pathX.length - 5));
    resume();
    waitFor(14);
    paint();
    waitFor(6);
    assertEquals(3, GameEngine.lives);

    toInGameMenu();
    chain(0);
    blocks[0].setPosition((short)(GameMidlet.pathX.length - 5));
    resume();
    waitFor(14);
    waitFor(6);
    // Without typing the sequence again, the next time the chain reaches the end costs a life, and
    // the chain restarts near the path start.
    assertEquals(2, GameEngine.lives);
    assertTrue(engine().blocks[0] == null || engine().blocks[0].position < 100);
  }

  @Test
  public void j_saveAndQuitThenPlayOffersContinueOrANewGame() {
    toInGameMenu();
    // UP then FIRE saves and quits to the main menu, which opens on item 0. Play then offers to
    // continue, and FIRE keeps the two saved lives.
    key(UP);
    key(FIRE);
    waitFor(1);
    assertEquals(0, GameEngine.menuIndex);
    key(FIRE);
    waitFor(9);
    paint();
    key(FIRE);
    waitFor(6);
    assertEquals(2, GameEngine.lives);
    toInGameMenu();
    key(UP);
    key(FIRE);
    waitFor(1);
    key(FIRE);
    waitFor(9);
    // RIGHT picks a new game instead; the left soft key confirms it, starting from 3 lives and 0
    // points.
    key(RIGHT);
    key(FIRE);
    waitFor(22);
    paint();
    key(LEFT_SOFT);
    waitFor(28);
    assertEquals(3, GameEngine.lives);
    assertEquals(0, GameEngine.score);
    key(RIGHT_SOFT);
    waitFor(6);
  }

  @Test
  public void k_gameOverLeadsToTheNameEntryAndTheTable() throws Exception {
    // With one life left, the chain reaching the end brings game over and, with 500 points, the
    // name entry.
    GameEngine.lives = 1;
    GameEngine.score = 500;
    toInGameMenu();
    chain(0);
    engine().blocks[0].setPosition((short)(GameMidlet.pathX.length - 5));
    resume();
    waitFor(16);
    paint();
    // the game over screen drops presses until its timer is down to 1
    waitUntil("end of the wait", () -> GameEngine.stateTimer <= 1);
    key(FIRE);
    waitFor(17);
    paint();
    // From AAA, UP makes the first letter B, RIGHT moves on, and two UPs make the second letter C;
    // the third stays A.
    key(UP);
    key(RIGHT);
    key(UP);
    key(UP);
    key(FIRE);
    waitFor(1);
    assertEquals("BCA", GameEngine.names[4]);
    assertEquals(500, GameEngine.scores[4]);
    // Clearing names and reloading them shows the entry was stored, not only kept in memory.
    GameEngine.names = null;
    GameEngine.loadRecords();
    assertEquals("BCA", GameEngine.names[4]);
    assertEquals(500, GameEngine.scores[4]);
  }

  @Test
  public void l_recordsKeepProgressAndTheTableInOrder() throws Exception {
    GameEngine.level = 7;
    GameEngine.lives = 2;
    GameEngine.score = 35;
    // The table is ascending: 35 drops the lowest score, 10, and goes in between 30 and 40, with
    // the names moving with their scores.
    GameEngine.scores = new int[] {10, 20, 30, 40, 50};
    GameEngine.names = new String[] {"AAA", "BBB", "CCC", "DDD", "EEE"};
    assertTrue((Boolean)call("hasLowerScore"));
    call("saveScore");
    assertArrayEquals(new int[] {20, 30, 35, 40, 50}, GameEngine.scores);
    assertEquals("DDD", GameEngine.names[3]);
    assertEquals("BBB", GameEngine.names[0]);
    call("saveRecords");
    GameEngine.level = 1;
    GameEngine.lives = 3;
    GameEngine.score = 0;
    GameEngine.scores = null;
    GameEngine.loadRecords();
    assertEquals(7, GameEngine.level);
    assertEquals(2, GameEngine.lives);
    assertEquals(35, GameEngine.score);
    assertArrayEquals(new int[] {20, 30, 35, 40, 50}, GameEngine.scores);
    assertFalse(GameEngine.hasSave);
    GameEngine.score = 5;
    // 5 is below every score now in the table.
    assertFalse((Boolean)call("hasLowerScore"));
  }
}
