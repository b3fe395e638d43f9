/*
 * Searches tenant records in the local database and lists the matches, and the chosen row opens
 * either a contract view or a tenant view, depending on the "ForContratos" intent extra. The
 * search button starts a LoadPesq task. Its onPreExecute copies every filter field on the UI
 * thread, empties the list and shows the wait panel. doInBackground builds a parameterized SQL
 * query from the non-empty filters and reads the rows into the task's own list. onPostExecute
 * hands that list to the activity-wide mRecs, which PesqAdapter reads directly, and mSelectedPos
 * indexes into it.
 */
package elsif.pt.agestrendas;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Act_RendeirosPesq
 * 
 * Pesquisa de Rendeiros
 *
 */
public class Act_RendeirosPesq extends AppCompatActivity {
    
    /**
     * Set in onCreate and used by the adapter, the toasts, the intents and the database helper, so
     * nothing may use it before onCreate runs.
     */
    private Context mctx;
	/**
	 * When true, the query joins Contratos and Predios, the prédio and contract columns are shown,
	 * and selecting a row opens the contract rather than the tenant.
	 */
	private boolean mForContratos = false;
			
	private int colorBack = 0;
	private int colorFore = 0;
	private boolean mSetColors = false;
	
	private RelativeLayout relAguarde;
	private TextView tvAguardeTitle;
	private ProgressBar pgBar;
	private Esel eselGrupo;
	private Esel eselSubGrupo;
	private EditText txtCodigo;
	private EditText txtRendeiro;
	private EditText txtCognome;
	private EditText txtContribuinte;
	private Button butPesqRendeiros;
	private ListView lvwRendeiros;
	private Button butSeleccionar;
	private EditText txtMorada;
	private EditText txtLocalidade;
	private EditText txtCodPostal;
	private EditText txtTelefone;
	private EditText txtTelemovel;
	private LinearLayout loContratos;
	private TextView tvCabPredio;
	private TextView tvCabNumContrato;
	private RadioButton radCodigo;
	private RadioButton radNome;
	
	/**
	 * Replaced as a whole by each search: set to an empty list when a search starts and to the
	 * task's result list when it ends, and read by PesqAdapter on every call.
	 */
	private ArrayList<PesqRec> mRecs;
	private PesqAdapter mAdapter;
	/**
	 * -1 means nothing is selected. Otherwise it is an index into mRecs, set by a list click and
	 * reset to -1 whenever a new search starts.
	 */
	private int mSelectedPos = -1;
	
	

	 /**
	  * Instanciar intent para esta activity
	  */
	 public static Intent getBaseIntent(Context ctx, boolean pForContratos){
		 // The key must match the one onCreate reads. A plain intent without it opens the tenant
		 // search, because onCreate defaults to false.
		 Intent ret = new Intent(ctx, Act_RendeirosPesq.class);
		 ret.putExtra("ForContratos", pForContratos);
		 return ret;
	 }
	
	
	
