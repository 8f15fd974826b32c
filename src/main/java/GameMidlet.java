import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the host builds this MIDlet and calls startApp. It also reads the map paths that
 * Block moves along and serves the angle functions.
 */
public final class GameMidlet extends MIDlet {
  /**
   * Path position from which the chain counts as near the end of the current map.
   */
  public static int CASI_FINAL;
  /**
   * The current map's path, one point per unit of move; Block.position indexes it.
   */
  public static short[] pathX;
  public static short[] pathY;
  private GameEngine engine;

  protected void startApp() {
    // A resume keeps the running engine.
    if (this.engine != null) {
      return;
    }

    this.engine = new GameEngine(this);
    GameEngine.loadRecords();
    // Music, the tile and the small logo: later states use them before anything else loads them.
    GameEngine.view.loadAssets(24);
    GameEngine.view.loadAssets(25);
    GameEngine.view.loadAssets(30);
    GameEngine.gameState = 19;
    Display.getDisplay(this).setCurrent(GameEngine.view);
    this.engine.start();
  }

  /**
   * While playing, opens the in-game menu as the right soft key does.
   */
  public void pauseApp() {
    if (GameEngine.gameState == 6) {
      GameEngine.view.softKeyRightDown = true;
    }
  }

  protected void destroyApp(boolean unconditional) {
    if (this.engine != null) {
      this.engine.running = false;
    }
  }

  /**
   * Reads /mapaN.txt, one "x,y" corner per line, and lays the path through the corners one unit
   * at a time.
   */
  public void leerMapa(int map) {
    String[] corners = Utils.splitLines(Utils.readFile("/mapa" + map + ".txt").trim(), 100);
    int count = 0;
    while (count < corners.length && corners[count] != null) {
      ++count;
    }

    int[] xs = new int[count];
    int[] ys = new int[count];
    int length = 1;
    for (int i = 0; i < count; ++i) {
      int comma = corners[i].indexOf(',');
      xs[i] = Integer.parseInt(corners[i].substring(0, comma).trim());
      ys[i] = Integer.parseInt(corners[i].substring(comma + 1).trim());
      if (i > 0) {
        length += Math.max(Math.abs(xs[i] - xs[i - 1]), Math.abs(ys[i] - ys[i - 1]));
      }
    }

    pathX = new short[length];
    pathY = new short[length];
    pathX[0] = (short)xs[0];
    pathY[0] = (short)ys[0];
    int position = 1;
    for (int i = 1; i < count; ++i) {
      int steps = Math.max(Math.abs(xs[i] - xs[i - 1]), Math.abs(ys[i] - ys[i - 1]));
      for (int step = 1; step <= steps; ++step) {
        pathX[position] = (short)(xs[i - 1] + (xs[i] - xs[i - 1]) * step / steps);
        pathY[position] = (short)(ys[i - 1] + (ys[i] - ys[i - 1]) * step / steps);
        ++position;
      }
    }

    CASI_FINAL = length * 3 / 4;
  }

  /**
   * Cosine of an angle in degrees, times 10000.
   */
  public static int coseno(int degrees) {
    return (int)Math.floor(Math.cos(Math.toRadians(degrees)) * 10000 + 0.5);
  }

  /**
   * Sine of an angle in degrees, times 10000.
   */
  public static int seno(int degrees) {
    return (int)Math.floor(Math.sin(Math.toRadians(degrees)) * 10000 + 0.5);
  }
}
