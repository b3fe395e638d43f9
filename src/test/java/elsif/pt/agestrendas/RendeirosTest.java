/*
 * Covers the tenant record and history screens. A search opens a tenant record, and a contract
 * links to its tenant. The history lists entries with their attached documents and filters them by
 * date and type, and a document is extracted to external storage and opened once write permission
 * is granted. history() builds the record for tenant 00001, follows its history button and keeps
 * the controller in histController so a test can destroy the screen later; load() presses Carregar
 * and flattens each row, with its document buttons, into text.
 */
package elsif.pt.agestrendas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith (RobolectricTestRunner.class)
public class RendeirosTest extends AppTestBase
{
  private static String text (View v, int id)
  {
    return ((TextView) v.findViewById (id)).getText ().toString ();
  }

  // Kept so documentIsExtractedAndOpenedOnceStorageIsAllowed can destroy the history screen and
  // check the cleanup.
  private ActivityController<Act_HistRendeiros> histController;

  private Act_HistRendeiros history () throws Exception
  {
    importedMenu ();
    Act_Rendeiros ficha = Robolectric.buildActivity (Act_Rendeiros.class, Act_Rendeiros.getBaseIntent (ctx, "00001")).setup ().get ();
    settle ();
    ficha.findViewById (R.id.butHistorico).performClick ();
    Intent opened = shadowOf (ficha).getNextStartedActivity ();
    histController = Robolectric.buildActivity (Act_HistRendeiros.class, opened).setup ();
    Act_HistRendeiros hist = histController.get ();
    settle ();
    assertEquals ("António Manuel Silva", text (hist.getWindow ().getDecorView (), R.id.tvNome));
    return hist;
  }

  /** Presses "Carregar"; gives each entry as "date type: doc [info] ...". */
  private static List<String> load (Act_HistRendeiros hist) throws Exception
  {
    hist.findViewById (R.id.butLoad).performClick ();
    settle ();
    ListView lv = hist.findViewById (R.id.lvwHist);
    List<String> rows = new ArrayList<> ();
    for (int i = 0; i < lv.getAdapter ().getCount (); i++)
    {
      View row = lv.getAdapter ().getView (i, null, lv);
      // Each row becomes "date type:", followed by " name [info]" for each document button in
      // loDocs.
      StringBuilder s = new StringBuilder (text (row, R.id.tvData) + " " + text (row, R.id.tvTipoOcorrencia) + ":");
      LinearLayout docs = row.findViewById (R.id.loDocs);
      for (int d = 0; d < docs.getChildCount (); d++)
        s.append (" ").append (text (docs.getChildAt (d), R.id.butVerDoc)).append (" [").append (text (docs.getChildAt (d), R.id.tvInfoDoc)).append ("]");
      rows.add (s.toString ());
    }
    return rows;
  }

  @Test
  public void tenantSearchOpensTheRecord () throws Exception
  {
    importedMenu ();
    Act_RendeirosPesq pesq = Robolectric.buildActivity (Act_RendeirosPesq.class, Act_RendeirosPesq.getBaseIntent (ctx, false)).setup ().get ();
    settle ();
    ((TextView) pesq.findViewById (R.id.txtRendeiro)).setText ("Fernanda");
    // Two quick taps still yield a single matching tenant, not a duplicate.
    tapTwice (pesq.findViewById (R.id.butPesqRendeiros));
    assertEquals (1, ((ListView) pesq.findViewById (R.id.lvwRendeiros)).getCount ());
    ((ListView) pesq.findViewById (R.id.lvwRendeiros)).performItemClick (null, 0, 0);
    pesq.findViewById (R.id.butSeleccionar).performClick ();
    Act_Rendeiros ficha = Robolectric.buildActivity (Act_Rendeiros.class, shadowOf (pesq).getNextStartedActivity ()).setup ().get ();
    settle ();
    assertEquals ("00002", text (ficha.getWindow ().getDecorView (), R.id.tvCodigo));
    assertEquals ("Maria Fernanda Costa", text (ficha.getWindow ().getDecorView (), R.id.tvNome));
    assertEquals ("Lousã", text (ficha.getWindow ().getDecorView (), R.id.tvLocalidade));
    assertEquals ("fernanda@example.pt", text (ficha.getWindow ().getDecorView (), R.id.tvEmail));

    Act_ConsultaContrato contrato = Robolectric.buildActivity (Act_ConsultaContrato.class, Act_ConsultaContrato.getBaseIntent (ctx, 1)).setup ().get ();
    settle ();
    contrato.findViewById (R.id.butFichaRendeiro).performClick ();
    Intent opened = shadowOf (contrato).getNextStartedActivity ();
    assertEquals (Act_Rendeiros.class.getName (), opened.getComponent ().getClassName ());
    // The contract passes its tenant's code in the "Rendeiro" extra.
    assertEquals ("00001", opened.getStringExtra ("Rendeiro"));
  }

