/*
 * Stand-in for SQLCipher's SQLiteDatabase. SQLCipher is served, but its native library runs only
 * on Android; here every call is handed on to Android's own SQLite. IT DOES NOT ENCRYPT: the key
 * is accepted and not applied, and the KEY clause of an ATTACH is dropped.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;

public class SQLiteDatabase
{
  public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
  public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

  public interface CursorFactory
  {
  }

  private final android.database.sqlite.SQLiteDatabase db;

  private SQLiteDatabase (android.database.sqlite.SQLiteDatabase db)
  {
    this.db = db;
  }

  public static SQLiteDatabase openDatabase (String path, String password, CursorFactory factory, int flags)
  {
    return new SQLiteDatabase (android.database.sqlite.SQLiteDatabase.openDatabase (path, null, flags));
  }

  public Cursor rawQuery (String sql, String[] selectionArgs)
  {
    return db.rawQuery (sql, selectionArgs);
  }

  public void execSQL (String sql)
  {
    db.execSQL (sql);
  }

  /** An ATTACH's "KEY ?" names the new file's key: the clause and its value are dropped. */
  public void execSQL (String sql, Object[] bindArgs)
  {
    if (sql.matches ("(?is)\\s*ATTACH\\s.*\\sKEY\\s+\\?\\s*"))
    {
      sql = sql.replaceFirst ("(?is)\\s+KEY\\s+\\?\\s*$", "");
      bindArgs = Arrays.copyOf (bindArgs, bindArgs.length - 1);
    }
    db.execSQL (sql, bindArgs);
  }

  public int update (String table, ContentValues values, String whereClause, String[] whereArgs)
  {
    return db.update (table, values, whereClause, whereArgs);
  }

  public boolean isOpen ()
  {
    return db.isOpen ();
  }

  public void close ()
  {
    db.close ();
  }
}
