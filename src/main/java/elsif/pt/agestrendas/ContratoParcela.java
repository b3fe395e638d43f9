/*
 * Data of one contract parcel, with the parcel's whole area and its leased area each kept as a
 * value, a count of varas and a unit code. Both getters turn their three values into display text
 * through the same formatter.
 */
package elsif.pt.agestrendas;

/** One parcel of a contract: the parcel's area, the leased area, prices and computed value. */
public class ContratoParcela
{
  public String IDParcela;
  public String ParcelaDesc;
  public double AreaParcela;
  public double AreaParcelaVaras;
  public int AreaParcelaUnidade;
  public double AreaArrend;
  public double AreaArrendVaras;
  public int AreaArrendUnidade;
  public double AreaArrendMetroQuad;
  public String Livro;
  public String Folhas;
  public String NumeroPlantaGleba;
  public int Parte;
  public String AnoEntrega;
  public String TabelaAplicar;
  public double PrecoFixo;
  public double PrecoTabela;
  public double PerDesconto;
  public String Classe;
  public String ClasseDesc;
  public String TipoSolo;
  public String TipoSoloDesc;
  public int Alqueires;
  public int Varas;
  public double ValorCalc;

  public String getAreaParcelaDesc ()
  {
    return AreaDesc (AreaParcela, AreaParcelaVaras, AreaParcelaUnidade);
  }

  public String getAreaArrendadaDesc ()
  {
    return AreaDesc (AreaArrend, AreaArrendVaras, AreaArrendUnidade);
  }

  /** Units: 0 m², 1 ha, 2 alqueires, to which the varas are added. */
  private static String AreaDesc (double area, double varas, int unidade)
  {
    String desc = Funcoes.FDNum (area, MainMod.Config_Areas_NumDec);
    switch (unidade)
    {
      case 1:
        return desc + " ha";
      case 2:
        // Varas are added only for alqueires and only when not zero: with Config_Areas_NumDec at
        // 2, area 3 and varas 50 give "3,00 alq. 50 varas", while varas 0 gives "3,00 alq.".
        return desc + " alq." + (varas != 0 ? " " + Funcoes.FDNum (varas, 0) + " varas" : "");
      // Any unit code other than 1 or 2, including 0, is shown in square metres.
      default:
        return desc + " m²";
    }
  }
}
