package elsif.pt.agestrendas;

/** One map tile: its index and its place and size in pixels on the map. */
public class PosSegment
{
  public int indexImg;
  public int posX;
  public int posY;
  public int segWidth;
  public int segHeight;
}
