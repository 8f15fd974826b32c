/**
 * One ball. position is its index along the current map's path (GameMidlet.pathX / pathY), and x,
 * y are the screen point at that position.
 */
public final class Block {
  public short type;
  public short carriedType;
  public short x;
  public short y;
  public short position;
  public boolean falling;
  public boolean stacked;
  public boolean linkedNext;
  public boolean hitPending;
  public boolean pendingLink;
  public boolean shaken;
  public boolean jiggled;

  public Block(short type, short position) {
    this.type = type;
    this.position = position;
  }

  /**
   * Moves units positions along the path. Returns false, and stays put, when that would leave
   * either end.
   */
  public boolean move(int units) {
    int target = this.position + units;
    if (target < 0 || target >= GameMidlet.pathX.length) {
      return false;
    }

    this.setPosition((short)target);
    return true;
  }

  public void setPosition(short position) {
    this.position = position;
    this.x = GameMidlet.pathX[position];
    this.y = GameMidlet.pathY[position];
  }
}