	   @Override
	protected void onCreate(Bundle savedInstanceState) {
		   super.onCreate(savedInstanceState);
		   
		   mForContratos = this.getIntent().getBooleanExtra("ForContratos", false);
		   
		   setContentView(R.layout.act_rendeiros_pesq);
		   
		   Toolbar toolbar = findViewById(R.id.toolBar);
		   setSupportActionBar(toolbar);
		   
		   ActionBar ab = getSupportActionBar();
		    if(ab != null){
		    	ab.setTitle(R.string.app_name);
		    	if(mForContratos)
		    		ab.setSubtitle(R.string.title_act_pesqcontratos);
		    	else
		    		ab.setSubtitle(R.string.title_act_pesqrendeiros);
		    }	
		   
		   mctx = Act_RendeirosPesq.this;
		   
		   
		   relAguarde = findViewById(R.id.relAguarde);
		   // Hidden until a search runs. LoadPesq shows it in onPreExecute and hides it in
		   // onPostExecute.
		   relAguarde.setVisibility(View.GONE);
		   tvAguardeTitle = findViewById(R.id.tvAguardeTitle);
		   pgBar = findViewById(R.id.pgBar);
		   eselGrupo = findViewById(R.id.eselGrupo);
		   eselSubGrupo = findViewById(R.id.eselSubGrupo);
		   txtCodigo = findViewById(R.id.txtCodigo);
		   txtRendeiro = findViewById(R.id.txtRendeiro);
		   txtCognome = findViewById(R.id.txtCognome);
		   txtContribuinte = findViewById(R.id.txtContribuinte);
		   butPesqRendeiros = findViewById(R.id.butPesqRendeiros);
		   butSeleccionar = findViewById(R.id.butSeleccionar);
		   lvwRendeiros = findViewById(R.id.lvwRendeiros);
		   txtMorada = findViewById(R.id.txtMorada);
		   txtLocalidade = findViewById(R.id.txtLocalidade);
		   txtCodPostal = findViewById(R.id.txtCodPostal);
		   txtTelefone = findViewById(R.id.txtTelefone);
		   txtTelemovel = findViewById(R.id.txtTelemovel);
		   loContratos = findViewById(R.id.loContratos);
		   
		   // The keys selected in these two choosers become the Grupo and Subgrupo equality
		   // filters of the query.
		   eselGrupo.SetLista(MainMod.Lista_Grupos, MainMod.Esel_SepField, MainMod.Esel_SepReg);
		   eselSubGrupo.SetLista(MainMod.Lista_Subgrupos, MainMod.Esel_SepField, MainMod.Esel_SepReg);
		   // Stays hidden until a search returns at least one row.
		   butSeleccionar.setVisibility(View.GONE);
		   
		   tvCabPredio = findViewById(R.id.tvCabPredio);
		   tvCabNumContrato = findViewById(R.id.tvCabNumContrato);
		   
		   radCodigo = findViewById(R.id.radCodigo);
		   radNome = findViewById(R.id.radNome);
		   
		   // Hides the header columns that match the row views getView also hides outside contract
		   // mode, so headers and rows stay aligned.
		   if(!mForContratos){
			   tvCabPredio.setVisibility(View.GONE);
			   tvCabNumContrato.setVisibility(View.GONE);
		   }
		   
		   butPesqRendeiros.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A new task is created on each click, because an AsyncTask instance can only
					// be executed once.
					new LoadPesq().execute();
				}
		   });
		   
		   butSeleccionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mSelectedPos == -1){
					Toast.makeText(mctx, "Não existe registo seleccionado", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent tmpint;
				// Contract mode passes the row's integer contract number, while tenant mode passes
				// the tenant code string.
				if(mForContratos)
					tmpint = Act_ConsultaContrato.getBaseIntent(mctx, (mRecs.get(mSelectedPos).NumContrato));
				else    
					tmpint = Act_Rendeiros.getBaseIntent(mctx, mRecs.get(mSelectedPos).Rendeiro);
				startActivity(tmpint);
			}
		    });
		   
		   lvwRendeiros.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					// The click position can be used as an mRecs index because the adapter maps
					// positions to mRecs entries one to one.
					mSelectedPos = position;
				}
		   });
	   }

	 

	 @Override
	 public void onBackPressed() {
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED);
	 }


	 /**
	  * PesqAdapter
	  * Adaptador para os itens da pesquisa
	  *
	  */
	 private class PesqAdapter extends BaseAdapter{

		@Override
		public Object getItem(int pos) { 
			// Reads the activity's current mRecs rather than a copy, so swapping that list and
			// notifying the adapter changes what the list shows.
			return mRecs.get(pos);
		}

		@Override
		public int getCount() { 
			return mRecs.size();
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) { 
			View itemlayout = convertView;
			if (convertView == null){
				LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    itemlayout = inflater.inflate(R.layout.lv_pesq_contrato, null);
			    itemlayout.setId(pos);
			}
			
			TextView tvRendeiro = itemlayout.findViewById(R.id.tvRendeiro);
			TextView tvNome = itemlayout.findViewById(R.id.tvNome);
			tvNome.setTag(Integer.valueOf(pos));
			TextView tvContribuinte = itemlayout.findViewById(R.id.tvContribuinte);
			tvContribuinte.setTag(Integer.valueOf(pos));
			TextView tvCartCid = itemlayout.findViewById(R.id.tvCartCid);
			tvCartCid.setTag(Integer.valueOf(pos));
			TextView tvTelefone = itemlayout.findViewById(R.id.tvTelefone);
			tvTelefone.setTag(Integer.valueOf(pos));
			TextView tvTelemovel = itemlayout.findViewById(R.id.tvTelemovel);
			tvTelemovel.setTag(Integer.valueOf(pos));
			TextView tvEmail = itemlayout.findViewById(R.id.tvEmail);
			tvEmail.setTag(Integer.valueOf(pos));
			TextView tvPredio = itemlayout.findViewById(R.id.tvPredio);
			TextView tvNumContrato = itemlayout.findViewById(R.id.tvNumContrato);
			
			// Each row hides the prédio and contract views outside contract mode, matching the
			// hidden header columns.
			if(!mForContratos){
				   tvPredio.setVisibility(View.GONE);
				   tvNumContrato.setVisibility(View.GONE);
			}
			
			PesqRec m = mRecs.get(pos);
			
			tvRendeiro.setText(m.Rendeiro);
			tvNome.setText(m.Nome);
			tvContribuinte.setText(m.Contribuinte);
			tvCartCid.setText(m.NumCartCid);
			tvTelefone.setText(m.Telefone);
			tvTelemovel.setText(m.Telemovel);
			tvEmail.setText(m.Email);

			if(mForContratos){
				tvPredio.setText(m.Predio);
				// Converted to text first, because TextView.setText with an int argument treats it
				// as a string resource id.
				tvNumContrato.setText(String.valueOf(m.NumContrato));
			}
			return itemlayout;
		}
		
		@Override
		public long getItemId(int position) { 
			// The id is simply the position, the same index used for mRecs.
			return position;
		}
		
	 }
	

	

	 
	 /**
	  * LoadPesq
	  * Executa a pesquisa em segundo plano
	  */
	 private class LoadPesq extends AsyncTask<Void, String, Void>{
		 
		/**
		 * These fields are filled from the views in onPreExecute, so doInBackground reads plain
		 * strings and never touches a view off the UI thread.
		 */
		private String mCodigo = "";
		private String mRendeiro = "";
		private String mCognome = "";
		private String mContribuinte = "";
		private String mGrupo = "";
		private String mSubGrupo = "";
		private String mMorada = "";
		private String mLocalidade = "";
		private String mCodPostal = "";
		private String mTelefone = "";
		private String mTelemovel = "";
		private boolean mOrderNome = false;
		/**
		 * Rows are collected here during the background work, so the adapter never sees a
		 * half-filled list.
		 */
		private ArrayList<PesqRec> recs = new ArrayList<PesqRec>();
		/**
		 * Stays empty on success. The catch block fills it, and onPostExecute shows it as a toast.
		 */
		private String mLastErrorMsg = "";
			
		 
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    // Only these four fields are trimmed here. The address and phone fields keep their
		    // outer spaces, which later become extra % wildcards, so " Rua " ends up as "%%Rua%%".
		    mCodigo = txtCodigo.getText().toString().trim();
		    mRendeiro = txtRendeiro.getText().toString().trim();
		    mCognome = txtCognome.getText().toString().trim();
		    mContribuinte = txtContribuinte.getText().toString().trim();
		    mGrupo = eselGrupo.GetChave();
		    mSubGrupo = eselSubGrupo.GetChave();
		    mMorada = txtMorada.getText().toString();
		    mLocalidade = txtLocalidade.getText().toString();
		    mCodPostal = txtCodPostal.getText().toString();
		    mTelefone = txtTelefone.getText().toString();
		    mTelemovel = txtTelemovel.getText().toString();
		    mOrderNome = radNome.isChecked();
		    
		    // Emptying mRecs and notifying the old adapter clears the visible list before the wait
		    // panel appears.
		    mRecs = new ArrayList<PesqRec>();
		    if(mAdapter != null)
				   mAdapter.notifyDataSetChanged();
		    relAguarde.setVisibility(View.VISIBLE);
		    // Any old selection index would point into the discarded result list, so it is
		    // cleared.
		    mSelectedPos = -1;
		}
		
		@Override
		protected void onProgressUpdate(String... dados) {
			super.onProgressUpdate(dados);
			// Progress messages carry no data and only redraw the progress bar.
			pgBar.refreshDrawableState();
		}
 		
		@Override
		protected Void doInBackground(Void... params) {
			
			// Opened for each search and closed in the finally block.
			DB_Empresa dbempresa = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
			try{
				dbempresa.open();
				
				Cursor cr;
				String sql = "";
				int tmpcont = 0;
				List<String> lparams = new ArrayList<String>();
				
				// In contract mode each result row is one tenant–contract pair, so a tenant with
				// three contracts appears three times, each with its own prédio.
				if(!mForContratos)
					sql = "Select Rendeiros.Codigo, Rendeiros.Nome, Rendeiros.Contribuinte, Rendeiros.NumCartCid, Rendeiros.Telefone, Rendeiros.Email, Rendeiros.Telemovel"+
					" from Rendeiros ";
				else
					sql = "Select distinct Rendeiros.Codigo, Rendeiros.Nome, Rendeiros.Contribuinte, Rendeiros.NumCartCid, Rendeiros.Telefone, Rendeiros.Email, Rendeiros.Telemovel, "+
						  "Contratos.NumeroContrato, Contratos.Predio, Predios.Descricao as PredioDesc "+
						  "from Rendeiros "+
						  "Inner Join Contratos on Contratos.Rendeiro = Rendeiros.Codigo "+
						  "Inner Join Predios on Predios.Codigo = Contratos.Predio ";
				
				
				// This condition is always present, so every optional filter below can simply
				// append " and ...".
				sql += " Where Rendeiros.NumRegisto > 0 ";
				
				if (mCodigo.trim().length()!=0){
					//Zerar o código do rendeiro
					if(MainMod.Config_ZeraRendeiros == 1)
						mCodigo = Funcoes.Zerar(mCodigo,5);
					// Each filter appends one ? and adds one value to lparams in the same order,
					// and the placeholder order must match the argument order.
					sql += " and Rendeiros.Codigo=?";
					lparams.add(mCodigo);
				}
				
				if (mRendeiro.trim().length()!=0){
					//procura nas várias palavras
					mRendeiro = mRendeiro.replace(" ", "%");
					// Spaces become wildcards, so "ana silva" becomes "%ana%silva%", which matches
					// names containing both words in that order with anything between them.
					mRendeiro = "%" + mRendeiro + "%";
					sql += " and Rendeiros.Nome Like ?";
					lparams.add(mRendeiro);
				}

				if (mContribuinte.trim().length()!=0){
					// No space replacement here, so the whole entry must appear as one substring
					// of the Contribuinte column.
					mContribuinte = "%" + mContribuinte + "%";
					sql += " and Rendeiros.Contribuinte Like ?";
					lparams.add(mContribuinte);
				}
				
				if (mCognome.trim().length()!=0){
					//procura nas várias palavras
					mCognome = mCognome.replace(" ", "%");
					mCognome = "%" + mCognome + "%";
					sql += " and Rendeiros.Cognome Like ?";
					lparams.add(mCognome);
				}
				
				// Exact match on the chooser key. A whitespace-only key is ignored by the trim
				// test.
				if (mGrupo.trim().length()!=0){
					sql += " and Rendeiros.Grupo=?";
					lparams.add(mGrupo);
				}
				
				if (mSubGrupo.trim().length()!=0){
					sql += " and Rendeiros.Subgrupo=?";
					lparams.add(mSubGrupo);
				}
				
				if (mMorada.trim().length()!=0){
					// Same word-wildcard pattern as the name filter, applied to the untrimmed
					// text.
					mMorada = mMorada.replace(" ", "%");
					mMorada = "%" + mMorada + "%";
					sql += " and Rendeiros.Morada Like ?";
					lparams.add(mMorada);
				}
				
				if (mLocalidade.trim().length()!=0){
					mLocalidade = mLocalidade.replace(" ", "%");
					mLocalidade = "%" + mLocalidade + "%";
					sql += " and Rendeiros.Localidade Like ?";
					lparams.add(mLocalidade);
				}
				
				if (mCodPostal.trim().length()!=0){
					mCodPostal = mCodPostal.replace(" ", "%");
					mCodPostal = "%" + mCodPostal + "%";
					sql += " and Rendeiros.CodigoPostal Like ?";
					lparams.add(mCodPostal);
				}
				
				if (mTelefone.trim().length()!=0){
					mTelefone = mTelefone.replace(" ", "%");
					mTelefone = "%" + mTelefone + "%";
					sql += " and Rendeiros.Telefone Like ?";
					lparams.add(mTelefone);
				}
				
				if (mTelemovel.trim().length()!=0){
					mTelemovel = mTelemovel.replace(" ", "%");
					mTelemovel = "%" + mTelemovel + "%";
					sql += " and Rendeiros.Telemovel Like ?";
					lparams.add(mTelemovel);
				}
				
				//Order by
				if(mOrderNome)
					sql += " Order By Rendeiros.Nome ";
				else
					sql += " Order by Rendeiros.Codigo "; 
				
				// Appended after the Nome or Codigo sort, so one tenant's contracts are listed in
				// contract-number order.
				if(mForContratos)
					sql += ", Contratos.NumeroContrato ";
				
				// With no filters the query has no placeholders, so null is passed instead of an
				// empty argument array.
				if(lparams.size() != 0)
					cr = dbempresa.Database().rawQuery(sql, lparams.toArray(new String[0]));
				else
					cr = dbempresa.Database().rawQuery(sql, null);
				
				while(cr.moveToNext()){
					PesqRec tmprec = new PesqRec();
					tmprec.Rendeiro = cr.getString(cr.getColumnIndex("Codigo"));
					tmprec.Nome = cr.getString(cr.getColumnIndex("Nome"));
					tmprec.Contribuinte = cr.getString(cr.getColumnIndex("Contribuinte"));
					tmprec.NumCartCid = cr.getString(cr.getColumnIndex("NumCartCid"));
					tmprec.Telefone = cr.getString(cr.getColumnIndex("Telefone"));
					tmprec.Email = cr.getString(cr.getColumnIndex("Email"));
					tmprec.Telemovel = cr.getString(cr.getColumnIndex("Telemovel"));
					if(mForContratos){
						// The prédio shown is its code and description joined by a space, so "P01"
						// and "Casa" give "P01 Casa".
						tmprec.Predio = cr.getString(cr.getColumnIndex("Predio")) + " "+cr.getString(cr.getColumnIndex("PredioDesc"));
						tmprec.NumContrato = cr.getInt(cr.getColumnIndex("NumeroContrato"));
					}
					recs.add(tmprec);
					tmpcont++;
					// The counter is checked after the increment, so a progress update is sent
					// after every 11 rows: the 11th row makes it 11, which is more than 10, and it
					// is reset to 0.
					if(tmpcont > 10){
						publishProgress("");
						tmpcont = 0;
					}
				}
				cr.close();
			}catch(Exception e){
				e.printStackTrace();
				// The message is shown after the search ends, and any rows read before the failure
				// are still listed.
				mLastErrorMsg = "Ocorreu uma falha na pesquisa.\n" + e.getMessage();
			}finally{
				// The database is closed whether the query succeeded or threw. A failure is shown
				// after the search, with whatever rows were read before it.
				if(dbempresa.Database().isOpen()) dbempresa.Database().close();
			}
			return null;
		}
	   
	  @Override
	  protected void onPostExecute(Void result) {
		    super.onPostExecute(result);
		    // Runs on the UI thread, so the views and mRecs can be changed safely here.
		    relAguarde.setVisibility(View.GONE);
		    // The rows are read into this task's own list and handed to the adapter only here.
		    mRecs = recs;
		    if(mLastErrorMsg.length() != 0)
			    Toast.makeText(mctx, mLastErrorMsg, Toast.LENGTH_LONG).show();
		    // With zero rows no new adapter is set. An existing adapter keeps reading the
		    // now-empty mRecs, so the list stays empty.
		    if(mRecs.size() != 0){
		       butSeleccionar.setVisibility(View.VISIBLE);
		       mAdapter = new PesqAdapter();
		       lvwRendeiros.setAdapter(mAdapter); 
		       
		       // Called after setAdapter, so the helper works from the new rows.
		       Funcoes.setListViewHeightBasedOnChildren(lvwRendeiros);
		    }
		}
	 }

}
