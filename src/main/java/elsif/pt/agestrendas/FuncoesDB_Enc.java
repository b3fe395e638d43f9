package elsif.pt.agestrendas;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

public class FuncoesDB_Enc
{
  /**
   * Rewrites a plain database under the key: attaches a new file with the key, copies each table
   * into it and puts it in the place of the original.
   */
  public static void encryptDB (Context ctx, File dbFile, String key)
  {
    File encFile = new File (dbFile.getPath () + ".enc");
    if (encFile.exists ()) encFile.delete ();

    // Opened with CREATE_IF_NECESSARY, which the attached new file needs.
    SQLiteDatabase db = SQLiteDatabase.openDatabase (dbFile.getPath (), "", null,
            SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
    try
    {
      db.execSQL ("ATTACH DATABASE ? AS encrypted KEY ?", new Object[]{encFile.getPath (), key});
      Cursor cur = db.rawQuery ("Select name, sql from sqlite_master Where type='table' and name not like 'sqlite_%'", null);
      while (cur.moveToNext ())
      {
        String table = cur.getString (0);
        db.execSQL (cur.getString (1).replaceFirst ("(?i)^\\s*CREATE\\s+TABLE\\s+", "CREATE TABLE encrypted."));
        db.execSQL ("INSERT INTO encrypted.\"" + table + "\" SELECT * FROM main.\"" + table + "\"");
      }
      cur.close ();
      db.execSQL ("DETACH DATABASE encrypted");
    } finally
    {
      db.close ();
    }
    dbFile.delete ();
    encFile.renameTo (dbFile);
  }
}
