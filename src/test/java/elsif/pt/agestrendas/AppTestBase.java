package elsif.pt.agestrendas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device as the app expects it (an ANDROID_ID and an empty /data/data folder), the import
 * service stand-in on 127.0.0.1, and a way to let the app's background tasks finish.
 */
public abstract class AppTestBase
{
  static final File APP_DIR = new File ("/data/data/elsif.pt.agestrendas");
  static final String DEVICE_ID = "a1b2c3d4e5f60718";

  Process server;
  HttpServer front;
  String serverUrl;
  Context ctx;
  /** Replies given instead of the stand-in's, by method, once frontService() runs. */
  final Map<String, String> replaced = new HashMap<> ();

  @Before
  public void setUpDevice () throws Exception
  {
    ctx = RuntimeEnvironment.getApplication ();
    Settings.Secure.putString (ctx.getContentResolver (), Settings.Secure.ANDROID_ID, DEVICE_ID);
    deleteTree (APP_DIR);
    assertTrue (new File (APP_DIR, "databases").mkdirs ());
    MainMod.DB_EmpresaName = "";
    MainMod.NomeEmpresa = "";

    String dir = System.getProperty ("importservice.dir");
    server = new ProcessBuilder ("python3", "-u", dir + "/server.py", "--port", "0", "--data", dir + "/data")
            .redirectError (ProcessBuilder.Redirect.DISCARD).start ();
    String line = new BufferedReader (new InputStreamReader (server.getInputStream ())).readLine ();
    serverUrl = "http://127.0.0.1:" + line.substring ("PORT ".length ()) + "/androidimportservice";
  }

  @After
  public void stopServer () throws Exception
  {
    server.destroy ();
    server.waitFor (10, TimeUnit.SECONDS);
    if (front != null) front.stop (0);
  }

  /** Puts a service in front of the stand-in that answers the methods in replaced itself and hands the rest on. */
  void frontService () throws Exception
  {
    String standIn = serverUrl;
    front = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
    front.createContext ("/", ex -> {
      String action = ex.getRequestHeaders ().getFirst ("SOAPAction");
      String method = action.substring (action.lastIndexOf ('/') + 1, action.length () - 1);
      byte[] body = ex.getRequestBody ().readAllBytes ();
      byte[] reply;
      if (replaced.containsKey (method))
        reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><"
                + method + "Result>" + replaced.get (method) + "</" + method + "Result></" + method + "Response></s:Body></s:Envelope>").getBytes ("UTF-8");
      else
      {
        HttpURLConnection conn = (HttpURLConnection) new URL (standIn).openConnection ();
        conn.setDoOutput (true);
        conn.setRequestProperty ("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty ("SOAPAction", action);
        conn.getOutputStream ().write (body);
        reply = conn.getInputStream ().readAllBytes ();
      }
      ex.getResponseHeaders ().set ("Content-Type", "text/xml; charset=utf-8");
      ex.sendResponseHeaders (200, reply.length);
      ex.getResponseBody ().write (reply);
      ex.close ();
    });
    front.start ();
    serverUrl = "http://127.0.0.1:" + front.getAddress ().getPort () + "/androidimportservice";
  }

  static void deleteTree (File f)
  {
    File[] children = f.listFiles ();
    if (children != null)
      for (File c : children) deleteTree (c);
    f.delete ();
  }

  /** Runs the main looper and waits for the app's AsyncTasks until nothing is left to do. */
  static void settle () throws Exception
  {
    for (int i = 0; i < 6; i++)
    {
      shadowOf (Looper.getMainLooper ()).idle ();
      CountDownLatch done = new CountDownLatch (1);
      AsyncTask.SERIAL_EXECUTOR.execute (done::countDown);
      assertTrue (done.await (60, TimeUnit.SECONDS));
    }
    shadowOf (Looper.getMainLooper ()).idle ();
  }

  /** Taps twice before the first tap's background work starts, as a quick double tap can. */
  static void tapTwice (View button) throws Exception
  {
    CountDownLatch hold = new CountDownLatch (1);
    AsyncTask.SERIAL_EXECUTOR.execute (() -> {
      try
      {
        hold.await ();
      } catch (InterruptedException ignored)
      {
      }
    });
    button.performClick ();
    button.performClick ();
    hold.countDown ();
    settle ();
  }

  /** Runs the main looper until the condition holds (for work the app hands to other executors). */
  static void until (BooleanSupplier condition) throws Exception
  {
    for (int i = 0; i < 1000 && !condition.getAsBoolean (); i++)
    {
      shadowOf (Looper.getMainLooper ()).idle ();
      Thread.sleep (20);
    }
    assertTrue (condition.getAsBoolean ());
  }

  /** Saves the settings as Act_Config does, pointing at the stand-in. */
  void saveSettings (String database) throws Exception
  {
    ActivityController<Act_Config> config = Robolectric.buildActivity (Act_Config.class).setup ();
    settle ();
    Act_Config act = config.get ();
    ((TextView) act.findViewById (R.id.tvWS_Address)).setText (serverUrl);
    ((TextView) act.findViewById (R.id.tvWS_SQLServer)).setText ("srv");
    ((TextView) act.findViewById (R.id.tvWS_Database)).setText (database);
    ((TextView) act.findViewById (R.id.tvWS_Login)).setText ("sa");
    ((TextView) act.findViewById (R.id.tvWS_Password)).setText ("pw");
    shadowOf (act).clickMenuItem (0);
    settle ();
  }

  /** A started menu with the demo company imported through the menu's "Importação de Dados". */
  WMenu importedMenu () throws Exception
  {
    saveSettings ("GestRendasDemo");
    WMenu menu = Robolectric.buildActivity (WMenu.class).setup ().get ();
    settle ();
    shadowOf (menu).clickMenuItem (1);
    settle ();
    return menu;
  }

  /** Taps the selector and picks the entry with this label, as a user does. */
  static void choose (Esel esel, String label) throws Exception
  {
    esel.performClick ();
    AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog ();
    ListView list = dlg.getListView ();
    for (int i = 0; i < list.getCount (); i++)
      if (label.equals (list.getItemAtPosition (i)))
      {
        list.performItemClick (null, i, i);
        settle ();
        return;
      }
    throw new AssertionError ("no entry " + label);
  }

  static Dialog latestDialog ()
  {
    return ShadowDialog.getLatestDialog ();
  }

  /** "title: message" of the latest alert. */
  static String latestAlert ()
  {
    AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog ();
    TextView title = dlg.findViewById (android.support.v7.appcompat.R.id.alertTitle);
    TextView message = dlg.findViewById (android.R.id.message);
    return title.getText () + ": " + message.getText ();
  }
}
