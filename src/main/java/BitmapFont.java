import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from an .ssf file: lineHeight, lineGap, the first character and the number
 * of characters (one byte each), one width byte per character, then a PNG strip that holds the
 * glyphs side by side in that order.
 */
public final class BitmapFont {
  public int lineHeight;
  public int lineGap;
  private int firstChar;
  private byte[] widths;
  private int[] offsets;
  private Image glyphs;

  public BitmapFont(byte[] ssf) {
    this.lineHeight = ssf[0];
    this.lineGap = ssf[1];
    this.firstChar = ssf[2] & 255;
    int count = ssf[3] & 255;
    this.widths = new byte[count];
    this.offsets = new int[count];
    for (int i = 0, x = 0; i < count; x += ssf[4 + i], ++i) {
      this.widths[i] = ssf[4 + i];
      this.offsets[i] = x;
    }
    this.glyphs = Image.createImage(ssf, 4 + count, ssf.length - 4 - count);
  }

  private int charWidth(char c) {
    int index = c - this.firstChar;
    return index >= 0 && index < this.widths.length ? this.widths[index] : 0;
  }

  public int stringWidth(char[] text) {
    int width = 0;
    for (int i = 0; i < text.length; ++i) {
      width += this.charWidth(text[i]);
    }
    return width;
  }

  /**
   * Word wrap: breaks at spaces so that each line fits width; a word wider than width stands on a
   * line of its own.
   */
  public char[][] splitLines(char[] text, int width) {
    char[][] lines = new char[text.length + 1][];
    int count = 0;
    int lineStart = 0;
    int lineWidth = 0;
    int wordStart = 0;
    for (int i = 0; i <= text.length; ++i) {
      if (i < text.length && text[i] != ' ') {
        continue;
      }
      int wordWidth = this.stringWidth(subarray(text, wordStart, i));
      if (lineWidth > 0 && lineWidth + this.charWidth(' ') + wordWidth > width) {
        lines[count++] = subarray(text, lineStart, wordStart - 1);
        lineStart = wordStart;
        lineWidth = wordWidth;
      } else {
        lineWidth += (lineWidth > 0 ? this.charWidth(' ') : 0) + wordWidth;
      }
      wordStart = i + 1;
    }
    lines[count++] = subarray(text, lineStart, text.length);
    char[][] result = new char[count][];
    System.arraycopy(lines, 0, result, 0, count);
    return result;
  }

  private static char[] subarray(char[] text, int from, int to) {
    char[] part = new char[Math.max(0, to - from)];
    System.arraycopy(text, from, part, 0, part.length);
    return part;
  }

  public int linesInHeight(int height) {
    return (height + this.lineGap) / (this.lineHeight + this.lineGap);
  }

  /**
   * anchor: Graphics.TOP with LEFT, HCENTER or RIGHT.
   */
  public void drawString(Graphics graphics, char[] text, int x, int y, int anchor) {
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= this.stringWidth(text) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= this.stringWidth(text);
    }

    for (int i = 0; i < text.length; ++i) {
      int width = this.charWidth(text[i]);
      if (width > 0) {
        // Each glyph is cut from the strip with a one-glyph clip, which stays set afterwards.
        graphics.setClip(x, y, width, this.lineHeight);
        graphics.drawImage(this.glyphs, x - this.offsets[text[i] - this.firstChar], y, Graphics.TOP | Graphics.LEFT);
      }
      x += width;
    }
  }

  /**
   * Wraps text to width and draws the lines that fit in height; anchor HCENTER centres each line
   * in the box.
   */
  public void drawText(Graphics graphics, char[] text, int x, int y, int width, int height, int anchor) {
    this.drawTextPage(graphics, text, x, y, width, height, anchor, 0, this.linesInHeight(height));
  }

  /**
   * Wraps text to width and draws lineCount lines from firstLine on.
   */
  public void drawTextPage(Graphics graphics, char[] text, int x, int y, int width, int height, int anchor, int firstLine, int lineCount) {
    char[][] lines = this.splitLines(text, width);
    if ((anchor & Graphics.HCENTER) != 0) {
      x += width / 2;
    }

    for (int line = firstLine; line < lines.length && line < firstLine + lineCount; ++line) {
      this.drawString(graphics, lines[line], x, y + (line - firstLine) * (this.lineHeight + this.lineGap), anchor);
    }
  }
}
