import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM as MicroEmulator starts it, and drives it with the phone's
 * key codes.
 */
abstract class GameRun {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static void start() {
    if (GameEngine.view == null) {
      Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
    }
  }

  /** Starts the game and answers the music question, leaving it on the main menu. */
  static void toMainMenu(boolean music) {
    start();
    waitFor(20);
    if (GameEngine.musicOn != music) {
      key(RIGHT);
    }
    key(FIRE);
    waitFor(1);
  }

  static void key(int code) {
    GameEngine.view.keyPressed(code);
    pause(250);
    GameEngine.view.keyReleased(code);
    pause(100);
  }

  static void keys(String digits) {
    for (int i = 0; i < digits.length(); ++i) {
      key(digits.charAt(i));
    }
  }

  static void waitFor(int state) {
    long end = System.currentTimeMillis() + 20000;
    while (GameEngine.gameState != state) {
      if (System.currentTimeMillis() > end) {
        fail("state " + GameEngine.gameState + " instead of " + state);
      }
      pause(20);
    }
  }

  static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Paints the current screen into an image, so that a screen that throws fails the test. */
  static void paint() {
    GameEngine.view.paint(Image.createImage(176, 220).getGraphics());
  }

  static void assertState(int state) {
    pause(200);
    assertEquals(state, GameEngine.gameState);
  }
}
