/*
 * Text and PNG helpers. readFile decodes a JAR resource as UTF-8, and splitLines cuts that text
 * into a fixed number of lines. replace swaps substrings. recolor edits a PNG's palette bytes in
 * place and rewrites that chunk's CRC through crc, whose lookup table is built on the first call
 * and then shared.
 */
import java.io.UnsupportedEncodingException;

public final class Utils {
  private static int[] crcTable;

  /**
   * Reads a UTF-8 text file from the JAR; path starts with '/'.
   */
  public static String readFile(String path) {
    // ResourceLoader adds the '/' back itself, so it is cut off here.
    try {
      return new String(new ResourceLoader().loadBytes(path.substring(1)), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(path);
    }
  }

  /**
   * The first count lines of text, without line ends; entries past the end of the text stay null.
   */
  public static String[] splitLines(String text, int count) {
    String[] lines = new String[count];
    int start = 0;
    // start may equal the length, so text that ends in a line break gives a last empty line;
    // "a\r\nb" with count 3 gives "a", "b", null.
    for (int line = 0; line < count && start <= text.length(); ++line) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      lines[line] = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
      start = end + 1;
    }
    return lines;
  }

  public static String replace(String text, String from, String to) {
    StringBuffer result = new StringBuffer();
    int start = 0;
    // Matches are taken left to right without overlap: replace("aaa", "aa", "b") gives "ba".
    for (int found; (found = text.indexOf(from, start)) >= 0; start = found + from.length()) {
      result.append(text.substring(start, found)).append(to);
    }
    return result.append(text.substring(start)).toString();
  }

  /**
   * Rewrites palette entries of PNG data in place. Each entry is (index << 24) | 0xRRGGBB; the
   * PLTE chunk's CRC is recomputed.
   */
  public static void recolor(byte[] png, int[] palette) {
    // Offset 8 skips the PNG signature. Each chunk is 4 length bytes, 4 type bytes, the data and a
    // 4-byte CRC, hence the step of length + 12.
    int chunk = 8;
    while (chunk + 8 <= png.length) {
      int length = (png[chunk] & 255) << 24 | (png[chunk + 1] & 255) << 16 | (png[chunk + 2] & 255) << 8 | png[chunk + 3] & 255;
      if (png[chunk + 4] == 'P' && png[chunk + 5] == 'L' && png[chunk + 6] == 'T' && png[chunk + 7] == 'E') {
        for (int i = 0; i < palette.length; ++i) {
          // Palette entries are RGB triples, so index 2 starts 6 bytes into the chunk data.
          int entry = chunk + 8 + (palette[i] >>> 24) * 3;
          png[entry] = (byte)(palette[i] >> 16);
          png[entry + 1] = (byte)(palette[i] >> 8);
          png[entry + 2] = (byte)palette[i];
        }
        // The PNG CRC covers the type and the data, which is length + 4 bytes counted from the
        // type.
        int crc = crc(png, chunk + 4, length + 4);
        int at = chunk + 8 + length;
        png[at] = (byte)(crc >>> 24);
        png[at + 1] = (byte)(crc >>> 16);
        png[at + 2] = (byte)(crc >>> 8);
        png[at + 3] = (byte)crc;
        return;
      }
      chunk += length + 12;
    }
  }

  private static int crc(byte[] data, int offset, int length) {
    if (crcTable == null) {
      crcTable = new int[256];
      for (int n = 0; n < 256; ++n) {
        int c = n;
        for (int k = 0; k < 8; ++k) {
          // This is the reflected CRC-32 polynomial that PNG uses; the register below starts at
          // all ones and is inverted at the end.
          c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
        }
        crcTable[n] = c;
      }
    }
    int c = -1;
    for (int i = offset; i < offset + length; ++i) {
      c = crcTable[(c ^ data[i]) & 255] ^ (c >>> 8);
    }
    return ~c;
  }
}
