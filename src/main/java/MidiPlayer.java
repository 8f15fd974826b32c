import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI tunes over javax.microedition.media. load returns a handle; a handle that holds no player
 * (never loaded, or released already) is ignored.
 */
public final class MidiPlayer {
  private Player[] players = new Player[8];
  private int loaded;

  /**
   * loopCount above 0 sets how often the tune plays.
   */
  public int load(byte[] midi, int loopCount) {
    try {
      Player player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
      player.realize();
      player.prefetch();
      if (loopCount > 0) {
        player.setLoopCount(loopCount);
      }
      this.players[this.loaded] = player;
    } catch (Exception e) {
      // No sequencer on this device: the handle stays silent.
    }
    return this.loaded++;
  }

  public void play(int handle) {
    try {
      if (this.players[handle] != null) {
        this.players[handle].setMediaTime(0);
        this.players[handle].start();
      }
    } catch (Exception e) {
    }
  }

  public void stop(int handle) {
    try {
      if (this.players[handle] != null && this.isPlaying(handle)) {
        this.players[handle].stop();
      }
    } catch (Exception e) {
    }
  }

  public boolean isPlaying(int handle) {
    return this.players[handle] != null && this.players[handle].getState() == Player.STARTED;
  }

  public void release(int handle) {
    if (this.players[handle] != null) {
      this.players[handle].close();
      this.players[handle] = null;
    }
  }
}
