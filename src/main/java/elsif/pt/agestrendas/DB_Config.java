package elsif.pt.agestrendas;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own settings database: the server settings and company database (Configura) and the
 * crypt parameters saved by the import (NK_CRY).
 */
public class DB_Config extends SQLiteOpenHelper
{
  public DB_Config (Context ctx, String name)
  {
    super (ctx, name, null, 1);
  }

  @Override
  public void onCreate (SQLiteDatabase db)
  {
    db.execSQL ("Create Table Configura (ServerAddress Text, SQLServer Text, SQLDatabase Text, SQLLogin Text, " +
            "SQLPassword Text, FileName Text, NomeEmpresa Text)");
    db.execSQL ("Create Table NK_CRY (par1 Text, par2 Text, par3 Text, par4 Text, par5 Text, par6 Text, par7 Text, par8 Text)");
  }

  @Override
  public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }

  public void open ()
  {
    getWritableDatabase ();
  }

  /** Always an open database: one that was closed is opened again. */
  public SQLiteDatabase Database ()
  {
    return getWritableDatabase ();
  }
}
