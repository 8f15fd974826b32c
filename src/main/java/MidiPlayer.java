import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI tunes over javax.microedition.media. load returns a handle; a handle that holds no tune
 * (never loaded, or released already) is ignored.
 */
public final class MidiPlayer {
  private byte[][] tunes = new byte[8][];
  private Player[] players = new Player[8];
  private int loaded;

  /**
   * The second argument is not used by this player.
   */
  public int load(byte[] midi, int unused) {
    this.tunes[this.loaded] = midi;
    return this.loaded++;
  }

  public void play(int handle) {
    if (this.tunes[handle] == null) {
      return;
    }

    try {
      // A player that reached the end of its tune may have been closed; a new one takes its place.
      if (this.players[handle] == null || this.players[handle].getState() == Player.CLOSED) {
        this.players[handle] = Manager.createPlayer(new ByteArrayInputStream(this.tunes[handle]), "audio/midi");
      }
      this.players[handle].start();
    } catch (Exception e) {
      // No sequencer on this device: the tune stays silent.
    }
  }

  public void stop(int handle) {
    try {
      if (this.isPlaying(handle)) {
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
    this.tunes[handle] = null;
  }
}
