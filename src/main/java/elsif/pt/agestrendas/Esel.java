package elsif.pt.agestrendas;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Selector: shows the chosen entry of a key/label list; a tap offers the labels, and choosing one
 * selects it and tells the listener.
 */
public class Esel extends AppCompatTextView
{
  public interface OnSelClickListener
  {
    void onSelClick ();
  }

  private final ArrayList<String> mChaves = new ArrayList<> ();
  private final ArrayList<String> mLabels = new ArrayList<> ();
  private int mSel = -1;
  private OnSelClickListener mListener;

  public Esel (Context context, AttributeSet attrs)
  {
    super (context, attrs);
    setOnClickListener (new View.OnClickListener ()
    {
      @Override
      public void onClick (View v)
      {
        if (mLabels.isEmpty ()) return;
        new AlertDialog.Builder (getContext ())
                .setSingleChoiceItems (mLabels.toArray (new String[0]), mSel, new DialogInterface.OnClickListener ()
                {
                  @Override
                  public void onClick (DialogInterface dialog, int which)
                  {
                    dialog.dismiss ();
                    select (which);
                    if (mListener != null) mListener.onSelClick ();
                  }
                })
                .show ();
      }
    });
  }

  public void setOnSelClickListener (OnSelClickListener listener)
  {
    mListener = listener;
  }

  /** Fills the list from "key sepField label sepReg" entries and shows the first. */
  public void SetLista (String lista, String sepField, String sepReg)
  {
    mChaves.clear ();
    mLabels.clear ();
    for (String reg : lista.split (Pattern.quote (sepReg)))
    {
      if (reg.length () == 0) continue;
      String[] campos = reg.split (Pattern.quote (sepField), 2);
      mChaves.add (campos[0]);
      mLabels.add (campos.length > 1 ? campos[1] : campos[0]);
    }
    select (mChaves.isEmpty () ? -1 : 0);
  }

  public String GetChave ()
  {
    return mSel < 0 ? "" : mChaves.get (mSel);
  }

  /** Selects the entry with this key; an unknown key leaves the selection as it is. */
  public void SetChave (String chave)
  {
    int pos = mChaves.indexOf (chave);
    if (pos >= 0) select (pos);
  }

  private void select (int pos)
  {
    mSel = pos;
    setText (pos < 0 ? "" : mLabels.get (pos));
  }
}
