package elsif.pt.agestrendas;

/** A contract's outline on the property map: its tile, its place and size as fractions of the tile, and where it was drawn. */
public class PosDraw
{
  public int indexImg;
  public double posX;
  public double posY;
  public double width;
  public double height;
  public int color;
  public int cont_NumContrato;
  public String cont_Rendeiro;
  public String cont_RendeiroNome;
  // Drawn bounds, in pixels of the saved map image.
  public int final_X;
  public int final_Y;
  public int final_X2;
  public int final_Y2;
}
