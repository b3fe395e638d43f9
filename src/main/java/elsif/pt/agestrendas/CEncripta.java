package elsif.pt.agestrendas;

import android.content.Context;
import android.database.Cursor;

/** Encrypts and decrypts with the eight NK_CRY parameters saved by the import, joined in order, as key. */
public class CEncripta
{
  private String mChave = "";

  public CEncripta (Context ctx)
  {
    DB_Config dbConfig = new DB_Config (ctx, "GestRendasConfig.db");
    try
    {
      Cursor cur = dbConfig.Database ().rawQuery ("Select * from NK_CRY", null);
      if (cur.moveToFirst ())
      {
        StringBuilder chave = new StringBuilder ();
        for (int i = 1; i <= 8; i++)
          chave.append (cur.getString (cur.getColumnIndex ("par" + i)));
        mChave = chave.toString ();
      }
      cur.close ();
    } finally
    {
      dbConfig.close ();
    }
  }

  /** The cipher text, or "" when it can't be made (no parameters saved). */
  public String Encripta (String texto)
  {
    try
    {
      return CryptBlowFish.encrypt (texto, mChave);
    } catch (Exception e)
    {
      return "";
    }
  }

  /** The plain text, or "" for no text or text that doesn't decrypt under the key. */
  public String Desencripta (String texto)
  {
    try
    {
      return CryptBlowFish.decrypt (texto, mChave);
    } catch (Exception e)
    {
      return "";
    }
  }
}
