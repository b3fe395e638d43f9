package elsif.pt.agestrendas;

import android.content.Context;
import android.provider.Settings;

import java.io.File;

/**
 * Global state shared by the screens: the server settings and company database name loaded by
 * WMenu, the company options and the lists for the selectors.
 */
public class MainMod
{
  public static String DB_EmpresaName = "";
  public static String WS_ServerAddress = "";
  public static String WS_SQLServer = "";
  public static String WS_SQLDataBase = "";
  public static String WS_SQLLogin = "";
  public static String WS_SQLPwd = "";
  public static String NomeEmpresa = "";

  // Separators between key and label, and between entries, of every list given to Esel.SetLista.
  public static String Esel_SepField = "\t";
  public static String Esel_SepReg = "\n";
  public static String Lista_Grupos = "";
  public static String Lista_Subgrupos = "";

  // Options read from the company database's Configura table.
  public static int Config_ContratosValUnitario = 0;
  public static int Config_CasaDec = 2;
  public static int Config_Areas_NumDec = 2;
  public static int Config_NumVarasGrandes = 200;
  public static int Config_NumVarasPequenas = 180;
  public static int Config_ZeraRendeiros = 0;

  public static int FileGet_ChunkSize = 65536;

  // Sent Blowfish-encrypted, with GlobalCache as the key, when asking for the crypt parameters.
  public static byte[] AssemblyKeyP = "elsif.pt.agestrendas.AGestRendas".getBytes ();
  public static byte[] GlobalCache = "GestRendas#Cache!".getBytes ();

  public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

  public static String getDeviceID (Context ctx)
  {
    return Settings.Secure.getString (ctx.getContentResolver (), Settings.Secure.ANDROID_ID);
  }

  /** Empties the app's cache folder. */
  public static void deleteCache (Context ctx)
  {
    File[] files = ctx.getCacheDir ().listFiles ();
    if (files != null)
      for (File f : files)
        deleteFile (f);
  }

  private static void deleteFile (File f)
  {
    File[] children = f.listFiles ();
    if (children != null)
      for (File c : children)
        deleteFile (c);
    f.delete ();
  }
}
