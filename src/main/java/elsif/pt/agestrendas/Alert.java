/*
 * Builds an information dialog with a single button on the given context, shows it at once and
 * returns it so the caller can keep or dismiss it.
 */
package elsif.pt.agestrendas;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/** Information dialogs. */
public class Alert
{
  private final Context mctx;

  public Alert (Context ctx)
  {
    mctx = ctx;
  }

  /** Shows the dialog and returns it. */
  public AlertDialog ShowInfoAlert (String title, String message, String button)
  {
    AlertDialog dlg = new AlertDialog.Builder (mctx)
            .setTitle (title)
            .setMessage (message)
            .setPositiveButton (button, null)
            .create ();
    dlg.show ();
    return dlg;
  }
}
