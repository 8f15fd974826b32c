import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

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

  /** Holds a key until the game has taken it, or for five seconds at the most. */
  static void key(int code) {
    boolean[] before = flags();
    GameEngine.view.keyPressed(code);
    boolean[] pressed = flags();
    pause(100);
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; pause(20)) {
      boolean[] now = flags();
      boolean held = false;
      for (int i = 0; i < now.length; ++i) {
        held |= now[i] && pressed[i] && !before[i];
      }
      if (!held) {
        break;
      }
    }
    GameEngine.view.keyReleased(code);
    pause(100);
  }

  /** The key flags: the screen's public instance booleans. */
  static boolean[] flags() {
    Field[] fields = GameScreen.class.getFields();
    boolean[] flags = new boolean[fields.length];
    try {
      for (int i = 0; i < fields.length; ++i) {
        flags[i] = fields[i].getType() == boolean.class && !Modifier.isStatic(fields[i].getModifiers()) && fields[i].getBoolean(GameEngine.view);
      }
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    return flags;
  }

  static void keys(String digits) {
    for (int i = 0; i < digits.length(); ++i) {
      key(digits.charAt(i));
    }
  }

  static void waitFor(int state) {
    waitUntil("state " + state, () -> GameEngine.gameState == state);
  }

  /** Polls until the condition holds, and fails when it has not after 20 seconds. */
  static void waitUntil(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("no " + what + " in 20 s; state " + GameEngine.gameState);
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
  static Image paint() {
    Image screen = Image.createImage(176, 220);
    GameEngine.view.paint(screen.getGraphics());
    return screen;
  }

  /** Whether the main font's yellow shows anywhere in the given part of the screen. */
  static boolean textIn(Image screen, int x, int y, int width, int height) {
    int[] pixels = new int[width * height];
    screen.getRGB(pixels, 0, width, x, y, width, height);
    for (int i = 0; i < pixels.length; ++i) {
      if ((pixels[i] >> 16 & 255) > 200 && (pixels[i] >> 8 & 255) > 200 && (pixels[i] & 255) < 120) {
        return true;
      }
    }
    return false;
  }

  static GameEngine engine() {
    return GameEngine.view.game;
  }

  /** Calls one of the engine's own private steps, as its loop would. */
  static Object call(String name, Object... args) throws Exception {
    for (Method method : GameEngine.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(engine(), args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  static void set(String field, Object value) throws Exception {
    Field f = GameEngine.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(engine(), value);
  }

  /** Lays a settled chain of the given types along the path, one ball 17 units after another. */
  static void chain(int... types) {
    Block[] blocks = engine().blocks;
    for (int i = 0; i < blocks.length; ++i) {
      blocks[i] = i < types.length ? ball(types[i], 20 + 17 * i) : null;
    }
  }

  static Block ball(int type, int position) {
    Block block = new Block((short)type, (short)0);
    block.setPosition((short)position);
    return block;
  }

  static int[] types() {
    int count = 0;
    while (engine().blocks[count] != null) {
      ++count;
    }
    int[] types = new int[count];
    for (int i = 0; i < count; ++i) {
      types[i] = engine().blocks[i].type;
    }
    return types;
  }

  /** A shot of the given type that lands on ball index, a little behind it or a little ahead. */
  static void shoot(int type, int index, boolean ahead) throws Exception {
    Block target = engine().blocks[index];
    GameEngine.flyingBlock = new Block((short)type, (short)0);
    GameEngine.flyingBlock.x = (short)(target.x + (ahead ? 4 : -4));
    GameEngine.flyingBlock.y = (short)(target.y + 12);
    call("updateFlyingBlock");
    call("resolveCollisions");
  }
}
