/**
 * One ball. color is its position along the current map's path (GameMidlet.pathX / pathY), and x,
 * y are the screen point at that position.
 */
public final class Block {
  public short type;
  public short prevType;
  public short x;
  public short y;
  public short color;
  public boolean falling;
  public boolean stacked;
  public boolean linkedNext;
  public boolean hitPending;
  public boolean pendingLink;
  public boolean shaken;
  public boolean jiggled;

  public Block(short type, short color) {
    this.type = type;
    this.color = color;
  }

  /**
   * Moves units positions along the path. Returns false, and stays put, when that would leave
   * either end.
   */
  public boolean move(int units) {
    int position = this.color + units;
    if (position < 0 || position >= GameMidlet.pathX.length) {
      return false;
    }

    this.setColor((short)position);
    return true;
  }

  public void setColor(short position) {
    this.color = position;
    this.x = GameMidlet.pathX[position];
    this.y = GameMidlet.pathY[position];
  }
}
