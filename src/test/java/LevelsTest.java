/*
 * Plays through sixteen levels. After the comic it empties the chain, marks every ball as placed,
 * types a digit sequence in the in-game menu and resumes. For each later level it then waits
 * through the screens in between, checks the level number and waits for the bonus balls again,
 * ending at the name entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest extends GameRun {
  /** Waits while bonus balls fill the path; fire counts only once its front ball is at the end. */
  private static void waitForBonusBalls() {
    waitUntil("full path", () -> {
      Block[] blocks = engine().blocks;
      int front = blocks.length - 1;
      // Scans back from the last slot to the front ball.
      while (front > 0 && blocks[front] == null) {
        --front;
      }
      return blocks[front] != null && blocks[front].position == GameMidlet.pathX.length - 1;
    });
  }

  @Test
  public void clearingLevelsLeadsThroughThePromptsToTheNameEntry() throws Exception {
    toMainMenu(false);
    key(FIRE);
    waitFor(28);
    key(RIGHT_SOFT);
    waitFor(6);
    key(RIGHT_SOFT);
    waitFor(7);
    chain();
    set("placedCount", GameEngine.maxSlots);
    keys("72727726822");
    while (GameEngine.menuIndex != 0) {
      key(UP);
    }
    key(FIRE);
    waitFor(13);
    waitForBonusBalls();
    assertTrue(GameEngine.landCount > 1);
    // Each counted landing must add exactly 20 pending points.
    assertEquals(GameEngine.landCount * 20, GameEngine.pointsPending);
    paint();
    for (int level = 2; level <= 16; ++level) {
      key(FIRE);
      // Levels 5, 9 and 13 show two screens (states 21 and 27) before play; the other levels show
      // state 30.
      if (level == 5 || level == 9 || level == 13) {
        waitFor(21);
        paint();
        waitFor(27);
      } else {
        waitFor(30);
      }
      paint();
      assertEquals(level, GameEngine.level);
      key(FIRE);
      waitFor(6);
      key('9');
      waitFor(13);
      waitForBonusBalls();
    }
    key(FIRE);
    waitFor(17);
    paint();
  }
}
