/*
 * Shows the main menu: a user picker, three buttons that each ask for a password before opening a
 * consultation screen, and an options menu for configuration and data import. Two AsyncTasks do
 * the slow work off the UI thread and pass their results through static fields of MainMod.
 * LoadConfig reads the server and company settings from the config database, fills the user, group
 * and subgroup lists, and applies the background image. ImportaDados has a SOAP service prepare a
 * company database, downloads it in chunks, stores it locally and then runs LoadConfig again so
 * the menu shows the new data. Request code 1 links the configuration screen back to a reload.
 */
package elsif.pt.agestrendas;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import net.sqlcipher.database.SQLiteDatabase;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WMenu extends AppCompatActivity
{
  /**
   * Item ids for the options menu; onOptionsItemSelected compares the chosen item against these
   * two values.
   */
  private final int mnu_Config = 0;
  private final int mnu_Importar = 1;
  /**
   * Holds this activity so the click listeners and dialog callbacks can use it as their Context.
   */
  private Context mctx;
  private Esel eselUtil;
  /**
   * Stays empty if the package info can't be read, so the titles then end in a bare " v".
   */
  private String mAppVersion = "";

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {

    super.onCreate (savedInstanceState);
    setContentView (R.layout.act_wmenu);
    // The toolbar has to be installed as the action bar before getSupportActionBar below can
    // return it.
    setSupportActionBar (findViewById (R.id.toolBar));

    final ActionBar actionBar = getSupportActionBar ();
    mctx = this;
    try
    {
      PackageInfo pInfo = mctx.getPackageManager ().getPackageInfo (getPackageName (), 0);
      mAppVersion = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace ();
    }
    if (actionBar != null)
    {
      // This title is temporary: LoadConfig.onPostExecute replaces it with the company name and
      // moves the app name and version to the subtitle.
      actionBar.setTitle (getString (R.string.app_name) + " v" + mAppVersion);
      actionBar.setSubtitle (R.string.title_act_menu);
    }

    eselUtil = findViewById (R.id.eselUtil);
    AppCompatButton butConsultaPredios = findViewById (R.id.butConsultaPredios);
    butConsultaPredios.setOnClickListener (new View.OnClickListener ()
    {
      @Override
      public void onClick (View v)
      {
        // An empty or blank key from the picker means no user is chosen, so only a toast is shown
        // and no password is asked for.
        if (eselUtil.GetChave ().trim ().length () == 0)
          Toast.makeText (mctx, "Não definiu o utilizador!", Toast.LENGTH_SHORT).show ();
        else
        {
          // The same key is passed as both the second and the third argument; only a confirmed
          // dialog leads to the next screen.
          dlg_Password inputPassFrame = new dlg_Password (mctx, eselUtil.GetChave (), eselUtil.GetChave (), false);
          inputPassFrame.setOnDialogResultListener (new dlg_Password.OnDialogResultListener ()
          {
            @Override
            public void onDialogDismiss (boolean confirm, String pass)
            {
              if (confirm)
              {
                // Stores the chosen user before leaving, so LoadConfig can preselect it the next
                // time the menu loads.
                SaveLastUtil ();
                Intent intentConPred = Act_ConsultaPredios.getBaseIntent (mctx);
                // Request code 2 has no case in onActivityResult, so returning from this screen
                // triggers no reload.
                startActivityForResult (intentConPred, 2);
              }
            }
          });
          inputPassFrame.show ();
        }
      }
    });

    AppCompatButton butConsultaContratos = findViewById (R.id.butConsultaContratos);
    butConsultaContratos.setOnClickListener (new View.OnClickListener ()
    {
      @Override
      public void onClick (View v)
      {
        if (eselUtil.GetChave ().trim ().length () == 0)
          Toast.makeText (mctx, "Não definiu o utilizador!", Toast.LENGTH_SHORT).show ();
        else
        {
          dlg_Password inputPassFrame = new dlg_Password (mctx, eselUtil.GetChave (), eselUtil.GetChave (), false);
          inputPassFrame.setOnDialogResultListener (new dlg_Password.OnDialogResultListener ()
          {
            @Override
            public void onDialogDismiss (boolean confirm, String pass)
            {
              if (confirm)
              {
                SaveLastUtil ();
                // The Contratos and Rendeiros buttons both open Act_RendeirosPesq with request
                // code 3. Only the boolean tells them apart: this button passes true and the
                // Rendeiros button passes false.
                Intent intentConRend = Act_RendeirosPesq.getBaseIntent (mctx, true);
                startActivityForResult (intentConRend, 3);
              }
            }
          });
          inputPassFrame.show ();
        }
      }
    });

    AppCompatButton butConsultaRendeiros = findViewById (R.id.butConsultaRendeiros);
    butConsultaRendeiros.setOnClickListener (new View.OnClickListener ()
    {
      @Override
      public void onClick (View v)
      {
        if (eselUtil.GetChave ().trim ().length () == 0)
          Toast.makeText (mctx, "Não definiu o utilizador!", Toast.LENGTH_SHORT).show ();
        else
        {
          dlg_Password inputPassFrame = new dlg_Password (mctx, eselUtil.GetChave (), eselUtil.GetChave (), false);
          inputPassFrame.setOnDialogResultListener (new dlg_Password.OnDialogResultListener ()
          {
            @Override
            public void onDialogDismiss (boolean confirm, String pass)
            {
              if (confirm)
              {
                SaveLastUtil ();
                Intent intentConRend = Act_RendeirosPesq.getBaseIntent (mctx, false);
                startActivityForResult (intentConRend, 3);
              }
            }
          });
          inputPassFrame.show ();
        }
      }
    });

    // First load of settings and lists; it runs in the background and keeps the wait overlay
    // visible until it is done.
    LoadConfig loadConfig = new LoadConfig (this, mAppVersion);
    loadConfig.execute ();

  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu)
  {
    // Each item goes in its own group (0 and 1) with order 0; the ids match mnu_Config and
    // mnu_Importar.
    menu.add (0, mnu_Config, 0, "Configurações");
    menu.add (1, mnu_Importar, 0, "Importação de Dados");
    return super.onCreateOptionsMenu (menu);
  }

  /**
   * Saves the current key under the "LastUtil" setting, which LoadConfig reads back into the
   * picker.
   */
  private void SaveLastUtil ()
  {
    SaveSettings.setStringSetting (mctx, "LastUtil", eselUtil.GetChave ());
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult (requestCode, resultCode, data);
    // Only request code 1, the configuration screen, is handled. A RESULT_OK return starts a new
    // LoadConfig; any other result or request code does nothing.
    switch (requestCode)
    {
      case 1:
      {
        if (resultCode == RESULT_OK)
        {
          LoadConfig loadConfig = new LoadConfig (this, mAppVersion);
          loadConfig.execute ();
        }

        break;
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    if (item.getItemId () == mnu_Config)
    {
      Intent intentConfig = Act_Config.getBaseIntent (this);
      // Opened with request code 1 so onActivityResult can reload on RESULT_OK. LoadConfig also
      // opens this screen with the same code when no configuration row exists.
      startActivityForResult (intentConfig, 1);
    }
    else if (item.getItemId () == mnu_Importar)
    {
      // The import reads the server settings from MainMod, so it depends on an earlier LoadConfig
      // having filled them.
      ImportaDados importaDados = new ImportaDados (this, mAppVersion);
      importaDados.execute ();
    }

    return super.onOptionsItemSelected (item);
  }

  /**
   * Reads settings in doInBackground into MainMod statics and its own fields, then applies them to
   * the views in onPostExecute on the UI thread. The activity is held through a WeakReference, and
   * each step gets it back with get().
   */
  private static class LoadConfig extends AsyncTask<Void, Void, Boolean>
  {
    private WeakReference<WMenu> actMenu;
    private String mLastUtil = "";
    /**
     * Text list for the user picker: records of key and label, with MainMod.Esel_SepField between
     * the two fields and MainMod.Esel_SepReg after each record.
     */
    private StringBuilder ListaUtil;
    /**
     * Stays null when there is no ImgFundo file or it can't be decoded; in that case the
     * background is left as it is.
     */
    private Bitmap imgFundo;
    private String appVersion = "";

    LoadConfig (Context context, String AppVersion)
    {
      // The cast means context must be a WMenu; any other Context throws ClassCastException here.
      actMenu = new WeakReference<> ((WMenu) context);
      ListaUtil = new StringBuilder ();
      appVersion = AppVersion;
    }

    @Override
    protected void onPreExecute ()
    {
      super.onPreExecute ();
      AppCompatActivity act = actMenu.get ();
      // Shows the wait overlay; onPostExecute hides it again.
      act.findViewById (R.id.relAguarde).setVisibility (View.VISIBLE);
    }

    @Override
    protected Boolean doInBackground (Void... params)
    {

      // Becomes true only if the Configura table of the config database has a row; false makes
      // onPostExecute open the configuration screen.
      boolean retorno = false;

      DB_Config db_config_tmp = new DB_Config (actMenu.get (), "GestRendasConfig.db");
      try
      {
        db_config_tmp.open ();
        Cursor cursor1 = db_config_tmp.Database ().rawQuery ("Select * from Configura", null);
        // Only the first row is read. Its values become the server, SQL and company settings that
        // the company database opened below and ImportaDados depend on.
        if (cursor1.moveToNext ())
        {
          retorno = true;
          MainMod.DB_EmpresaName = cursor1.getString (cursor1.getColumnIndex ("FileName"));
          MainMod.WS_ServerAddress = cursor1.getString (cursor1.getColumnIndex ("ServerAddress"));
          MainMod.WS_SQLServer = cursor1.getString (cursor1.getColumnIndex ("SQLServer"));
          MainMod.WS_SQLDataBase = cursor1.getString (cursor1.getColumnIndex ("SQLDatabase"));
          MainMod.WS_SQLLogin = cursor1.getString (cursor1.getColumnIndex ("SQLLogin"));
          MainMod.WS_SQLPwd = cursor1.getString (cursor1.getColumnIndex ("SQLPassword"));
          MainMod.NomeEmpresa = cursor1.getString (cursor1.getColumnIndex ("NomeEmpresa"));
        }
        cursor1.close ();
      } catch (Exception e)
      {
        e.printStackTrace ();
      } finally
      {
        // Closes the config database whether or not the query threw.
        if (db_config_tmp.Database ().isOpen ()) db_config_tmp.Database ().close ();
      }


      // The same ImgFundo file that ImportaDados writes from the company's ImgAndroid column.
      File ImgFundo = new File ("data/data/" + actMenu.get ().getPackageName () + "/databases/ImgFundo");
      if (ImgFundo.exists ())
      {
        imgFundo = BitmapFactory.decodeFile (ImgFundo.getAbsolutePath ());
      }

      // The first record pairs an empty key with a prompt label, which matches the empty-key check
      // in the button listeners. For users admin and user, the list holds: empty key, field
      // separator, prompt, record separator, then admin, field separator, admin, record separator,
      // and the same for user.
      ListaUtil.append ("");
      ListaUtil.append (MainMod.Esel_SepField);
      ListaUtil.append ("Seleccione o Utilizador");
      ListaUtil.append (MainMod.Esel_SepReg);
      // Opens the company database named by the config row; if no row was found, the name keeps
      // whatever MainMod held before.
      DB_Empresa db_empresa = new DB_Empresa (actMenu.get (), MainMod.DB_EmpresaName);
      try
      {
        db_empresa.open ();
        Cursor curUserManagement = db_empresa.Database ().rawQuery ("Select LoginName from UserManagement Order By LoginName", null);
        while (curUserManagement.moveToNext ())
        {
          // Each login name serves as both the key and the label.
          ListaUtil.append (curUserManagement.getString (curUserManagement.getColumnIndex ("LoginName")));
          ListaUtil.append (MainMod.Esel_SepField);
          ListaUtil.append (curUserManagement.getString (curUserManagement.getColumnIndex ("LoginName")));
          ListaUtil.append (MainMod.Esel_SepReg);
        }
        curUserManagement.close ();

        // Read here so onPostExecute can reselect the user saved by SaveLastUtil.
        mLastUtil = SaveSettings.getStringSetting (actMenu.get (), "LastUtil", "");

        StringBuilder Lista_Grupos = new StringBuilder ();
        Lista_Grupos.append ("");
        Lista_Grupos.append (MainMod.Esel_SepField);
        Lista_Grupos.append ("Todos");
        Lista_Grupos.append (MainMod.Esel_SepReg);
        Cursor curg = db_empresa.Database ().rawQuery ("Select Codigo, Descricao from Grupos Order By Descricao", null);
        while (curg.moveToNext ())
        {
          Lista_Grupos.append (curg.getString (curg.getColumnIndex ("Codigo")));
          Lista_Grupos.append (MainMod.Esel_SepField);
          Lista_Grupos.append (curg.getString (curg.getColumnIndex ("Descricao")));
          Lista_Grupos.append (MainMod.Esel_SepReg);
        }
        curg.close();
        MainMod.Lista_Grupos = Lista_Grupos.toString ();

        StringBuilder Lista_SubGrupos = new StringBuilder ();
        Lista_SubGrupos.append ("");
        Lista_SubGrupos.append (MainMod.Esel_SepField);
        Lista_SubGrupos.append ("Todos");
        Lista_SubGrupos.append (MainMod.Esel_SepReg);
        Cursor cursg = db_empresa.Database ().rawQuery ("Select Codigo, Descricao from SubGrupos Order By Descricao", null);
        while (cursg.moveToNext ())
        {
          Lista_SubGrupos.append (cursg.getString (cursg.getColumnIndex ("Codigo")));
          Lista_SubGrupos.append (MainMod.Esel_SepField);
          Lista_SubGrupos.append (cursg.getString (cursg.getColumnIndex ("Descricao")));
          Lista_SubGrupos.append (MainMod.Esel_SepReg);
        }
        cursg.close ();

        // Company-wide settings, such as the number of decimal places for values and areas. Only
        // the first row is read, and the fields keep their old values if the table is empty.
        Cursor curConfig = db_empresa.Database ().rawQuery("Select ContratosValUnitario, NumDecValor, " +
                "NumDecArea, NumVarasGrandes, NumVarasPequenas, ZeraRendeiros from Configura", null);
        if (curConfig.moveToNext ()) {
            MainMod.Config_ContratosValUnitario = curConfig.getInt(curConfig.getColumnIndex("ContratosValUnitario"));
            MainMod.Config_CasaDec = curConfig.getInt(curConfig.getColumnIndex("NumDecValor"));
            MainMod.Config_Areas_NumDec = curConfig.getInt(curConfig.getColumnIndex("NumDecArea"));
            MainMod.Config_NumVarasGrandes = curConfig.getInt(curConfig.getColumnIndex("NumVarasGrandes"));
            MainMod.Config_NumVarasPequenas = curConfig.getInt(curConfig.getColumnIndex("NumVarasPequenas"));
            MainMod.Config_ZeraRendeiros = curConfig.getInt(curConfig.getColumnIndex("ZeraRendeiros"));
        }
        curConfig.close();

        // Assigned after the config query, so if anything above throws, Lista_Subgrupos keeps its
        // previous value even though Lista_Grupos may already be updated.
        MainMod.Lista_Subgrupos = Lista_SubGrupos.toString ();
      } catch (Exception e)
      {
        e.printStackTrace ();
      }
      finally
      {
        // Errors on close are ignored so the method still returns the config result.
        try
        {
          if (db_empresa.Database ().isOpen ()) db_empresa.Database ().close ();
        } catch (Exception ignored)
        {
        }
      }

      // Failures while reading the company database are only printed; the result reflects the
      // config database alone.
      return retorno;
    }

    @Override
    protected void onPostExecute (Boolean resultado)
    {
      super.onPostExecute (resultado);
      AppCompatActivity act = actMenu.get ();
      act.findViewById (R.id.relAguarde).setVisibility (View.GONE);
      Toolbar myToolbar = act.findViewById (R.id.toolBar);
      ActionBar actionBar = act.getSupportActionBar ();

      // The company name from the config row becomes the title, and the app name with the version
      // moves to the subtitle.
      actionBar.setTitle (MainMod.NomeEmpresa);
      actionBar.setSubtitle (act.getString (R.string.app_name) + " v" + appVersion);

      Esel eselUtil = act.findViewById (R.id.eselUtil);
      // The picker is filled here, before SetChave below restores the last user.
      eselUtil.SetLista (ListaUtil.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);

      // With no config row, the configuration screen opens with request code 1; saving there
      // reruns LoadConfig through onActivityResult.
      if (!resultado)
      {
        Intent intentConfig = Act_Config.getBaseIntent (act);
        act.startActivityForResult (intentConfig, 1);
      }

      if (imgFundo != null)
      {

        RelativeLayout relFundo = act.findViewById (R.id.relFundo);
        Drawable drawableFundo = new BitmapDrawable (act.getResources (), imgFundo);
        // Alpha runs from 0 to 255, so 100 draws the image at about 39% opacity behind the menu.
        drawableFundo.setAlpha (100);
        relFundo.setBackgroundDrawable (drawableFundo);
      }

      eselUtil.SetChave (mLastUtil);
    }

  }
  /**
   * Imports a company database from the SOAP service. doInBackground runs the server steps in
   * order and publishes text progress. Any failure leaves a message in lastErrorMsg for
   * onPostExecute to show, and success starts a new LoadConfig.
   */
  private static class ImportaDados extends AsyncTask<String, String, Boolean>
  {
    /**
     * Message shown in the failure alert. It is filled from "exp_" replies or exception messages
     * and cleared at the start of each run.
     */
    private String lastErrorMsg = "";

    private WeakReference<WMenu> actMenu;
    private String appVersion = "";

    ImportaDados (Context context, String AppVersion)
    {
      actMenu = new WeakReference<> ((WMenu) context);
      appVersion = AppVersion;
    }

    /**
     * Asks the service about the prepared file. It returns an empty string on a transport error or
     * an "exp_" reply, and an "exp_" reply also goes to lastErrorMsg. Otherwise it returns the raw
     * reply, which doInBackground reads by length: one character means not ready, and anything
     * longer means "name|size".
     */
    private String CheckFile (String arquivo)
    {
      String URL = MainMod.WS_ServerAddress;
      String NAMESPACE = "http://tempuri.org/";
      String METHOD_NAME = "CheckFile_New";

      SoapObject request = new SoapObject (NAMESPACE, METHOD_NAME);

      PropertyInfo unProp = new PropertyInfo ();
      unProp.setName ("i_pp");
      unProp.setValue ("I_PP_PLACEHOLDER");
      request.addProperty (unProp);

      PropertyInfo filenameProp = new PropertyInfo ();
      filenameProp.setName ("fn");
      filenameProp.setValue (arquivo);
      request.addProperty (filenameProp);

      // Turns off HTTP keep-alive for the whole process, so each SOAP call opens a new connection.
      System.setProperty ("http.keepAlive", "false");

      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
      // Makes ksoap2 encode the request in the form .NET services expect.
      envelope.dotNet = true;
      envelope.setOutputSoapObject (request);
      HttpTransportSE androidHttpTransport;
      try
      {
        // The timeout is 120000 ms, two minutes.
        androidHttpTransport = new HttpTransportSE (URL, 120000);
      } catch (Exception e)
      {
        e.printStackTrace ();
        return ("");
      }
      try
      {
        androidHttpTransport.call ("http://tempuri.org/IAndroidImport/" + METHOD_NAME, envelope);
        String devolve = envelope.getResponse ().toString ();
        // Error replies start with "exp_" in any letter case.
        if (devolve.toLowerCase ().startsWith ("exp_"))
        {
          lastErrorMsg = devolve;
          return "";
        } else
          return devolve;
      } catch (Exception e)
      {
        e.printStackTrace ();
        return ("");
      }
    }

    /**
     * Returns the size of the server file, or 0 on a transport error or an "exp_" reply;
     * doInBackground treats 0 as a failure.
     */
    private long GetFileSize (String arquivo)
    {
      String URL = MainMod.WS_ServerAddress;
      String NAMESPACE = "http://tempuri.org/";
      String METHOD_NAME = "GetFileSize";

      SoapObject request = new SoapObject (NAMESPACE, METHOD_NAME);

      PropertyInfo filenameProp = new PropertyInfo ();
      filenameProp.setName ("db_filename");
      filenameProp.setValue (arquivo);
      request.addProperty (filenameProp);

      System.setProperty ("http.keepAlive", "false");

      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
      envelope.dotNet = true;
      envelope.setOutputSoapObject (request);
      HttpTransportSE androidHttpTransport;
      try
      {
        androidHttpTransport = new HttpTransportSE (URL, 120000);
      } catch (Exception e)
      {
        e.printStackTrace ();
        return (0);
      }
      try
      {
        androidHttpTransport.call ("http://tempuri.org/IAndroidImport/" + METHOD_NAME, envelope);
        String devolve = envelope.getResponse ().toString ();
        if (devolve.toLowerCase ().startsWith ("exp_"))
        {
          lastErrorMsg = devolve;
          return 0;
        } else
          return Funcoes.drlong (devolve);
      } catch (Exception e)
      {
        e.printStackTrace ();
        return (0);
      }
    }

    @Override
    protected void onProgressUpdate (String... values)
    {
      // Runs on the UI thread; values[0] is the text passed to publishProgress.
      TextView tvProgress = actMenu.get ().findViewById (R.id.tvAguardeProgress);
      tvProgress.setText (values[0]);
    }

    @Override
    protected void onPreExecute ()
    {
      AppCompatActivity act = actMenu.get ();
      act.findViewById (R.id.relAguarde).setVisibility (View.VISIBLE);
      TextView tvProgress = act.findViewById (R.id.tvAguardeProgress);
      tvProgress.setText (R.string.alert_importando);
      super.onPreExecute ();
    }

    @Override
    protected void onPostExecute (Boolean resultado)
    {
      super.onPostExecute (resultado);
      AppCompatActivity act = actMenu.get ();
      act.findViewById (R.id.relAguarde).setVisibility (View.GONE);
      if (!resultado)
        new Alert (act).ShowInfoAlert ("Ocorreu uma falha", lastErrorMsg, "Ok");
      else
      {
        // A successful import reloads the settings, lists and background image from the new files.
        LoadConfig loadConfig = new LoadConfig (act, appVersion);
        loadConfig.execute ();
      }
    }

    @Override
    protected Boolean doInBackground (String... params)
    {
      // Cleared so the alert shows only this run's error.
      lastErrorMsg = "";
      String URL = MainMod.WS_ServerAddress;
      String NAMESPACE = "http://tempuri.org/";
      String METHOD_NAME = "GestRendas_SQLToDevice";

      // This first call sends the SQL server, database, login and password that LoadConfig read.
      // The reply names the file the server prepares, or starts with "exp_".
      SoapObject request = new SoapObject (NAMESPACE, METHOD_NAME);

      PropertyInfo unProp = new PropertyInfo ();
      unProp.setName ("i_pp");
      unProp.setValue ("I_PP_PLACEHOLDER");
      request.addProperty (unProp);

      PropertyInfo srv_prop = new PropertyInfo ();
      srv_prop.setName ("srv");
      srv_prop.setValue (MainMod.WS_SQLServer);
      request.addProperty (srv_prop);

      PropertyInfo db_prop = new PropertyInfo ();
      db_prop.setName ("db");
      db_prop.setValue (MainMod.WS_SQLDataBase);
      request.addProperty (db_prop);

      PropertyInfo uid_prop = new PropertyInfo ();
      uid_prop.setName ("uid");
      uid_prop.setValue (MainMod.WS_SQLLogin);
      request.addProperty (uid_prop);

      PropertyInfo pass_prop = new PropertyInfo ();
      pass_prop.setName ("pwd");
      pass_prop.setValue (MainMod.WS_SQLPwd);
      request.addProperty (pass_prop);

      System.setProperty ("http.keepAlive", "false");

      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
      envelope.dotNet = true;
      envelope.setOutputSoapObject (request);
      HttpTransportSE androidHttpTransport;
      try
      {
        androidHttpTransport = new HttpTransportSE (URL, 120000);
      } catch (Exception e)
      {
        e.printStackTrace ();
        return false;
      }
      try
      {
        // Published before the blocking call, so the overlay shows the preparing step while it
        // waits.
        this.publishProgress ("Preparando dados!");
        androidHttpTransport.call ("http://tempuri.org/IAndroidImport/" + METHOD_NAME, envelope);
        String arquivo = envelope.getResponse ().toString ();
        if (arquivo.toLowerCase ().startsWith ("exp_"))
        {
          lastErrorMsg = arquivo;
          return false;
        }
        else
        {
          // Polls every two seconds with no limit on attempts, until CheckFile returns a longer
          // reply or fails.
          while (true)
          {
            String checkres = CheckFile (arquivo);
            if (checkres.length () == 0)
            {
              return false;
            }
            else if (checkres.length () == 1)
            {
              // File not ready on the server yet, wait and check again
              Thread.sleep (2000);
            }
            else
            {
              long filesize = GetFileSize (arquivo);
              // A size of 0 means GetFileSize failed: the import ends before the company database
              // is opened for writing.
              if (filesize == 0)
              {
                return false;
              }
              this.publishProgress ("Copiando dados!");
              // Splits the "name|size" reply: for "emp.db|2048000", dbfilename is "emp.db" and
              // filesize_inicial_sqlite is 2048000. This size caps the chunk requests, while the
              // copy loop below stops on the GetFileSize result.
              String dbfilename = checkres.substring (0, checkres.indexOf ("|"));
              int filesize_inicial_sqlite = Funcoes.ParseInt (checkres.substring (checkres.indexOf ("|") + 1));
              try
              {
                if (MainMod.DB_EmpresaName == null)
                {
                  MainMod.DB_EmpresaName = "";
                }
                // A name already set in the config takes priority; only a null or empty name is
                // replaced by the server's file name.
                if (MainMod.DB_EmpresaName.trim ().length () == 0)
                {
                  MainMod.DB_EmpresaName = dbfilename;
                }
                File sqlite_file = new File ("//data/data/" + actMenu.get ().getPackageName () + "/databases/" + MainMod.DB_EmpresaName);
                File databasesDir = new File ("//data/data/" + actMenu.get ().getPackageName () + "/databases");
                // The canonical path must lie inside the databases folder, so a name like "../x"
                // that resolves outside it throws before any file is written.
                if (!sqlite_file.getCanonicalPath ().startsWith (databasesDir.getCanonicalPath () + File.separator))
                {
                  throw new IOException ("Nome de ficheiro inválido: " + MainMod.DB_EmpresaName);
                }
                // Opens the target for writing, replacing any existing company database file.
                FileOutputStream tempFile = new FileOutputStream (sqlite_file);

                ServiceConnect WS_Conn = new ServiceConnect (actMenu.get (), MainMod.WS_ServerAddress);
                // Starts at MainMod.FileGet_ChunkSize and shrinks only for the last request.
                int chunkSize = MainMod.FileGet_ChunkSize;
                long total_bytes_rec = 0;
                int offSet = 0;
                int erros = 0;

                // Copies the file in chunks until the received byte count reaches the size from
                // GetFileSize. The error count is never reset, so the fourth failed chunk in
                // total, not in a row, ends the loop and the import, with that reply as the error
                // message.
                while (total_bytes_rec < filesize)
                {
                  // Trims the last request to the bytes that remain. With 512000-byte chunks and a
                  // size of 1200000, the third request, at offset 1024000, asks for 176000 bytes.
                  if (offSet + chunkSize > filesize_inicial_sqlite)
                  {
                    chunkSize = filesize_inicial_sqlite - offSet;
                  }
                  // Replies are Base64 text. A reply that starts with "exp_" after trimming counts
                  // as a failed chunk, and the same offset is requested again.
                  String chunk_base64 = WS_Conn.GetFileChuk (dbfilename, offSet, chunkSize);
                  if (!chunk_base64.trim ().startsWith ("exp_"))
                  {
                    // The offset advances by the requested size, while the received count adds the
                    // decoded length.
                    offSet += chunkSize;
                    byte[] chunk = Base64.decode (chunk_base64);
                    tempFile.write (chunk);
                    total_bytes_rec += chunk.length;
                    // The division is done in long arithmetic, so the percentage
                    // is always whole. For example, 100 * 512000 / 2048000 gives 25, shown as
                    // "25.0%".
                    double percentagem = 100 * total_bytes_rec / filesize;
                    this.publishProgress ("Copiando dados (" + Double.toString (percentagem) + "%)");
                  }
                  else
                  {
                    erros++;
                    if (erros > 3)
                    {
                      lastErrorMsg = chunk_base64;
                      break;
                    }
                  }
                }
                tempFile.close ();

                // Called for dbfilename whether or not the copy stopped on errors, and before the
                // error check below can return.
                WS_Conn.KillFile (dbfilename);
                if (erros > 3)
                {
                  return false;
                }

                // Called only after the download ends without too many errors; the reply is
                // expected to hold eight fields.
                String pars_for_cry = getCryPars ();
                // The reply holds eight fields separated by "<@>". Fields it lacks, as in a single
                // "exp_" error reply, are left empty.
                String[] pars_for_cry_array = {"", "", "", "", "", "", "", ""};
                String[] pars_recebidos = pars_for_cry.split ("<@>");
                System.arraycopy (pars_recebidos, 0, pars_for_cry_array, 0, Math.min (pars_recebidos.length, 8));
                String P1 = pars_for_cry_array[0];
                String P2 = pars_for_cry_array[1];
                String P3 = pars_for_cry_array[2];
                String P4 = pars_for_cry_array[3];
                String P5 = pars_for_cry_array[4];
                String P6 = pars_for_cry_array[5];
                String P7 = pars_for_cry_array[6];
                String P8 = pars_for_cry_array[7];
                // An "exp_" error in any field clears all eight, so GravarCry below becomes false.
                if (P1.startsWith ("exp_") || P2.startsWith ("exp_") || P3.startsWith ("exp_") || P4.startsWith ("exp_") ||
                        P5.startsWith ("exp_") || P6.startsWith ("exp_") || P7.startsWith ("exp_") || P8.startsWith ("exp_"))
                {
                  P1 = "";
                  P2 = "";
                  P3 = "";
                  P4 = "";
                  P5 = "";
                  P6 = "";
                  P7 = "";
                  P8 = "";
                }

                // True only if all eight fields are non-empty; only then is NK_CRY rewritten.
                boolean GravarCry = !((P1.length () == 0) || (P2.length () == 0) || (P3.length () == 0) || (P4.length () == 0) ||
                        (P5.length () == 0) || (P6.length () == 0) || (P7.length () == 0) || (P8.length () == 0));

                // Only state 0 leads to encryptDB, which is given the ID from MainMod.getDeviceID.
                int FDBState = FuncoesDB.getDatabaseState (sqlite_file);
                if (FDBState == 0)
                {
                  FuncoesDB_Enc.encryptDB (actMenu.get (), sqlite_file, MainMod.getDeviceID (actMenu.get ()));
                }

                // The old background image is deleted first, so a company with no ImgAndroid is
                // left with no image.
                File ImgFundo = new File ("data/data/" + actMenu.get ().getPackageName () + "/databases/ImgFundo");
                if (ImgFundo.exists ())
                {
                  ImgFundo.delete ();
                }

                DB_Empresa db_empresa = new DB_Empresa (actMenu.get (), MainMod.DB_EmpresaName);
                String NomeEmpresa = "";
                try
                {
                  db_empresa.open ();
                  SQLiteDatabase db = db_empresa.Database ();
                  // Cab1 becomes the company name; only the first row is read.
                  Cursor cursor = db.rawQuery ("Select Cab1, ImgAndroid from Configura", null);
                  if (cursor.moveToFirst ())
                  {
                    NomeEmpresa = cursor.getString (cursor.getColumnIndex ("Cab1"));
                    byte[] iconArray = cursor.getBlob (cursor.getColumnIndex ("ImgAndroid"));
                    // A company with no image leaves the background image out.
                    if (iconArray != null)
                    {
                      FileOutputStream ImgFile = new FileOutputStream (ImgFundo);
                      ImgFile.write (iconArray);
                      ImgFile.close ();
                    }
                  }
                  cursor.close ();
                  db_empresa.close ();
                } catch (Exception e)
                {
                  // A company database that can't be opened or read ends the import as a failure.
                  db_empresa.close ();
                  lastErrorMsg = e.getMessage ();
                  return false;
                }

                // The empty where clause makes the update set the company name and file name in
                // every row of the config Configura table.
                try
                {
                  DB_Config db_config_tmp = new DB_Config (actMenu.get (), "GestRendasConfig.db");
                  db_config_tmp.open ();
                  ContentValues initialValues = new ContentValues ();
                  initialValues.put ("NomeEmpresa", NomeEmpresa);
                  initialValues.put ("FileName", MainMod.DB_EmpresaName);
                  db_config_tmp.Database ().update ("Configura", initialValues, "", null);
                  db_config_tmp.Database ().close ();
                  if (GravarCry)
                  {
                    // Replaces every NK_CRY row with a single row holding the eight fields.
                    db_config_tmp.Database ().execSQL ("Delete from NK_CRY");
                    ContentValues NK_initialValues = new ContentValues ();
                    NK_initialValues.put ("par1", P1);
                    NK_initialValues.put ("par2", P2);
                    NK_initialValues.put ("par3", P3);
                    NK_initialValues.put ("par4", P4);
                    NK_initialValues.put ("par5", P5);
                    NK_initialValues.put ("par6", P6);
                    NK_initialValues.put ("par7", P7);
                    NK_initialValues.put ("par8", P8);
                    db_config_tmp.Database ().insert ("NK_CRY", null, NK_initialValues);
                    db_config_tmp.close ();
                  }
                  // The in-memory company name changes only after the config update succeeds;
                  // MainMod.deleteCache runs next and the method returns true.
                  MainMod.NomeEmpresa = NomeEmpresa;
                  MainMod.deleteCache (actMenu.get ());
                  return true;
                } catch (Exception e)
                {
                  lastErrorMsg = e.getMessage ();
                  return false;
                }
              } catch (Exception e)
              {
                // Any error in the copy or the checks lands here; the break below leaves the
                // polling loop, and the method returns false.
                lastErrorMsg = e.getMessage ();
              }
              break;
            }
          }
        }

      } catch (ConnectException ex)
      {
        // ConnectException is a subclass of SocketException, so it has to be caught before the
        // SocketException clause. It gets a fixed message about the connection settings instead of
        // the exception text.
        lastErrorMsg = "Verifique os parâmetros de Ligação ao servidor e se o mesmo tem o serviço de importação disponível.";
        ex.printStackTrace ();
      } catch (SocketTimeoutException e1)
      {
        lastErrorMsg = e1.getMessage ();
        e1.printStackTrace ();
      } catch (SocketException e1)
      {
        lastErrorMsg = e1.getMessage ();
        e1.printStackTrace ();
      } catch (Exception e)
      {
        lastErrorMsg = e.getMessage ();
        e.printStackTrace ();
      }
      return false;
    }

    /**
     * Sends MainMod.AssemblyKeyP and the device ID, each run through CryptBlowFish.encrypt with
     * MainMod.GlobalCache as the second argument, as p1 and p2. If encryption throws, gc is sent
     * empty and idexp keeps whatever value it had at that point.
     */
    private String getCryPars ()
    {
      String gc = "";
      String idexp = "";
      try
      {
        gc = CryptBlowFish.encrypt (new String (MainMod.AssemblyKeyP, "UTF8"), new String (MainMod.GlobalCache, "UTF-8"));
        idexp = CryptBlowFish.encrypt (MainMod.getDeviceID (actMenu.get ()), new String (MainMod.GlobalCache, "UTF8"));
      } catch (Exception ignored)
      {
        gc = "";
      }

      String URL = MainMod.WS_ServerAddress;
      String NAMESPACE = "http://tempuri.org/";
      String METHOD_NAME = "CRY_getPars";

      SoapObject request = new SoapObject (NAMESPACE, METHOD_NAME);

      PropertyInfo unProp = new PropertyInfo ();
      unProp.setName ("p1");
      unProp.setValue (gc);
      request.addProperty (unProp);

      PropertyInfo filenameProp = new PropertyInfo ();
      filenameProp.setName ("p2");
      filenameProp.setValue (idexp);
      request.addProperty (filenameProp);

      System.setProperty ("http.keepAlive", "false");

      SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);

      envelope.dotNet = true;
      envelope.setOutputSoapObject (request);
      // Uses a longer timeout than the other calls: 600000 ms, ten minutes.
      HttpTransportSE androidHttpTransport = new HttpTransportSE (URL, 600000);
      try
      {
        androidHttpTransport.call ("http://tempuri.org/IAndroidImport/CRY_getPars", envelope);
        return envelope.getResponse ().toString ();
      } catch (ConnectException e)
      {
        lastErrorMsg = e.getMessage ();
        // Errors come back as a single "exp_" string. The caller's split turns it into one field,
        // so the other seven stay empty and nothing is written to NK_CRY.
        return "exp_Verifique se tem ligação ao servidor e se o mesmo tem o serviço de importação disponível";
      } catch (Exception e)
      {
        lastErrorMsg = e.getMessage ();
        return "exp_" + e.getMessage ();
      }
    }
  }
}
