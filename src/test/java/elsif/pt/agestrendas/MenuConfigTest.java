/*
 * Checks how the main menu starts. With no saved settings it opens the configuration screen for a
 * result, and the values saved there are loaded back into MainMod statics. After an import it
 * shows the company title, lists, background and last user, and a menu button pressed with no user
 * chosen only shows a toast.
 */
package elsif.pt.agestrendas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith (RobolectricTestRunner.class)
public class MenuConfigTest extends AppTestBase
{
  @Test
  public void firstStartOpensSettingsWhichSaveAndReload () throws Exception
  {
    WMenu menu = Robolectric.buildActivity (WMenu.class).setup ().get ();
    settle ();
    ShadowActivity.IntentForResult opened = shadowOf (menu).getNextStartedActivityForResult ();
    assertEquals (Act_Config.class.getName (), opened.intent.getComponent ().getClassName ());
    // Request code 1 identifies the configuration result when it is handed back to the menu.
    assertEquals (1, opened.requestCode);

    Act_Config config = Robolectric.buildActivity (Act_Config.class, opened.intent).setup ().get ();
    settle ();
    ((TextView) config.findViewById (R.id.tvWS_Address)).setText (serverUrl);
    ((TextView) config.findViewById (R.id.tvWS_Database)).setText ("GestRendasDemo");
    // Menu item 0 on the configuration screen saves the values and finishes with RESULT_OK.
    shadowOf (config).clickMenuItem (0);
    settle ();
    assertTrue (config.isFinishing ());
    assertEquals (Activity.RESULT_OK, shadowOf (config).getResultCode ());

    // The two activities are built separately, so the result is handed to the menu by hand.
    shadowOf (menu).receiveResult (opened.intent, Activity.RESULT_OK, null);
    settle ();
    assertEquals (serverUrl, MainMod.WS_ServerAddress);
    assertEquals ("GestRendasDemo", MainMod.WS_SQLDataBase);
    // Once settings exist, no second configuration screen is opened.
    assertNull (shadowOf (menu).getNextStartedActivityForResult ());

    // A new configuration screen built without an intent shows the saved address, which shows that
    // it was saved.
    Act_Config again = Robolectric.buildActivity (Act_Config.class).setup ().get ();
    settle ();
    assertEquals (serverUrl, ((TextView) again.findViewById (R.id.tvWS_Address)).getText ().toString ());
  }

  @Test
  public void companyDatabaseLoadsListsTitleBackgroundAndLastUser () throws Exception
  {
    importedMenu ();
    // Set before the menu is built so that it is read at start-up.
    SaveSettings.setStringSetting (ctx, "LastUtil", "maria");
    WMenu menu = Robolectric.buildActivity (WMenu.class).setup ().get ();
    settle ();

    assertEquals ("Herdade Demo, Lda.", menu.getSupportActionBar ().getTitle ());
    assertEquals ("AGestRendas v1.0", menu.getSupportActionBar ().getSubtitle ());
    Esel util = menu.findViewById (R.id.eselUtil);
    assertEquals ("maria", util.GetChave ());
    assertEquals ("\tTodos\nG1\tAgricultores\nG2\tPecuários\n", MainMod.Lista_Grupos);
    assertEquals ("\tTodos\nS1\tNorte\nS2\tSul\n", MainMod.Lista_Subgrupos);
    assertEquals (1, MainMod.Config_ZeraRendeiros);
    assertNotNull (menu.findViewById (R.id.relFundo).getBackground ());
  }

  @Test
  public void menuButtonWithoutUserAsksForOne () throws Exception
  {
    WMenu menu = importedMenu ();
    Esel util = menu.findViewById (R.id.eselUtil);
    assertEquals ("", util.GetChave ());
    menu.findViewById (R.id.butConsultaContratos).performClick ();
    assertEquals ("Não definiu o utilizador!", ShadowToast.getTextOfLatestToast ());
  }
}
