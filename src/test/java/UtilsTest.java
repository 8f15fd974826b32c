import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

public class UtilsTest {
  @Test
  public void recolorRewritesThePaletteAndKeepsItsChecksumRight() throws Exception {
    byte[] png = new ResourceLoader().loadBytes("bola.png");
    int centre = ImageIO.read(new ByteArrayInputStream(png)).getRGB(8, 8) & 0xFFFFFF;
    // PNG chunks begin after the 8-byte signature.
    int plte = 8;
    while (!new String(png, plte + 4, 4, "US-ASCII").equals("PLTE")) {
      // Each chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so the next chunk
      // starts length + 12 bytes later.
      plte += ByteBuffer.wrap(png, plte, 4).getInt() + 12;
    }
    int length = ByteBuffer.wrap(png, plte, 4).getInt();
    int index = 0;
    // Matches palette entries on red and green only; blue is not compared.
    while ((png[plte + 8 + 3 * index] & 255) != centre >> 16 || (png[plte + 9 + 3 * index] & 255) != (centre >> 8 & 255)) {
      ++index;
    }
    // The palette index goes in the top byte, the new RGB in the low 24 bits.
    Utils.recolor(png, new int[] {index << 24 | 0x123456});
    assertEquals(0x123456, ImageIO.read(new ByteArrayInputStream(png)).getRGB(8, 8) & 0xFFFFFF);
    CRC32 crc = new CRC32();
    // The chunk CRC covers the type and data, not the length field.
    crc.update(png, plte + 4, length + 4);
    assertEquals((int)crc.getValue(), ByteBuffer.wrap(png, plte + 8 + length, 4).getInt());
  }
}
