/*
 * Shows one lease contract read-only. A contract number arrives as an intent extra, or from the
 * rendeiro search when none is given. LoadDadosContrato reads the contract header and its active
 * parcels from the company database on a background thread. It fills in table prices for parcels
 * without a fixed price, computes each parcel's value and the contract total, then fills the
 * header views and the parcel list. The mContrato field is rebuilt by each load and read by
 * onPostExecute, lvwAdapter and the rendeiro button, so all three rely on a load having created
 * it.
 */
package elsif.pt.agestrendas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Act_ConsultaContrato extends AppCompatActivity {
    private Context mctx;
    private Contrato mContrato;
    private int mNumContrato=0;
    private RelativeLayout relAguarde;
    private TextView tvAguardeTitle;
    private TextView tvNumContrato;
    private TextView tvRendeiro;
    private TextView tvPredio;
    private TextView tvDataContrato;
    private TextView tvDataInicio;
    private TextView tvDataFim;
    private TextView tvNumDiasVencimento;
    private TextView tvPeriodo;
    private TextView tvValorCalc;
    private TextView tvObservacoes;
    private lvwAdapter mAdapter;
    private ListView lvwParcelas;

    /**
     * Builds the intent that opens this screen; the "NumContrato" key must match the one read back
     * in onCreate, and passing 0 makes the screen ask for a contract through the search screen
     * first.
     */
    public static Intent getBaseIntent(Context ctx, int iNumContrato) {
        Intent intent = new Intent(ctx, Act_ConsultaContrato.class);

        Bundle b = new Bundle();
        b.putInt("NumContrato", iNumContrato);
        intent.putExtras(b);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.act_consulta_contrato);
        mctx = this;

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.app_name);
            ab.setSubtitle(R.string.title_act_consultacontrato);
        }

        relAguarde=findViewById(R.id.relAguarde);
        // The wait overlay starts hidden and is only shown while LoadDadosContrato runs.
        relAguarde.setVisibility(View.GONE);

        tvAguardeTitle =findViewById(R.id.tvAguardeTitle);
        tvNumContrato = findViewById(R.id.tvNumContrato);
        tvRendeiro = findViewById(R.id.tvRendeiro);
        tvPredio = findViewById(R.id.tvPredio);
        tvDataContrato = findViewById(R.id.tvDataContrato);
        tvDataInicio = findViewById(R.id.tvDataInicio);
        tvDataFim = findViewById(R.id.tvDataFim);
        tvNumDiasVencimento = findViewById(R.id.tvNumDiasVencimento);
        tvPeriodo = findViewById(R.id.tvPeriodo);
        tvValorCalc = findViewById(R.id.tvValorCalc);
        tvObservacoes = findViewById(R.id.tvObservacoes);

        Button butFichaRendeiro = findViewById(R.id.butFichaRendeiro);
        butFichaRendeiro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the rendeiro screen for the contract's rendeiro code, which is only set
                // once a load has filled mContrato.
                Intent intent = Act_Rendeiros.getBaseIntent(mctx,mContrato.Rendeiro);
                mctx.startActivity(intent);
            }
        });
        lvwParcelas=findViewById(R.id.lvParcelas);

        Bundle bu=getIntent().getExtras();
        // getExtras is not null-checked, so callers are expected to build the intent through
        // getBaseIntent.
        mNumContrato=bu.getInt("NumContrato");

        // A contract number of 0 means none was chosen, so the search screen is opened for a
        // result with request code 3, which onActivityResult checks; otherwise the contract loads
        // at once.
        if (mNumContrato==0) {
            Intent intent = Act_RendeirosPesq.getBaseIntent(mctx,true);
            ((AppCompatActivity) mctx).startActivityForResult(intent, 3);
        } else {
            new LoadDadosContrato().execute((Void) null);
        }
    }

    @Override
    protected  void onActivityResult (int requestCode, int resultCode, Intent data) {
        /*
        Actividade pesquisa de rendeiros
         */
        super.onActivityResult(requestCode, resultCode, data);
        // Only the search launched with request code 3 is handled here; other results are passed
        // to the superclass only.
        if (requestCode == 3) {
            // Leaving the search without a choice closes this screen too.
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else {
                Bundle bu = data.getExtras();
                // The chosen contract number replaces the current one, and a missing extra yields
                // 0 before the load starts.
                mNumContrato = bu.getInt("NumContrato", 0);
                new LoadDadosContrato().execute((Void) null);
            }
        }
    }

    /**
     * Binds one row per entry in mContrato.DadosParcelas; it is only created in onPostExecute,
     * after the list has been filled.
     */
    private class lvwAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mContrato.DadosParcelas.size();
        }
        @Override
        public Object getItem(int position) {
            return mContrato.DadosParcelas.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"SetTextI18n","InflateParams"})
        public View getView(int position, View convertView, ViewGroup parent){
            View vi=convertView;
            // Inflation happens only when there is no recycled row, so views are reused while
            // scrolling and every field below is rewritten on each call.
            if(convertView==null) {
                LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.lv_parcelas, null);
                // The id is set only on freshly inflated rows, so a recycled row keeps the
                // position it was first created for.
                vi.setId(position);
            }

            TextView tvIdParcela=vi.findViewById(R.id.tvIdParcela);
            TextView tvDescParcela=vi.findViewById(R.id.tv_DescParcela);
            TextView tvClasse=vi.findViewById(R.id.tv_Classe);
            TextView tvTipo=vi.findViewById(R.id.tv_Tipo);
            TextView tvAreaParcela=vi.findViewById(R.id.tv_AreaParcela);
            TextView tvAreaArrendada=vi.findViewById(R.id.tv_AreaArrendada);
            TextView tvPreco=vi.findViewById(R.id.tv_Preco);
            TextView tvValorCalc=vi.findViewById(R.id.tv_ValorCalc);

            ContratoParcela parcela=mContrato.DadosParcelas.get(position);

            tvIdParcela.setText(parcela.IDParcela);
            tvDescParcela.setText(parcela.ParcelaDesc);
            tvClasse.setText(parcela.ClasseDesc);
            tvTipo.setText(parcela.TipoSoloDesc);

            // Area texts come from ContratoParcela helpers, which have both the area values and
            // their unit codes.
            tvAreaParcela.setText(parcela.getAreaParcelaDesc());
            tvAreaArrendada.setText(parcela.getAreaArrendadaDesc());

            // Fixed price and computed value use the configured number of decimal places, the same
            // setting used for the contract total.
            tvPreco.setText(Funcoes.FDNum(parcela.PrecoFixo, MainMod.Config_CasaDec));
            tvValorCalc.setText(Funcoes.FDNum(parcela.ValorCalc, MainMod.Config_CasaDec));

            return vi;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadDadosContrato extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays empty on success; any text here is shown as a toast after the load.
         */
        private String mLastErrorMsg = "";

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work: it shows the wait overlay and
            // blanks the header so old values are not seen during a reload.
            relAguarde.setVisibility(View.VISIBLE);
            tvAguardeTitle.setText("Carregando dados do Contrato");

            tvNumContrato.setText("");
            tvRendeiro.setText("");
            tvPredio.setText("");
            tvDataContrato.setText("");
            tvDataInicio.setText("");
            tvDataFim.setText("");
            tvNumDiasVencimento.setText("0");
            tvPeriodo.setText("");
            // The total is reset through the same formatter used for the loaded total, so the
            // empty state matches the final format.
            tvValorCalc.setText(Funcoes.FDNum(0.0,MainMod.Config_CasaDec));
            tvObservacoes.setText("");
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Cursor curEmpresa = null;
            DB_Empresa myDbHelperEmp = new DB_Empresa(mctx,MainMod.DB_EmpresaName);

            try {
                myDbHelperEmp.open();

                // A fresh Contrato per load keeps a second load, after a new search choice, from
                // adding to the previous parcel list and total.
                mContrato=new Contrato();

                // One row per active parcel of the contract; the inner joins drop any parcel whose
                // property, rendeiro, class or soil type row is missing, and rows come in parcel
                // order.
                curEmpresa = myDbHelperEmp.Database().rawQuery("" +
                        "Select Contratos.NumeroContrato, " +
                        " Contratos.Rendeiro, Rendeiros.Nome,  " +
                        " Contratos.Predio, Predios.Descricao as PredioDesc, Contratos.Data, Contratos.DataIni, Contratos.DataFim, Contratos.Periodo, Contratos.NumDiasVencimento, " +
                        " Contratos.Representante, Contratos.Observacoes, " +
                        " PrediosParcelas.IDParcela, Contratos.Parcela, PrediosParcelas.Descricao as ParcelaDesc, " +
                        "PrediosParcelas.AreaParcela, PrediosParcelas.UnidadeAreaParcela, PrediosParcelas.AreaParcelaVaras," +
                        "Contratos.Alqueires, Contratos.Varas, Contratos.Area, Contratos.UnidadeArea, Contratos.Preco, " +
                        "Contratos.Livro, Contratos.Folhas, Contratos.NumeroPlantaGleba, " +
                        "Contratos.Artigo, Contratos.Parte, Contratos.AnoEntrega, Contratos.TabelaAplicar, " +
                        "Contratos.Preco, Contratos.PerDesconto, PrediosParcelas.Classe, Classes.Descricao as ClasseDesc, " +
                        "PrediosParcelas.TipoSolo, TipoSolo.Descricao  as TipoSoloDesc, " +
                        "Predios.Concelho, Predios.Vara, Contratos.AreaMetroQuad as AreaArrendMetroQuad " +
                        "From Contratos " +
                        "Inner Join Predios on Predios.Codigo = Contratos.Predio " +
                        "Inner Join PrediosParcelas on PrediosParcelas.Predio = Contratos.Predio and " +
                        "PrediosParcelas.CodigoParcela = Contratos.Parcela " +
                        "Inner Join Rendeiros on Rendeiros.Codigo = Contratos.Rendeiro " +
                        "Inner Join Classes on Classes.Codigo = PrediosParcelas.Classe " +
                        "Inner Join TipoSolo on TipoSolo.Codigo = PrediosParcelas.TipoSolo " +
                        "Where Contratos.NumeroContrato=? and ParcelaActiva=1 Order by Contratos.Parcela", new String[] {String.valueOf(mNumContrato)});

                // Every row repeats the same contract columns, so the header is read only from the
                // first row, while each row adds one parcel.
                Boolean bFoundContrato=false;
                while (curEmpresa.moveToNext()) {
                    if (!bFoundContrato) {
                        mContrato.NumeroContrato=curEmpresa.getInt(curEmpresa.getColumnIndex("NumeroContrato"));
                        mContrato.Rendeiro=curEmpresa.getString(curEmpresa.getColumnIndex("Rendeiro"));
                        mContrato.Nome=curEmpresa.getString(curEmpresa.getColumnIndex("Nome"));
                        mContrato.Predio=curEmpresa.getString(curEmpresa.getColumnIndex("Predio"));
                        mContrato.PredioDesc=curEmpresa.getString(curEmpresa.getColumnIndex("PredioDesc"));
                        mContrato.Data=curEmpresa.getString(curEmpresa.getColumnIndex("Data"));
                        mContrato.DataIni=curEmpresa.getString(curEmpresa.getColumnIndex("DataIni"));
                        mContrato.DataFim=curEmpresa.getString(curEmpresa.getColumnIndex("DataFim"));
                        mContrato.Periodo=curEmpresa.getString(curEmpresa.getColumnIndex("Periodo"));
                        mContrato.NumDiasVencimento=curEmpresa.getInt(curEmpresa.getColumnIndex("NumDiasVencimento"));
                        mContrato.Representante=curEmpresa.getString(curEmpresa.getColumnIndex("Representante"));
                        mContrato.Observacoes=curEmpresa.getString(curEmpresa.getColumnIndex("Observacoes"));
                        mContrato.Concelho=curEmpresa.getString(curEmpresa.getColumnIndex("Concelho"));
                        mContrato.Vara=curEmpresa.getInt(curEmpresa.getColumnIndex("Vara"));
                        // The parcel list is created with the header, so it exists only when at
                        // least one row matched.
                        mContrato.DadosParcelas=new ArrayList<>();
                        bFoundContrato=true;
                    }
                    ContratoParcela parcela=new ContratoParcela();
                    parcela.IDParcela=curEmpresa.getString(curEmpresa.getColumnIndex("IDParcela"));
                    parcela.ParcelaDesc=curEmpresa.getString(curEmpresa.getColumnIndex("ParcelaDesc"));
                    parcela.AreaParcela=curEmpresa.getDouble(curEmpresa.getColumnIndex("AreaParcela"));
                    parcela.AreaParcelaVaras=curEmpresa.getDouble(curEmpresa.getColumnIndex("AreaParcelaVaras"));
                    parcela.AreaParcelaUnidade=curEmpresa.getInt(curEmpresa.getColumnIndex("UnidadeAreaParcela"));
                    // Leased area and its varas come from the contract row, while the parcel's
                    // full area comes from PrediosParcelas.
                    parcela.AreaArrend=curEmpresa.getDouble(curEmpresa.getColumnIndex("Area"));
                    parcela.AreaArrendVaras=curEmpresa.getDouble(curEmpresa.getColumnIndex("Varas"));
                    parcela.AreaArrendUnidade=curEmpresa.getInt(curEmpresa.getColumnIndex("UnidadeArea"));
                    parcela.AreaArrendMetroQuad=curEmpresa.getDouble(curEmpresa.getColumnIndex("AreaArrendMetroQuad"));
                    parcela.Livro = curEmpresa.getString(curEmpresa.getColumnIndex("Livro"));
                    parcela.Folhas = curEmpresa.getString(curEmpresa.getColumnIndex("Folhas"));
                    parcela.NumeroPlantaGleba = curEmpresa.getString(curEmpresa.getColumnIndex("NumeroPlantaGleba"));
                    parcela.Parte = curEmpresa.getInt(curEmpresa.getColumnIndex("Parte"));
                    parcela.AnoEntrega = curEmpresa.getString(curEmpresa.getColumnIndex("AnoEntrega"));
                    parcela.TabelaAplicar = curEmpresa.getString(curEmpresa.getColumnIndex("TabelaAplicar"));
                    parcela.PrecoFixo = curEmpresa.getDouble(curEmpresa.getColumnIndex("Preco"));
                    parcela.PerDesconto = curEmpresa.getDouble(curEmpresa.getColumnIndex("PerDesconto"));
                    parcela.Classe = curEmpresa.getString(curEmpresa.getColumnIndex("Classe"));
                    parcela.ClasseDesc = curEmpresa.getString(curEmpresa.getColumnIndex("ClasseDesc"));
                    parcela.TipoSolo = curEmpresa.getString(curEmpresa.getColumnIndex("TipoSolo"));
                    parcela.TipoSoloDesc = curEmpresa.getString(curEmpresa.getColumnIndex("TipoSoloDesc"));
                    parcela.Alqueires = curEmpresa.getInt(curEmpresa.getColumnIndex("Alqueires"));
                    // The same Varas column fills both AreaArrendVaras and Varas; Varas is the
                    // integer used in the value formula below.
                    parcela.Varas = curEmpresa.getInt(curEmpresa.getColumnIndex("Varas"));
                    mContrato.DadosParcelas.add(parcela);
                }

                curEmpresa.close();

                // Price table rows for the property's concelho and vara code, newest year first.
                curEmpresa = myDbHelperEmp.Database().rawQuery("Select * from Precos Where Concelho=? and Vara=? Order By Ano Desc, TipoSolo, Classe ", new String[] {mContrato.Concelho,String.valueOf(mContrato.Vara)});

                while (curEmpresa.moveToNext()) {
                    for (ContratoParcela parcela:mContrato.DadosParcelas) {
                        // Only parcels with neither a fixed price nor a table price yet are
                        // matched. Because rows arrive newest year first, the first matching row
                        // sets PrecoTabela and later years are skipped, unless that price was 0.
                        if (parcela.PrecoFixo == 0 && parcela.PrecoTabela == 0) {
                            if (parcela.TipoSolo.equals(curEmpresa.getString(curEmpresa.getColumnIndex("TipoSolo"))) &&
                                    parcela.Classe.equals(curEmpresa.getString(curEmpresa.getColumnIndex("Classe"))) &&
                                    (parcela.TabelaAplicar.equals("") || parcela.TabelaAplicar.equals(curEmpresa.getString(curEmpresa.getColumnIndex("Ano"))))) {
                                parcela.PrecoTabela = curEmpresa.getDouble(curEmpresa.getColumnIndex("Preco"));
                            }
                        }
                    }
                }

                curEmpresa.close();

                // Each parcel's value uses its fixed price when it is not zero, otherwise its
                // table price.
                for (ContratoParcela parcela:mContrato.DadosParcelas) {
                    double valorpar=0;
                    if (parcela.PrecoFixo!=0) {
                        // With Config_ContratosValUnitario at 0 the price is the whole parcel
                        // value; otherwise it is a price per alqueire, with varas charged as a
                        // fraction of one.
                        if (MainMod.Config_ContratosValUnitario == 0) {
                            valorpar = parcela.PrecoFixo;
                        } else {
                            valorpar = parcela.Alqueires * parcela.PrecoFixo;
                            // Vara 1 divides the price by 200 per vara, any other code by 180. For
                            // example, PrecoFixo 100, Alqueires 2, Varas 50 and Vara 1 give 2×100
                            // + (100/200)×50 = 225.
                            if (mContrato.Vara == 1) {
                                //Alqueires de 200
                                valorpar = valorpar + (parcela.PrecoFixo / 200) * parcela.Varas;
                            } else {
                                //Alqueires de 180
                                valorpar = valorpar + (parcela.PrecoFixo / 180) * parcela.Varas;
                            }
                        }
                    } else {
                        // Same rule as the fixed-price branch, applied to the table price; a
                        // parcel with no matching table row keeps PrecoTabela 0 and so is valued
                        // at 0.
                        if (MainMod.Config_ContratosValUnitario == 0) {
                            valorpar = parcela.PrecoTabela;
                        } else {
                            valorpar = parcela.Alqueires * parcela.PrecoTabela;
                            if (mContrato.Vara == 1) {
                                //Alqueires de 200
                                valorpar = valorpar + (parcela.PrecoTabela / 200) * parcela.Varas;
                            } else {
                                //Alqueires  de 180
                                valorpar = valorpar + (parcela.PrecoTabela / 180) * parcela.Varas;
                            }
                        }
                    }
                    // The percentage discount comes off after the base value: 225 with PerDesconto
                    // 10 gives 225 − 22.5 = 202.5.
                    valorpar=valorpar-(valorpar*(parcela.PerDesconto/100));
                    parcela.ValorCalc=valorpar;

                    // The contract total is the sum of the discounted parcel values and starts
                    // from the fresh Contrato made for this load.
                    mContrato.ValorCalculado=mContrato.ValorCalculado +valorpar;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // The message keeps the exception text so the toast shows the cause; the loop
                // stops at the failing step and keeps whatever was loaded before it.
                mLastErrorMsg = "Ocorreu uma falha ao carregar os dados do contrato.\n" + e.getMessage();
            } finally {
                // The cursor and the database are closed whether or not the load succeeded.
                if (curEmpresa != null && !curEmpresa.isClosed()) curEmpresa.close();
                // The database is closed through the helper's Database handle once the open has
                // been attempted, whether the load worked or not.
                if (myDbHelperEmp.Database().isOpen()) {
                    myDbHelperEmp.Database().close();
                }
            }

            return null;
        }
        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // Runs on the UI thread once the background work ends, so the overlay is hidden and
            // views are filled here, not in doInBackground.
            relAguarde.setVisibility(View.GONE);
            // The error toast does not stop the filling below, which shows whatever values were
            // loaded before the failure.
            if (mLastErrorMsg.length() != 0) Toast.makeText(mctx, mLastErrorMsg, Toast.LENGTH_LONG).show();

            tvNumContrato.setText(String.valueOf(mContrato.NumeroContrato));
            tvRendeiro.setText(mContrato.Rendeiro + " - " + mContrato.Nome);
            tvPredio.setText(mContrato.Predio + " - " + mContrato.PredioDesc);
            // The stored date strings are passed through Funcoes.gData before display.
            tvDataContrato.setText(Funcoes.gData(mContrato.Data));
            tvDataInicio.setText(Funcoes.gData(mContrato.DataIni));
            tvDataFim.setText(Funcoes.gData(mContrato.DataFim));
            tvNumDiasVencimento.setText(String.valueOf(mContrato.NumDiasVencimento) + " dias");
            // The period code is passed to Funcoes.eselChave along with a semicolon-separated list
            // of code:label pairs.
            tvPeriodo.setText(Funcoes.eselChave(mContrato.Periodo,"D:Dia;M:Mês;T:Trimestre;S:Semestre;A:Ano;"));
            tvValorCalc.setText(Funcoes.FDNum(mContrato.ValorCalculado, MainMod.Config_CasaDec));
            tvObservacoes.setText(mContrato.Observacoes);

            // A new adapter per load binds the list to the current mContrato.DadosParcelas.
            mAdapter = new lvwAdapter();
            lvwParcelas.setAdapter(mAdapter);
            // Called after setting the adapter so the list height is set from its rows.
            Funcoes.setListViewHeightBasedOnChildren(lvwParcelas);

        }
    }
}
