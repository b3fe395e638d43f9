package elsif.pt.agestrendas;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Date field, typed as dd/mm/aaaa. */
public class Edata extends AppCompatEditText
{
  public Edata (Context context, AttributeSet attrs)
  {
    super (context, attrs);
    setInputType (InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
    setHint ("dd/mm/aaaa");
  }

  /** The date as yyyyMMdd; "" when the field is empty or holds no valid date. */
  public String _getDataAMD ()
  {
    String texto = getText ().toString ().trim ();
    if (texto.length () == 0) return "";
    SimpleDateFormat dmy = new SimpleDateFormat ("dd/MM/yyyy", Locale.US);
    dmy.setLenient (false);
    try
    {
      return new SimpleDateFormat ("yyyyMMdd", Locale.US).format (dmy.parse (texto));
    } catch (ParseException e)
    {
      return "";
    }
  }
}
