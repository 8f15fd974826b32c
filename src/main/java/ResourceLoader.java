import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's files from the JAR root; names are given without the leading '/'.
 */
public final class ResourceLoader {
  public InputStream openResource(String name) {
    return this.getClass().getResourceAsStream("/" + name);
  }

  public byte[] loadBytes(String name) {
    try {
      return readAll(this.openResource(name));
    } catch (IOException e) {
      throw new RuntimeException(name);
    }
  }

  /**
   * Reads a stream to its end and closes it.
   */
  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    for (int read; (read = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, read);
    }
    in.close();
    return out.toByteArray();
  }

  public Image loadImage(String name) {
    try {
      return Image.createImage("/" + name);
    } catch (IOException e) {
      throw new RuntimeException(name);
    }
  }
}