  @Test
  public void historyListsEntriesWithTheirDocumentsAndFilters () throws Exception
  {
    Act_HistRendeiros hist = history ();
    assertEquals (List.of (
            "10/01/2023 01 - Reunião: Acta_H1.txt [Data: 10/01/2023\nPalavras-Chave: Renda; Acta] Carta_H1.pdf [Data: 11/01/2023\nPalavras-Chave: Renda]",
            "05/03/2023 02 - Carta: Recibo_H2.txt [Data: 05/03/2023\nPalavras-Chave: ]",
            "01/02/2024 01 - Reunião:"), load (hist));
    // A row view reused for an entry without documents shows none; a double tap loads once.
    ListView lv = hist.findViewById (R.id.lvwHist);
    // The row built for entry 0, which has two documents, is reused as convertView for entry 2,
    // which has none, so any leftover document views would show up here.
    View row = lv.getAdapter ().getView (0, null, lv);
    lv.getAdapter ().getView (2, row, lv);
    assertEquals (0, ((LinearLayout) row.findViewById (R.id.loDocs)).getChildCount ());
    tapTwice (hist.findViewById (R.id.butLoad));
    assertEquals (3, lv.getCount ());

    ((TextView) hist.findViewById (R.id.edatIni)).setText ("01/03/2023");
    assertEquals (2, load (hist).size ());
    ((TextView) hist.findViewById (R.id.edatFim)).setText ("31/12/2023");
    assertEquals (1, load (hist).size ());
    ((TextView) hist.findViewById (R.id.edatIni)).setText ("");
    choose ((Esel) hist.findViewById (R.id.eselTipoOcorre), "Reunião");
    assertEquals (List.of ("10/01/2023 01 - Reunião: Acta_H1.txt [Data: 10/01/2023\nPalavras-Chave: Renda; Acta] Carta_H1.pdf [Data: 11/01/2023\nPalavras-Chave: Renda]"),
            load (hist));
  }

  @Test
  public void documentIsExtractedAndOpenedOnceStorageIsAllowed () throws Exception
  {
    Act_HistRendeiros hist = history ();
    load (hist);
    ListView lv = hist.findViewById (R.id.lvwHist);
    Button doc = ((LinearLayout) lv.getAdapter ().getView (0, null, lv).findViewById (R.id.loDocs)).getChildAt (0).findViewById (R.id.butVerDoc);

    doc.performClick ();
    // Without permission, the first click only requests it, with the app's request code.
    assertEquals (MainMod.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, shadowOf (hist).getLastRequestedPermission ().requestCode);

    shadowOf (hist.getApplication ()).grantPermissions (Manifest.permission.WRITE_EXTERNAL_STORAGE);
    doc.performClick ();
    settle ();
    File extracted = new File (Environment.getExternalStorageDirectory (), "AGestRendas/Acta_H1.txt");
    assertEquals ("Acta da reunião de 10/01/2023.\n", new String (Files.readAllBytes (extracted.toPath ()), "UTF-8"));
    // No .zip file is left next to the extracted document.
    assertTrue (!new File (extracted.getPath () + ".zip").exists ());
    Intent viewer = shadowOf (hist).getNextStartedActivity ();
    assertEquals (Intent.ACTION_VIEW, viewer.getAction ());
    assertEquals ("text/plain", viewer.getType ());
    // The viewer gets a content URI from the app's file provider, and the .txt name gives the type
    // text/plain.
    assertEquals ("content://elsif.pt.agestrendas.GenericFileProvider/agestrendas/Acta_H1.txt", viewer.getData ().toString ());
    // Closing the screen removes the extracted document.
    histController.destroy ();
    assertFalse (extracted.exists ());
  }
}
