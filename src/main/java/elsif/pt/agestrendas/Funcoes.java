package elsif.pt.agestrendas;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Funcoes
{
  /** The number in the text, 0 for text that is no number. */
  public static int ParseInt (String texto)
  {
    try
    {
      return Integer.parseInt (texto.trim ());
    } catch (Exception e)
    {
      return 0;
    }
  }

  /** The number in the text, 0 for text that is no number. */
  public static long drlong (String texto)
  {
    try
    {
      return Long.parseLong (texto.trim ());
    } catch (Exception e)
    {
      return 0;
    }
  }

  /** A Visual Basic colour, 0x00BBGGRR, as an opaque Android colour. */
  public static int VBColorConvert (int vbColor)
  {
    return Color.rgb (vbColor & 0xFF, (vbColor >> 8) & 0xFF, (vbColor >> 16) & 0xFF);
  }

  /** Today as yyyyMMdd, the form dates are stored in. */
  public static String getCurrentDateAMD ()
  {
    return new SimpleDateFormat ("yyyyMMdd", Locale.US).format (new Date ());
  }

  public static String getCurrentDateTime ()
  {
    return new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.US).format (new Date ());
  }

  /** The value with the given number of decimals, in Portuguese form. */
  public static String FDNum (double valor, int casasDecimais)
  {
    return String.format (new Locale ("pt", "PT"), "%." + casasDecimais + "f", valor);
  }

  /** A stored yyyyMMdd date shown as dd/MM/yyyy; other text as it is. */
  public static String gData (String dataAMD)
  {
    if (dataAMD == null) return "";
    if (dataAMD.length () != 8) return dataAMD;
    return dataAMD.substring (6, 8) + "/" + dataAMD.substring (4, 6) + "/" + dataAMD.substring (0, 4);
  }

  /** The label of a key in a "K:Label;K2:Label2;" list, "" for a key not in it. */
  public static String eselChave (String chave, String lista)
  {
    for (String reg : lista.split (";"))
    {
      int sep = reg.indexOf (':');
      if (sep >= 0 && reg.substring (0, sep).equals (chave)) return reg.substring (sep + 1);
    }
    return "";
  }

  /** The text padded with zeros on the left to the given length. */
  public static String Zerar (String texto, int tamanho)
  {
    StringBuilder ret = new StringBuilder (texto);
    while (ret.length () < tamanho) ret.insert (0, '0');
    return ret.toString ();
  }

  /** Sets the list's height to that of all its rows, so it shows whole inside a scrolling screen. */
  public static void setListViewHeightBasedOnChildren (ListView listView)
  {
    ListAdapter adapter = listView.getAdapter ();
    if (adapter == null) return;
    int widthSpec = View.MeasureSpec.makeMeasureSpec (listView.getWidth (), View.MeasureSpec.UNSPECIFIED);
    int height = 0;
    for (int i = 0; i < adapter.getCount (); i++)
    {
      View item = adapter.getView (i, null, listView);
      item.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      item.measure (widthSpec, View.MeasureSpec.makeMeasureSpec (0, View.MeasureSpec.UNSPECIFIED));
      height += item.getMeasuredHeight ();
    }
    ViewGroup.LayoutParams params = listView.getLayoutParams ();
    params.height = height + listView.getDividerHeight () * Math.max (0, adapter.getCount () - 1);
    listView.setLayoutParams (params);
  }

  /** The device's API level. */
  public static int CheckApiLevel ()
  {
    return Build.VERSION.SDK_INT;
  }
}
