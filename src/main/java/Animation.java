import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character animation read from an .lqa file: frame width, frame height and frames per
 * direction (one byte each), the frame time in ms (two bytes), then a PNG sheet with one row of
 * frames for each of the eight directions.
 */
public final class Animation {
  private int frameWidth;
  private int frameHeight;
  private int frameCount;
  private int frameTime;
  private Image sheet;

  public Animation(InputStream lqa) {
    try {
      byte[] data = ResourceLoader.readAll(lqa);
      this.frameWidth = data[0] & 255;
      this.frameHeight = data[1] & 255;
      this.frameCount = data[2] & 255;
      this.frameTime = (data[3] & 255) << 8 | data[4] & 255;
      this.sheet = Image.createImage(data, 5, data.length - 5);
    } catch (IOException e) {
      throw new RuntimeException("lqa");
    }
  }

  /**
   * Draws the frame of direction 0..7 that is due elapsedMs after the start, centred on (x, y).
   * Unless loop is set, the last frame stays once the animation has run through.
   */
  public void draw(Graphics graphics, int direction, long elapsedMs, int x, int y, boolean loop) {
    long frame = elapsedMs < 0 ? 0 : elapsedMs / this.frameTime;
    if (loop) {
      frame %= this.frameCount;
    } else if (frame >= this.frameCount) {
      frame = this.frameCount - 1;
    }

    // The frame is cut from the sheet with a one-frame clip, which stays set afterwards.
    x -= this.frameWidth / 2;
    y -= this.frameHeight / 2;
    graphics.setClip(x, y, this.frameWidth, this.frameHeight);
    graphics.drawImage(this.sheet, x - (int)frame * this.frameWidth, y - direction * this.frameHeight, Graphics.TOP | Graphics.LEFT);
  }
}
