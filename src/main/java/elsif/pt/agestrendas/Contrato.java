/*
 * Plain data holder for a lease contract: the header strings start empty rather than null and the
 * parcel list starts empty, so callers can fill and read it without null checks.
 */
package elsif.pt.agestrendas;

import java.util.ArrayList;

/** A lease contract's header, its active parcels and its computed value. */
public class Contrato
{
  public int NumeroContrato;
  public String Rendeiro = "";
  public String Nome = "";
  public String Predio = "";
  public String PredioDesc = "";
  public String Data = "";
  public String DataIni = "";
  public String DataFim = "";
  public String Periodo = "";
  public int NumDiasVencimento;
  public String Representante = "";
  public String Observacoes = "";
  public String Concelho = "";
  public int Vara;
  public ArrayList<ContratoParcela> DadosParcelas = new ArrayList<> ();
  public double ValorCalculado;
}
