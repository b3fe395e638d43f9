package elsif.pt.agestrendas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import java.io.File;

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
      MainMod.FileGet_ChunkSize = 65536;
    }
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
    saveSettings ("Nada");
    WMenu menu = Robolectric.buildActivity (WMenu.class).setup ().get ();
    settle ();
    shadowOf (menu).clickMenuItem (1);
    settle ();
    assertEquals ("Ocorreu uma falha: exp_A base de dados Nada não existe no servidor.", latestAlert ());

    server.destroy ();
    server.waitFor ();
    shadowOf (menu).clickMenuItem (1);
    settle ();
    assertEquals ("Ocorreu uma falha: Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.",
            latestAlert ());
  }
}
