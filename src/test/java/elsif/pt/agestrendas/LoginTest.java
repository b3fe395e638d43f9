/*
 * Covers the password and PIN dialogs that the menu buttons open. A correct password starts the
 * matching screen and saves the last user, a wrong password or Cancel starts nothing, and a PIN
 * can be set, used and removed. open picks the user in the Esel, presses a button and returns the
 * newest dialog; type and pin then fill the password field or press digit buttons on it. localPin
 * reads the stored PIN for a user from UserManagement and decrypts it with CEncripta, so the tests
 * check what was actually saved locally.
 */
package elsif.pt.agestrendas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith (RobolectricTestRunner.class)
public class LoginTest extends AppTestBase
{
  private dlg_Password open (WMenu menu, String user, int button) throws Exception
  {
    ((Esel) menu.findViewById (R.id.eselUtil)).SetChave (user);
    menu.findViewById (button).performClick ();
    // The dialog is taken right after the click, before settle runs.
    dlg_Password dlg = (dlg_Password) latestDialog ();
    settle ();
    return dlg;
  }

  private static void type (dlg_Password dlg, String password)
  {
    ((TextView) dlg.findViewById (R.id.txtPassword)).setText (password);
  }

  private static void pin (dlg_Password dlg, String digits)
  {
    for (char d : digits.toCharArray ())
      dlg.findViewById (dlg.getContext ().getResources ().getIdentifier ("but" + d, "id", "elsif.pt.agestrendas")).performClick ();
  }

  private String localPin (String user)
  {
    DB_Empresa empresa = new DB_Empresa (ctx, "GestRendasDemo.db");
    empresa.open ();
    Cursor cur = empresa.Database ().rawQuery ("Select Pin from UserManagement Where LoginName=?", new String[]{user});
    cur.moveToFirst ();
    String pin = new CEncripta (ctx).Desencripta (cur.getString (0));
    cur.close ();
    empresa.close ();
    return pin;
  }

  @Test
  public void rightPasswordOpensEachScreenAndRemembersTheUser () throws Exception
  {
    WMenu menu = importedMenu ();
    // Buttons and screens are paired by index; contracts and tenants share Act_RendeirosPesq and
    // differ only in the ForContratos extra, which must be true just for i == 1.
    int[] buttons = {R.id.butConsultaPredios, R.id.butConsultaContratos, R.id.butConsultaRendeiros};
    String[] screens = {Act_ConsultaPredios.class.getName (), Act_RendeirosPesq.class.getName (), Act_RendeirosPesq.class.getName ()};
    for (int i = 0; i < 3; i++)
    {
      dlg_Password dlg = open (menu, "admin", buttons[i]);
      type (dlg, "admin123");
      dlg.findViewById (R.id.butOk).performClick ();
      settle ();
      assertFalse (dlg.isShowing ());
      ShadowActivity.IntentForResult started = shadowOf (menu).getNextStartedActivityForResult ();
      assertEquals (screens[i], started.intent.getComponent ().getClassName ());
      assertEquals (i == 1, started.intent.getBooleanExtra ("ForContratos", false));
    }
    // LastUtil is checked after the logins, and the next test shows it stays empty when no login
    // succeeds.
    assertEquals ("admin", SaveSettings.getStringSetting (ctx, "LastUtil", ""));
  }

  @Test
  public void wrongPasswordOrCancelOpensNothing () throws Exception
  {
    WMenu menu = importedMenu ();
    dlg_Password dlg = open (menu, "admin", R.id.butConsultaPredios);
    type (dlg, "errada");
    dlg.findViewById (R.id.butOk).performClick ();
    settle ();
    assertEquals ("Validação da Password: A password não foi validada.\nPor favor tente novamente.", latestAlert ());
    // After a wrong password the dialog stays open so the user can try again.
    assertTrue (dlg.isShowing ());

    dlg.findViewById (R.id.butCancelar).performClick ();
    assertFalse (dlg.isShowing ());
    assertNull (shadowOf (menu).getNextStartedActivityForResult ());
    assertEquals ("", SaveSettings.getStringSetting (ctx, "LastUtil", ""));
  }

  @Test
  public void setPinThenLogInWithItThenRemoveIt () throws Exception
  {
    frontService ();
    WMenu menu = importedMenu ();
    dlg_Password dlg = open (menu, "admin", R.id.butConsultaPredios);
    // Child 0 of the flipper is the password view; a user with no PIN starts there.
    assertEquals (0, ((ViewFlipper) dlg.findViewById (R.id.vFlip)).getDisplayedChild ());
    assertTrue (dlg.findViewById (R.id.butSetPin).isEnabled ());
    type (dlg, "admin123");
    // Set Pin with the right password opens a second dialog asking for the new PIN.
    dlg.findViewById (R.id.butSetPin).performClick ();
    settle ();
    dlg_Password novo = (dlg_Password) latestDialog ();
    assertEquals ("Introduza o novo Pin", ((TextView) novo.findViewById (R.id.tvUserName)).getText ().toString ());
    // A change the service refuses is reported and not stored.
    replaced.put ("GestRendas_ChangePin", "exp_Sem ligação");
    pin (novo, "1357");
    settle ();
    assertEquals ("Alteração do Pin: Ocorreu uma falha na alteração do pin.\r\nexp_Sem ligação", latestAlert ());
    // The stored PIN is still empty after the refused change.
    assertEquals ("", localPin ("admin"));
    replaced.clear ();
    dlg.findViewById (R.id.butSetPin).performClick ();
    settle ();
    novo = (dlg_Password) latestDialog ();
    pin (novo, "1357");
    settle ();
    assertFalse (novo.isShowing ());
    assertEquals ("1357", localPin ("admin"));
    dlg.findViewById (R.id.butCancelar).performClick ();

    // The next login opens on the PIN pad.
    dlg = open (menu, "admin", R.id.butConsultaPredios);
    // With a PIN stored, the dialog opens on child 1, the PIN pad.
    assertEquals (1, ((ViewFlipper) dlg.findViewById (R.id.vFlip)).getDisplayedChild ());
    pin (dlg, "1111");
    // A wrong PIN only shows this alert; the dialog stays open for the right one.
    assertEquals ("Validação do Pin: O Pin não foi validado!\nTente novamente por favor.", latestAlert ());
    pin (dlg, "1357");
    assertFalse (dlg.isShowing ());
    Intent started = shadowOf (menu).getNextStartedActivityForResult ().intent;
    assertEquals (Act_ConsultaPredios.class.getName (), started.getComponent ().getClassName ());

    // A wrong password through the service sets no PIN.
    dlg = open (menu, "admin", R.id.butConsultaPredios);
    type (dlg, "errada");
    dlg.findViewById (R.id.butSetPin).performClick ();
    settle ();
    assertEquals ("Validação da Password: A password não foi validada.\nPor favor tente novamente.", latestAlert ());

    type (dlg, "admin123");
    // Removing the PIN needs the right password; afterwards the stored value is "EMPTY", the
    // dialog opens on the password view again and the flip button is disabled.
    dlg.findViewById (R.id.butRemovePin).performClick ();
    settle ();
    assertFalse (dlg.isShowing ());
    assertEquals ("EMPTY", localPin ("admin"));
    dlg = open (menu, "admin", R.id.butConsultaPredios);
    assertEquals (0, ((ViewFlipper) dlg.findViewById (R.id.vFlip)).getDisplayedChild ());
    assertFalse (dlg.findViewById (R.id.butFlip).isEnabled ());
  }
}
