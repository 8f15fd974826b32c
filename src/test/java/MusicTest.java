import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MusicTest extends GameRun {
  private static boolean playing(int tune) {
    pause(300);
    return GameScreen.midiPlayer.isPlaying(tune);
  }

  @Test
  public void mainTunePlaysOnMenusStopsInPlayAndAWinPlaysTheTransition() throws Exception {
    toMainMenu(true);
    assertTrue(playing(GameScreen.mainMusicId));
    key(RIGHT);
    key(FIRE);
    assertTrue(playing(GameScreen.mainMusicId));
    key(LEFT);
    key(FIRE);
    assertFalse(playing(GameScreen.mainMusicId));
    key(FIRE);
    key(RIGHT);
    key(FIRE);
    assertTrue(playing(GameScreen.mainMusicId));
    key(LEFT);
    key(FIRE);
    waitFor(28);
    assertFalse(playing(GameScreen.mainMusicId));
    key(RIGHT_SOFT);
    waitFor(6);
    key(RIGHT_SOFT);
    waitFor(7);
    GameEngine engine = GameEngine.view.game;
    for (int i = 0; i < engine.blocks.length; ++i) {
      engine.blocks[i] = null;
    }
    Field placed = GameEngine.class.getDeclaredField("placedCount");
    placed.setAccessible(true);
    placed.setInt(null, GameEngine.maxSlots);
    key(FIRE);
    waitFor(13);
    assertTrue(playing(GameScreen.transitionMusicId));
  }
}
