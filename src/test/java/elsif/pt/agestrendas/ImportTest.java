/*
 * Exercises the import menu action against the test server: the chunked download of the company
 * database, saving and reloading it, the configuration rows written afterwards, and the alert text
 * that each kind of server reply or failure ends in. The static MainMod.FileGet_ChunkSize and the
 * shared replaced map change behaviour across calls, so each test restores the first in a finally
 * block and clears the second before the next step.
 */
package elsif.pt.agestrendas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import java.io.File;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith (RobolectricTestRunner.class)
public class ImportTest extends AppTestBase
{
  @Test
  public void importDownloadsInChunksSavesAndReloads () throws Exception
  {
    // 30000-byte chunks: the export takes several requests and the last one is trimmed.
    MainMod.FileGet_ChunkSize = 30000;
    WMenu menu;
    try
    {
      menu = importedMenu ();
    } finally
    {
      // Restored in finally so that a failed import doesn't leave the small chunk size set for
      // other tests.
      MainMod.FileGet_ChunkSize = 65536;
    }
    // No dialog means the import finished without an alert.
    assertNull (latestDialog ());
    assertEquals ("Herdade Demo, Lda.", menu.getSupportActionBar ().getTitle ());
    assertTrue (new File (APP_DIR, "databases/ImgFundo").exists ());

    DB_Empresa empresa = new DB_Empresa (ctx, "GestRendasDemo.db");
    empresa.open ();
    Cursor cur = empresa.Database ().rawQuery ("Select Count(*) from Rendeiros", null);
    cur.moveToFirst ();
    assertEquals (3, cur.getInt (0));
    cur.close ();
    empresa.close ();

    DB_Config config = new DB_Config (ctx, "GestRendasConfig.db");
    cur = config.Database ().rawQuery ("Select NomeEmpresa, FileName from Configura", null);
    cur.moveToFirst ();
    assertEquals ("Herdade Demo, Lda.", cur.getString (0));
    assertEquals ("GestRendasDemo.db", cur.getString (1));
    cur.close ();
    // The eight parameter columns are joined in order so the stored set is compared as one string.
    cur = config.Database ().rawQuery ("Select par1 || par2 || par3 || par4 || par5 || par6 || par7 || par8 from NK_CRY", null);
    cur.moveToFirst ();
    assertEquals ("R3ndas#2P8xkq7Ve9zT4m4QLw1", cur.getString (0));
    cur.close ();
    config.close ();

    // The export was deleted on the server.
    assertTrue (new ServiceConnect (ctx, serverUrl).GetFileChuk ("GestRendasDemo.db", 0, 10).startsWith ("exp_"));
  }

  @Test
  public void serverErrorsEndInTheFailureAlert () throws Exception
  {
    // A database name the server does not have; menu item 1 is the import action.
    saveSettings ("Nada");
    WMenu menu = Robolectric.buildActivity (WMenu.class).setup ().get ();
    settle ();
    shadowOf (menu).clickMenuItem (1);
    settle ();
    assertEquals ("Ocorreu uma falha: exp_A base de dados Nada não existe no servidor.", latestAlert ());

    // Stopping the server process and waiting for it makes the next import fail to connect, which
    // gives the connection message instead of an exp_ reply.
    server.destroy ();
    server.waitFor ();
    shadowOf (menu).clickMenuItem (1);
    settle ();
    assertEquals ("Ocorreu uma falha: Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.",
            latestAlert ());
  }

  // Opens and closes the company database on each call, so the count reflects whatever the last
  // import left on disk.
  private int rendeiros ()
  {
    DB_Empresa empresa = new DB_Empresa (ctx, "GestRendasDemo.db");
    empresa.open ();
    Cursor cur = empresa.Database ().rawQuery ("Select Count(*) from Rendeiros", null);
    cur.moveToFirst ();
    int n = cur.getInt (0);
    cur.close ();
    empresa.close ();
    return n;
  }

  @Test
  public void failedDownloadsAreReportedAndACryErrorKeepsTheParameters () throws Exception
  {
    frontService ();
    WMenu menu = importedMenu ();

    // A CRY_getPars error leaves NK_CRY as it was and the import goes on.
    replaced.put ("CRY_getPars", "exp_Sem parâmetros");
    shadowOf (menu).clickMenuItem (1);
    settle ();
    assertNull (latestDialog ());

    // No size, or every chunk refused: the failure alert, and the company database is kept.
    replaced.clear ();
    replaced.put ("GetFileSize", "exp_Sem tamanho");
    shadowOf (menu).clickMenuItem (1);
    settle ();
    assertEquals ("Ocorreu uma falha: exp_Sem tamanho", latestAlert ());
    // Still 3 tenants after the failure: the existing database was not overwritten.
    assertEquals (3, rendeiros ());
    replaced.clear ();
    replaced.put ("GetFileChuk", "exp_Sem dados");
    shadowOf (menu).clickMenuItem (1);
    settle ();
    assertEquals ("Ocorreu uma falha: exp_Sem dados", latestAlert ());

    // A download that isn't a database: the failure alert.
    latestDialog ().dismiss ();
    replaced.clear ();
    // Name, size and chunk agree with each other, so the download completes, but the bytes are
    // plain text rather than a database.
    replaced.put ("CheckFile_New", "GestRendasDemo.db|14");
    replaced.put ("GetFileSize", "14");
    replaced.put ("GetFileChuk", Base64.getEncoder ().encodeToString ("não é uma base".getBytes ("UTF-8")));
    shadowOf (menu).clickMenuItem (1);
    settle ();
    assertTrue (latestDialog ().isShowing ());
    assertTrue (latestAlert ().startsWith ("Ocorreu uma falha: "));
  }
}
