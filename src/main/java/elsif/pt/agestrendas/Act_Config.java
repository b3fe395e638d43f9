/*
 * Lets the user view and edit the web service address and SQL Server connection settings kept in a
 * local SQLite table, on a screen whose background may show a stored image. On creation the
 * activity starts a load task that fills the text fields. The "Gravar" menu item starts the same
 * task in save mode, which reads the fields, writes them to the table and closes the screen with
 * an OK result. Each run moves from reading the fields on the UI thread, to database and file work
 * in the background, and back to the UI thread to update views.
 */
package elsif.pt.agestrendas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.File;
import java.lang.ref.WeakReference;

/*****************************************************************************************
 * Activity de Configuração
 *
 *****************************************************************************************/
public class Act_Config extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and handed to each task, whose constructor casts it to
     * Act_Config.
     */
    private Context mctx;

    public static Intent getBaseIntent(Context ctx) {
        return new Intent(ctx, Act_Config.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemIdSelected = item.getItemId();
        // Id 0 is the id given to the "Gravar" item in onCreateOptionsMenu, so only that item
        // triggers a save.
        if (menuItemIdSelected == 0)
            new LoadSaveConfig(mctx,true).execute();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_config);
        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setTitle(R.string.title_act_config);
        mctx = this;
        // Load mode fills the fields from the table, or with defaults when no row exists.
        new LoadSaveConfig(mctx,false).execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Arguments are group 1, item id 0 and order 1; the id must stay in step with the check in
        // onOptionsItemSelected.
        menu.add(1, 0, 1, "Gravar");
        return super.onCreateOptionsMenu(menu);

    }

    /********************************************************************************************
     * LoadSaveConfig() >>
     *
     * ---------------> Lê e guarda os parâmetros da Base de Dados SQLite
     *
     *******************************************************************************************/
    private static class LoadSaveConfig extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The wait overlay stays visible until onPostExecute hides it, whatever the result.
            mRelAguarde.setVisibility(View.VISIBLE);
            // In save mode the field text is copied here because views may only be read on the UI
            // thread, not in doInBackground.
            if (mToSave) {
                Activity actBase = actBase_WeakRef.get();
                mWS_Address = ((EditText) actBase.findViewById(R.id.tvWS_Address)).getText().toString();
                mWS_SQLServer = ((EditText) actBase.findViewById(R.id.tvWS_SQLServer)).getText().toString();
                mWS_Database = ((EditText) actBase.findViewById(R.id.tvWS_Database)).getText().toString();
                mWS_Login = ((EditText) actBase.findViewById(R.id.tvWS_Login)).getText().toString();
                mWS_Password = ((EditText) actBase.findViewById(R.id.tvWS_Password)).getText().toString();

            }
        }

        /**
         * Runs on the UI thread, since it looks up the overlay view right away.
         */
        LoadSaveConfig(Context mctx, boolean RunSave) {
            actBase_WeakRef = new WeakReference<>((Act_Config) mctx);
            mRelAguarde = actBase_WeakRef.get().findViewById(R.id.relAguarde);
            mToSave = RunSave;
        }

        @Override
        protected Boolean doInBackground(Void... vararg) {
            boolean ret = false;
            int RecCount = 0;
            Cursor dbc;

            DB_Config dbConfig = new DB_Config(actBase_WeakRef.get(), "GestRendasConfig.db");

            try {
                dbConfig.open();
                if (mToSave) {

                    // The row count picks insert or update: with 0 rows a new row is inserted,
                    // with 1 or more the existing rows are updated.
                    dbc = dbConfig.Database().rawQuery("Select Count(*) as Contagem from Configura", null);
                    if (dbc.moveToNext())
                        RecCount = dbc.getInt(dbc.getColumnIndex("Contagem"));
                    dbc.close();

                    ContentValues vls = new ContentValues();
                    vls.put("ServerAddress", mWS_Address);
                    vls.put("SQLServer", mWS_SQLServer);
                    vls.put("SQLDatabase", mWS_Database);
                    vls.put("SQLLogin", mWS_Login);
                    vls.put("SQLPassword", mWS_Password);

                    if (RecCount == 0)
                        dbConfig.Database().insert("Configura", null, vls);
                    else
                        dbConfig.Database().update("Configura", vls, "", null);
                    ret = true;

                } else {
                    dbc = dbConfig.Database().rawQuery("Select * from Configura", null);
                    if (dbc.moveToNext()) {
                        ret = true;
                        mWS_Address = dbc.getString(dbc.getColumnIndex("ServerAddress"));
                        mWS_SQLServer = dbc.getString(dbc.getColumnIndex("SQLServer"));
                        mWS_Database = dbc.getString(dbc.getColumnIndex("SQLDatabase"));
                        mWS_Login = dbc.getString(dbc.getColumnIndex("SQLLogin"));
                        mWS_Password = dbc.getString(dbc.getColumnIndex("SQLPassword"));
                    } else {
                        mWS_Address = "http://[servidor]:[porta]/androidimportservice";
                        mWS_SQLServer = "";
                        mWS_Database = "GestRendasXXXX";
                        mWS_Login = "";
                        mWS_Password = "";
                        // With no saved row the defaults above are shown in the fields.
                        ret = true;
                    }
                    dbc.close();
                }

                // An optional file named ImgFundo in the app's databases folder is decoded as the
                // background image in both modes.
                File dbFundo = new File("data/data/" + actBase_WeakRef.get().getPackageName() + "/databases/" + "ImgFundo");
                if (dbFundo.exists())
                    imgFundo = BitmapFactory.decodeFile(dbFundo.getAbsolutePath());
            } catch (Exception e) {
                // On an exception ret stays false, so onPostExecute neither fills the fields nor
                // closes the screen.
                e.printStackTrace();
            } finally {
                // Closes the database even after a failure.
                if (dbConfig.Database().isOpen())
                    dbConfig.Database().close();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Activity actBase = actBase_WeakRef.get();
            mRelAguarde.setVisibility(View.GONE);
            if (imgFundo != null) {
                RelativeLayout relFundo = actBase.findViewById(R.id.relFundo);
                Drawable drImage = new BitmapDrawable(actBase.getResources(), imgFundo);
                // Alpha runs from 0 to 255, so 100 makes the image about 39% opaque, leaving the
                // fields readable over it.
                drImage.setAlpha(100);
                relFundo.setBackgroundDrawable(drImage);
            }

            // A false result only hides the overlay: the fields keep their contents and the screen
            // stays open.
            if (result)
                if (mToSave) {
                    // RESULT_OK tells the calling activity that the settings were saved.
                    actBase.setResult(Activity.RESULT_OK);
                    actBase.finish();
                } else {
                    ((EditText) actBase.findViewById(R.id.tvWS_Address)).setText(mWS_Address);
                    ((EditText) actBase.findViewById(R.id.tvWS_SQLServer)).setText(mWS_SQLServer);
                    ((EditText) actBase.findViewById(R.id.tvWS_Database)).setText(mWS_Database);
                    ((EditText) actBase.findViewById(R.id.tvWS_Login)).setText(mWS_Login);
                    ((EditText) actBase.findViewById(R.id.tvWS_Password)).setText(mWS_Password);
                }
        }

        /**
         * These values carry data between the three task phases: in save mode they come from the
         * fields, in load mode from the table or the defaults.
         */
        private String mWS_Address;
        private String mWS_SQLServer;
        private String mWS_Database;
        private String mWS_Login;
        private String mWS_Password;
        private Bitmap imgFundo;
        /**
         * Held weakly so the task does not keep the activity from being freed while it runs.
         */
        private WeakReference<Act_Config> actBase_WeakRef;
        private RelativeLayout mRelAguarde;
        /**
         * Chooses save mode when true and load mode when false.
         */
        private boolean mToSave;

    }


}
