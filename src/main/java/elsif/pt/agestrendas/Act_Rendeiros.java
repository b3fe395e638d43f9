/*
 * Shows one tenant's record. The tenant code arrives in the intent extra "Rendeiro". A background
 * task reads that row from the company database's Rendeiros table while a wait panel is shown, and
 * the values then fill the eleven text views. The name read becomes the one passed to the history
 * screen, so a tap on the history button before loading finishes passes an empty name.
 */
package elsif.pt.agestrendas;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Tenant record: the tenant's data, loaded by code, and the way to the tenant's history.
 */
public class Act_Rendeiros extends AppCompatActivity {

    /**
     * CAMPOS and VISTAS are parallel: the column at index i of CAMPOS is shown in the view at
     * index i of VISTAS, so both must keep the same length and order, and index 1 must stay Nome
     * because onPostExecute reads it as the name.
     */
    private static final String[] CAMPOS = {"Codigo", "Nome", "Cognome", "Contribuinte", "NumCartCid", "Morada",
            "Localidade", "CodigoPostal", "Telefone", "Telemovel", "Email"};
    private static final int[] VISTAS = {R.id.tvCodigo, R.id.tvNome, R.id.tvCognome, R.id.tvContribuinte, R.id.tvNumCartCid,
            R.id.tvMorada, R.id.tvLocalidade, R.id.tvCodPostal, R.id.tvTelefone, R.id.tvTelemovel, R.id.tvEmail};

    private Context mctx;
    private String mRendeiro;
    private String mNome = "";
    private RelativeLayout relAguarde;

    public static Intent getBaseIntent(Context ctx, String codigoRendeiro) {
        Intent intent = new Intent(ctx, Act_Rendeiros.class);
        intent.putExtra("Rendeiro", codigoRendeiro);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rendeiros);
        mctx = this;

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.app_name);
            ab.setSubtitle(R.string.title_act_rendeiros);
        }

        relAguarde = findViewById(R.id.relAguarde);
        ((TextView) findViewById(R.id.tvAguardeTitle)).setText("Carregando dados do Rendeiro");
        // Null when the activity is started without the extra; getBaseIntent always sets it.
        mRendeiro = getIntent().getStringExtra("Rendeiro");

        Button butHistorico = findViewById(R.id.butHistorico);
        butHistorico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(Act_HistRendeiros.getBaseIntent(mctx, mRendeiro, mNome));
            }
        });

        new LoadRendeiro().execute();
    }

    private class LoadRendeiro extends AsyncTask<Void, Void, Void> {
        private final String[] mValores = new String[CAMPOS.length];

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            relAguarde.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            try {
                dbe.open();
                // The code is bound as a parameter, and only the first matching row is read; with
                // no match every entry of mValores stays null.
                Cursor cur = dbe.Database().rawQuery("Select * from Rendeiros Where Codigo=?", new String[]{mRendeiro});
                if (cur.moveToNext()) {
                    for (int i = 0; i < CAMPOS.length; i++)
                        mValores[i] = cur.getString(cur.getColumnIndex(CAMPOS[i]));
                }
                cur.close();
            } catch (Exception e) {
                // A failure is only logged, and the views then show whatever values were read
                // before it.
                e.printStackTrace();
            } finally {
                // Database() is null when open() threw, hence the null check before closing in
                // every outcome.
                if (dbe.Database() != null && dbe.Database().isOpen()) dbe.Database().close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            relAguarde.setVisibility(View.GONE);
            for (int i = 0; i < VISTAS.length; i++)
                ((TextView) findViewById(VISTAS[i])).setText(mValores[i]);
            // Keeps the empty default when the name column is null, so the history screen is never
            // handed null.
            if (mValores[1] != null) mNome = mValores[1];
        }
    }
}
