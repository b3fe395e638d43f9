package elsif.pt.agestrendas;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/** The imported company database, opened through SQLCipher with the device id as its key. */
public class DB_Empresa
{
  private final Context mctx;
  private final String mFileName;
  private SQLiteDatabase mDb;

  public DB_Empresa (Context ctx, String fileName)
  {
    mctx = ctx;
    mFileName = fileName;
  }

  public void open ()
  {
    mDb = SQLiteDatabase.openDatabase ("/data/data/" + mctx.getPackageName () + "/databases/" + mFileName,
            MainMod.getDeviceID (mctx), null, SQLiteDatabase.OPEN_READWRITE);
  }

  public SQLiteDatabase Database ()
  {
    return mDb;
  }

  public void close ()
  {
    if (mDb != null) mDb.close ();
  }
}
