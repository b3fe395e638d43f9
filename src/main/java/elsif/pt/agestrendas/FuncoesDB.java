/*
 * Probes a database file with SQLCipher and an empty key to tell plain files from encrypted ones.
 */
package elsif.pt.agestrendas;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

public class FuncoesDB
{
  /** 0 when the database opens with an empty key (not encrypted), 1 otherwise. */
  public static int getDatabaseState (File dbFile)
  {
    try
    {
      // Reading sqlite_master makes the key check happen. Any failure, in opening or in the query,
      // returns 1, so a missing or unreadable file also reports 1.
      SQLiteDatabase db = SQLiteDatabase.openDatabase (dbFile.getPath (), "", null, SQLiteDatabase.OPEN_READWRITE);
      Cursor cur = db.rawQuery ("Select Count(*) from sqlite_master", null);
      cur.moveToFirst ();
      cur.close ();
      db.close ();
      return 0;
    } catch (Exception e)
    {
      return 1;
    }
  }
}
