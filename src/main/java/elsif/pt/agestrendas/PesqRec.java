package elsif.pt.agestrendas;

/** One row of the tenant / contract search. */
public class PesqRec
{
  public String Rendeiro;
  public String Nome;
  public String Contribuinte;
  public String NumCartCid;
  public String Telefone;
  public String Telemovel;
  public String Email;
  public String Predio;
  public int NumContrato;
}
