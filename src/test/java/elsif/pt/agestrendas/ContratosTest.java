/*
 * Drives the tenant/contract search screen and the contract detail screen under Robolectric, using
 * the data that importedMenu loads. The tests check the rows a search returns, the selection flow
 * that opens a contract, the figures the contract screen shows, and how the unit-price setting
 * changes the computed value. startSearch must run before search or field, because both use the
 * pesq activity it stores, while contract builds a new activity on each call. Search rows are
 * flattened to "code contract" strings so whole result lists can be compared with one
 * assertEquals.
 */
package elsif.pt.agestrendas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith (RobolectricTestRunner.class)
public class ContratosTest extends AppTestBase
{
  // Set by startSearch and shared by search and field; each test builds its own.
  private Act_RendeirosPesq pesq;

  private void startSearch (boolean forContratos) throws Exception
  {
    importedMenu ();
    // The boolean picks contract or tenant search; in tenant mode every row's contract number
    // comes back as 0, as searchFiltersAndOrder shows.
    pesq = Robolectric.buildActivity (Act_RendeirosPesq.class, Act_RendeirosPesq.getBaseIntent (ctx, forContratos)).setup ().get ();
    settle ();
  }

  /** Runs the search with the fields as they are; gives each row as "code contract". */
  private List<String> search () throws Exception
  {
    // The search uses whatever text the fields hold now, so callers set or clear fields before
    // calling; a filter left in place would combine with the next one.
    pesq.findViewById (R.id.butPesqRendeiros).performClick ();
    settle ();
    ListView lv = pesq.findViewById (R.id.lvwRendeiros);
    List<String> rows = new ArrayList<> ();
    // Rows are read from the adapter, not from laid-out child views, so rows that would be off
    // screen are still counted.
    for (int i = 0; i < lv.getAdapter ().getCount (); i++)
    {
      PesqRec rec = (PesqRec) lv.getAdapter ().getItem (i);
      rows.add (rec.Rendeiro + " " + rec.NumContrato);
    }
    return rows;
  }

  private void field (int id, String text)
  {
    ((TextView) pesq.findViewById (id)).setText (text);
  }

  // Opens a contract straight from its number through the screen's own base intent, without going
  // through the search.
  private Act_ConsultaContrato contract (int numero) throws Exception
  {
    Act_ConsultaContrato act = Robolectric.buildActivity (Act_ConsultaContrato.class,
            Act_ConsultaContrato.getBaseIntent (ctx, numero)).setup ().get ();
    settle ();
    return act;
  }

  private static String text (Act_ConsultaContrato act, int id)
  {
    return ((TextView) act.findViewById (id)).getText ().toString ();
  }

