/*
 * With music on, checks that the main tune plays on the main menu and in the sound options. It
 * also checks that the tune goes still once music is switched off there and during the comic, and
 * that the transition tune starts when a level is won.
 */
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

public class MusicTest extends GameRun {
  private static void assertPlays(int tune) {
    waitUntil("tune " + tune, () -> GameScreen.midiPlayer.isPlaying(tune));
  }

  /** Lets the engine run two frames, in which it starts or stops the music, then checks that the tune is still. */
  private static void assertStill(int tune) {
    for (int frame = 0; frame < 2; ++frame) {
      // frameStartTime changes once a frame, so two changes give the engine a whole frame after
      // the key to act.
      long start = GameEngine.frameStartTime;
      waitUntil("next frame", () -> GameEngine.frameStartTime != start);
    }
    assertFalse(GameScreen.midiPlayer.isPlaying(tune));
  }

  @Test
  public void mainTunePlaysOnMenusStopsInPlayAndAWinPlaysTheTransition() throws Exception {
    toMainMenu(true);
    assertPlays(GameScreen.mainMusicId);
    key(RIGHT);
    key(FIRE);
    assertPlays(GameScreen.mainMusicId);
    key(LEFT);
    key(FIRE);
    assertStill(GameScreen.mainMusicId);
    key(FIRE);
    key(RIGHT);
    key(FIRE);
    assertPlays(GameScreen.mainMusicId);
    key(LEFT);
    key(FIRE);
    waitFor(28);
    assertStill(GameScreen.mainMusicId);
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
    // placedCount is static, hence the null. With the chain empty and no ball left to place, FIRE
    // must resume into state 13.
    placed.setInt(null, GameEngine.maxSlots);
    key(FIRE);
    waitFor(13);
    assertPlays(GameScreen.transitionMusicId);
  }
}