  @Test
  public void searchSelectAndShowTheContract () throws Exception
  {
    startSearch (true);
    assertEquals (List.of ("00001 1", "00002 2", "00002 3"), search ());
    pesq.findViewById (R.id.butSeleccionar).performClick ();
    // Pressing Seleccionar with no row picked only shows this toast.
    assertEquals ("Não existe registo seleccionado", ShadowToast.getTextOfLatestToast ());

    ListView lv = pesq.findViewById (R.id.lvwRendeiros);
    // Position 0 is the row "00001 1", so the screen opened next must show contract 1.
    lv.performItemClick (null, 0, 0);
    pesq.findViewById (R.id.butSeleccionar).performClick ();
    Intent opened = shadowOf (pesq).getNextStartedActivity ();
    assertEquals (Act_ConsultaContrato.class.getName (), opened.getComponent ().getClassName ());

    // The intent the search started is used as is, so the contract shown depends only on the
    // extras the search put in.
    Act_ConsultaContrato act = Robolectric.buildActivity (Act_ConsultaContrato.class, opened).setup ().get ();
    settle ();
    assertEquals ("1", text (act, R.id.tvNumContrato));
    assertEquals ("00001 - António Manuel Silva", text (act, R.id.tvRendeiro));
    assertEquals ("P1 - Herdade do Monte", text (act, R.id.tvPredio));
    assertEquals ("01/01/2020", text (act, R.id.tvDataInicio));
    // A contract with no end date shows an empty field, not a placeholder.
    assertEquals ("", text (act, R.id.tvDataFim));
    assertEquals ("30 dias", text (act, R.id.tvNumDiasVencimento));
    assertEquals ("Ano", text (act, R.id.tvPeriodo));
    assertEquals ("240,00", text (act, R.id.tvValorCalc));

    ListView parcelas = act.findViewById (R.id.lvParcelas);
    assertEquals (2, parcelas.getAdapter ().getCount ());
    // A null convertView makes the adapter inflate a fresh row; row 1 is a parcel measured in
    // alqueires and varas, while row 0 below is in hectares.
    android.view.View row = parcelas.getAdapter ().getView (1, null, parcelas);
    assertEquals ("2B", ((TextView) row.findViewById (R.id.tvIdParcela)).getText ().toString ());
    assertEquals ("3,00 alq. 50 varas", ((TextView) row.findViewById (R.id.tv_AreaParcela)).getText ().toString ());
    assertEquals ("Sequeiro", ((TextView) row.findViewById (R.id.tv_Tipo)).getText ().toString ());
    assertEquals ("90,00", ((TextView) row.findViewById (R.id.tv_ValorCalc)).getText ().toString ());
    row = parcelas.getAdapter ().getView (0, null, parcelas);
    assertEquals ("2,50 ha", ((TextView) row.findViewById (R.id.tv_AreaParcela)).getText ().toString ());
    assertEquals ("150,00", ((TextView) row.findViewById (R.id.tv_Preco)).getText ().toString ());
  }

  @Test
  public void searchFiltersAndOrder () throws Exception
  {
    startSearch (false);
    // Tenant mode lists each tenant once, with contract 0, in code order by default.
    assertEquals (List.of ("00001 0", "00002 0", "00003 0"), search ());
    field (R.id.txtCodigo, "3");
    assertEquals (List.of ("00003 0"), search ());
    field (R.id.txtCodigo, "");
    field (R.id.txtRendeiro, "Maria Costa");
    assertEquals (List.of ("00002 0"), search ());
    field (R.id.txtRendeiro, "");
    // A partial locality text still matches tenant 00002.
    field (R.id.txtLocalidade, "Lous");
    assertEquals (List.of ("00002 0"), search ());
    field (R.id.txtLocalidade, "");
    choose ((Esel) pesq.findViewById (R.id.eselGrupo), "Agricultores");
    assertEquals (List.of ("00001 0", "00003 0"), search ());
    choose ((Esel) pesq.findViewById (R.id.eselSubGrupo), "Sul");
    assertEquals (List.of ("00003 0"), search ());
    choose ((Esel) pesq.findViewById (R.id.eselGrupo), "Todos");
    choose ((Esel) pesq.findViewById (R.id.eselSubGrupo), "Todos");
    // Ordering by name puts 00003 ahead of 00002, unlike the default code order.
    pesq.findViewById (R.id.radNome).performClick ();
    assertEquals (List.of ("00001 0", "00003 0", "00002 0"), search ());
  }

  @Test
  public void contractValueRules () throws Exception
  {
    importedMenu ();
    // Table price (newest year) with a 10% discount, plus a fixed price; the inactive parcel of
    // contract 3 is left out.
    assertEquals ("240,00", text (contract (1), R.id.tvValorCalc));
    assertEquals ("40,00", text (contract (3), R.id.tvValorCalc));
    try
    {
      // Per alqueire: 200 varas to the alqueire for Vara 1, 180 otherwise.
      MainMod.Config_ContratosValUnitario = 1;
      assertEquals ("630,00", text (contract (1), R.id.tvValorCalc));
      assertEquals ("100,00", text (contract (3), R.id.tvValorCalc));
    } finally
    {
      MainMod.Config_ContratosValUnitario = 0;
    }
    // Read after the setting is restored, so the period comes from the contract itself.
    assertEquals ("Mês", text (contract (3), R.id.tvPeriodo));
  }
}
