/*
 * Shows the history entries stored for the code passed in the launching intent, filtered by an
 * optional date range and occurrence type, and lets the user open any attached document. onCreate
 * reads the extras and starts LoadTipoOcorrencia, which fills the occurrence-type selector. The
 * load button runs LoadHistRendeiro, which queries the joined history, document and keyword tables
 * and groups the flat rows into HistRec objects, each with its HistRecDocs. lvHistAdapter renders
 * them, with one button per document that starts ExtractFileFromDB to write the stored zip to
 * external storage, unpack it and hand the file to a viewer. The mReadingFile flag allows one
 * extraction at a time, and mExtraidos collects extracted files so onDestroy can delete them.
 */
package elsif.pt.agestrendas;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Act_HistRendeiros extends AppCompatActivity {

    /**
     * One history entry built from the grouped query rows. Only ID and Docs are set here, so the
     * other fields stay null until the grouping loop fills them; Docs is empty when the entry has
     * no documents.
     */
    private class HistRec {
        public String ID;
        public String Data;
        public String Referencia;
        public String TipoOcorrencia;
        public String TipoOcorrenciaDesc;
        public String Tema;
        public String Participantes;
        public String Observacoes;
        public ArrayList<HistRecDocs> Docs;

        public HistRec() {
            ID = "";
            Docs = new ArrayList<>();
        }
    }

    /**
     * One document attached to an entry. docPalavras starts empty and collects the descriptions of
     * the document's keywords, joined by "; ", as the grouping loop meets them row by row.
     */
    private class HistRecDocs {
        public int docNumRegisto;
        public String docID;
        public String docData;
        public String docSentido;
        public int docConfidencial;
        public int docFormaEnvio;
        public String docPalavras;
        public String docFileName;

        public HistRecDocs() {
            docNumRegisto=0;
            docID="";
            docData="";
            docSentido="";
            docConfidencial=0;
            docFormaEnvio=0;
            docPalavras="";
            docFileName="";
        }
    }

    /**
     * Builds the intent that starts this screen, putting the code under "Rendeiro" and the name
     * under "Nome". onCreate reads both keys from the extras bundle without a null check, so the
     * screen should be started with an intent made here.
     */
    public static Intent getBaseIntent(Context context, String codigoRendeiro, String nomeRendeiro) {

        Intent it = new Intent(context,Act_HistRendeiros.class);
        Bundle b = new Bundle();
        b.putString("Rendeiro",codigoRendeiro);
        b.putString("Nome",nomeRendeiro);
        it.putExtras(b);

        return it;
    }

    private Context mctx;
    private ListView lvwHist;
    private AppCompatButton butLoad;
    private Esel eselTipoOcorre;
    private Edata edatIni, edatFim;
    private TextView tvAguardeTitle, tvCodigo, tvNome;
    private RelativeLayout relAguarde;

    /**
     * mRendeiro is the first query parameter of every history load; mNome is only displayed.
     */
    private String mRendeiro, mNome;
    /**
     * mRecs stays null until the first load finishes; the adapter is created only after it is set,
     * so getCount never runs on a null list.
     */
    private lvHistAdapter mAdapter=null;
    private ArrayList<HistRec> mRecs;
    /**
     * Set in the ExtractFileFromDB constructor and cleared in its onPostExecute; document clicks
     * check it to refuse a second extraction while one is running.
     */
    private boolean mReadingFile=false;
    /**
     * Filled from the extraction task's background thread and emptied of files on disk by
     * onDestroy.
     */
    private ArrayList<File> mExtraidos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_histrendeiros);

        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);

        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.app_name);
            mActionBar.setSubtitle(R.string.title_act_histrendeiros);
        }

        this.mctx=this;

        relAguarde=findViewById(R.id.relAguarde);
        // The wait overlay starts hidden; each background task shows it in onPreExecute and hides
        // it when it ends.
        relAguarde.setVisibility(View.GONE);
        tvAguardeTitle=findViewById(R.id.tvAguardeTitle);

        tvCodigo=findViewById(R.id.tvCodigo);
        tvNome=findViewById(R.id.tvNome);
        edatIni=findViewById(R.id.edatIni);
        edatFim=findViewById(R.id.edatFim);
        eselTipoOcorre=findViewById(R.id.eselTipoOcorre);
        lvwHist=findViewById(R.id.lvwHist);
        butLoad=findViewById(R.id.butLoad);

        Bundle b = this.getIntent().getExtras();
        mRendeiro = b.getString("Rendeiro");
        mNome = b.getString("Nome");

        tvCodigo.setText(mRendeiro);
        tvNome.setText(mNome);

        // Each click starts a new load; the filter values are read on the UI thread in that task's
        // onPreExecute, so the latest selections are used.
        butLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LoadHistRendeiro().execute();
            }
        });

        // Fills the occurrence-type selector at start; its onPostExecute also enables the load
        // button.
        new LoadTipoOcorrencia().execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The documents extracted for viewing are removed when the screen is closed.
        for (File f : mExtraidos) f.delete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Builds a delimited list of code/description pairs from the TipoOcorrencia table and hands it
     * to the selector, using the field and record separators from MainMod.
     */
    private class LoadTipoOcorrencia extends AsyncTask<Void, Void, Void> {

        private StringBuilder mLista;

        public LoadTipoOcorrencia() {
            mLista = new StringBuilder();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            relAguarde.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The first entry has an empty code and the label "Todas"; a blank key makes
            // LoadHistRendeiro skip the type filter. With one type "A"/"Visita" the list is
            // empty-code, field separator, "Todas", record separator, "A", field separator,
            // "Visita", record separator.
            mLista.append("");
            mLista.append(MainMod.Esel_SepField);
            mLista.append("Todas");
            mLista.append(MainMod.Esel_SepReg);

            DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            try {
                dbe.open();

                // Ordered by description, so the selector lists types alphabetically after the
                // "Todas" entry.
                Cursor cur = dbe.Database().rawQuery("Select Codigo, Descricao from TipoOcorrencia Order By Descricao", null);
                while (cur.moveToNext()) {
                    mLista.append(cur.getString(cur.getColumnIndex("Codigo")));
                    mLista.append(MainMod.Esel_SepField);
                    mLista.append(cur.getString(cur.getColumnIndex("Descricao")));
                    mLista.append(MainMod.Esel_SepReg);
                }

                cur.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the database whether or not the query succeeded.
                if (dbe.Database().isOpen()) dbe.Database().close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            relAguarde.setVisibility(View.GONE);

            eselTipoOcorre.SetLista(mLista.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
            butLoad.setEnabled(true);

        }
    }

    /**
     * Runs the filtered history query off the UI thread and groups its flat rows into a new list,
     * which replaces mRecs when the task ends.
     */
    private class LoadHistRendeiro extends AsyncTask<Void, Void, Void> {

        private String dataIni, dataFim, tipoOcorre;
        private ArrayList<HistRec> recs;

        public LoadHistRendeiro() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            relAguarde.setVisibility(View.VISIBLE);

            // A fresh list is created on the UI thread before the background query fills it. It
            // replaces mRecs, under a new adapter, only in onPostExecute.
            recs = new ArrayList<>();

            // An empty date or key means no bound for that filter; the dates are compared against
            // HistRendeiros.Data as values in SQL.
            dataIni = edatIni._getDataAMD();
            dataFim = edatFim._getDataAMD();
            tipoOcorre = eselTipoOcorre.GetChave();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            try {
                dbe.open();

                ArrayList<String> params = new ArrayList<>();
                params.add(mRendeiro);

                // The left joins give one row per entry, document and keyword combination; entries
                // without documents or documents without keywords still appear, with the IfNull
                // defaults of '' or 0. The inner join drops entries whose type code is not in
                // TipoOcorrencia.
                String sql="Select HistRendeiros.ID, HistRendeiros.Data, HistRendeiros.Referencia, HistRendeiros.TipoOcorrencia, " +
                           "       TipoOcorrencia.Descricao as TipoOcorrenciaDesc, HistRendeiros.Tema, HistRendeiros.Participantes, " +
                        "          HistRendeiros.Observacoes, IfNull(HistRendeirosDocs.NumRegisto,0) as DocNumRegisto, " +
                        "          IfNull(HistRendeirosDocs.DocID,'') as DocID, IfNull(HistRendeirosDocs.Data,'') as DocData, " +
                        "          IfNull(HistRendeirosDocs.DocConfidencial,0) as DocConfidencial, IfNull(HistRendeirosDocs.FileName,'') as FileName, " +
                        "          IfNull(HistRendeirosDocs.FormaEnvio,0) as DocFormaEnvio, IfNull(HistRendeirosPalavraChave.PalavraChave,'') as PalavraChave, " +
                        "          IfNull(PalavraChave.Descricao,'') as PalavraChaveDesc " +
                        "   from HistRendeiros Inner Join TipoOcorrencia on TipoOcorrencia.Codigo = HistRendeiros.TipoOcorrencia " +
                           " Left Outer Join HistRendeirosDocs on HistRendeirosDocs.ID = HistRendeiros.ID " +
                           " Left Outer Join HistRendeirosPalavraChave on HistRendeirosPalavraChave.ID = HistRendeiros.ID and HistRendeirosPalavraChave.DocID = HistRendeirosDocs.DocID " +
                           " Left Outer Join PalavraChave on PalavraChave.Codigo = HistRendeirosPalavraChave.PalavraChave" +
                           " Where HistRendeiros.Rendeiro=?";

                // Each optional filter appends its condition and its value together, so the order
                // of params always matches the order of the placeholders.
                if (dataIni.trim().length() != 0) {
                    sql = sql + " and HistRendeiros.Data >=? ";
                    params.add(dataIni);
                }
                if (dataFim.trim().length() != 0) {
                    sql = sql + " and HistRendeiros.Data <=? ";
                    params.add(dataFim);
                }
                if (tipoOcorre.trim().length() != 0) {
                    sql = sql + " and HistRendeiros.TipoOcorrencia=?";
                    params.add(tipoOcorre);
                }

                // ID and DocID keep each entry's rows, and each document's rows, together.
                sql=sql+"Order By HistRendeiros.Data, HistRendeiros.TipoOcorrencia, HistRendeiros.ID, HistRendeirosDocs.DocID";

                Cursor cur = dbe.Database().rawQuery(sql, params.toArray(new String[0]));
                // With no rows there is nothing to group and the loops below are skipped.
                boolean eof=!cur.moveToFirst();

                // Rows are grouped by record ID and then by document ID; keywords are joined per document
                HistRec hr;
                HistRecDocs hrd;
                // Each pass starts a new entry from the current row. Example rows (ID 1, D1, k1),
                // (1, D1, k2), (1, D2, none), (2, none, none) give entry 1 with D1 holding "k1
                // desc; k2 desc" and D2 with no keywords, then entry 2 with no documents.
                while (!eof) {

                    hr = new HistRec();

                    hr.ID = cur.getString(cur.getColumnIndex("ID"));
                    hr.Data = cur.getString(cur.getColumnIndex("Data"));
                    hr.Referencia = cur.getString(cur.getColumnIndex("Referencia"));
                    hr.TipoOcorrencia = cur.getString(cur.getColumnIndex("TipoOcorrencia"));
                    hr.TipoOcorrenciaDesc = cur.getString(cur.getColumnIndex("TipoOcorrenciaDesc"));
                    hr.Tema = cur.getString(cur.getColumnIndex("Tema"));
                    hr.Participantes = cur.getString(cur.getColumnIndex("Participantes"));
                    hr.Observacoes = cur.getString(cur.getColumnIndex("Observacoes"));

                    // Each pass starts a document from the current row. When the row's ID differs,
                    // the finished entry is stored and control returns to the outer loop without
                    // moving the cursor, so that row begins the next entry.
                    while (true) {
                        if (!cur.getString(cur.getColumnIndex("ID")).equals(hr.ID)) {
                            recs.add(hr);
                            hr=null;
                            break;
                        }

                        hrd = new HistRecDocs();
                        hrd.docNumRegisto = cur.getInt(cur.getColumnIndex("DocNumRegisto"));
                        hrd.docID = cur.getString(cur.getColumnIndex("DocID"));
                        hrd.docData = cur.getString(cur.getColumnIndex("DocData"));
                        hrd.docConfidencial = cur.getInt(cur.getColumnIndex("DocConfidencial"));
                        hrd.docFormaEnvio = cur.getInt(cur.getColumnIndex("DocFormaEnvio"));
                        hrd.docFileName = cur.getString(cur.getColumnIndex("FileName"));

                        // Consumes every row with the same ID and DocID, adding each row's keyword
                        // to the current document.
                        while (true) {

                            if (!cur.getString(cur.getColumnIndex("ID")).equals(hr.ID) ||
                                 !cur.getString(cur.getColumnIndex("DocID")).equals(hrd.docID) ) {
                                // A blank DocID comes from the left join finding no document, so
                                // that placeholder is not added and the entry keeps an empty Docs
                                // list.
                                if (hrd.docID.trim().length()!=0) hr.Docs.add(hrd);
                                hrd=null;
                                break;
                            }

                            // Rows without a keyword hold '' and add nothing; the "; " separator
                            // is added only when a keyword is already present.
                            if (cur.getString(cur.getColumnIndex("PalavraChave")).trim().length()>0) {
                                if (hrd.docPalavras.trim().length()!=0)
                                    hrd.docPalavras = hrd.docPalavras + "; ";
                                hrd.docPalavras = hrd.docPalavras + cur.getString(cur.getColumnIndex("PalavraChaveDesc"));
                            }

                            // After the last row no ID or DocID change can close the open document
                            // and entry, so the document is added here and the entry at the eof
                            // check below.
                            if (!cur.moveToNext()) {
                                eof=true;
                                if (hrd.docID.trim().length()!=0) hr.Docs.add(hrd);
                                break;
                            }

                        }

                        if (eof) {
                            recs.add(hr);
                            break;
                        }
                    }

                    // Leaves the outer loop once the cursor is exhausted; the entry was already
                    // stored.
                    if (eof) break;

                }

                cur.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbe.Database().isOpen()) dbe.Database().close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            relAguarde.setVisibility(View.GONE);

            // The list is swapped and a new adapter made on the UI thread; mRecs is never changed
            // in place while shown.
            mRecs = recs;
            mAdapter = new lvHistAdapter();
            lvwHist.setAdapter(mAdapter);
            Funcoes.setListViewHeightBasedOnChildren(lvwHist);

        }
    }

    /**
     * Renders mRecs, one row per entry, with a nested row per attached document.
     */
    private class lvHistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mRecs.size();
        }

        @Override
        public Object getItem(int i) {
            return mRecs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final HistRec hr = mRecs.get(i);

            LayoutInflater inflater=null;

            // A layout is inflated only when no recycled view is passed; the inflater then stays
            // null and is fetched below only if documents need rows.
            if (view == null) {
                inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.lv_histrendeiros, null);
                view.setId(i);
            }

            TextView tvData = view.findViewById(R.id.tvData);
            TextView tvReferencia = view.findViewById(R.id.tvReferencia);
            TextView tvTipoOcorrencia = view.findViewById(R.id.tvTipoOcorrencia);
            TextView tvTema = view.findViewById(R.id.tvTema);
            TextView tvParticipantes = view.findViewById(R.id.tvParticipantes);
            TextView tvObservacoes = view.findViewById(R.id.tvObservacoes);

            tvData.setText(Funcoes.gData(hr.Data));
            tvReferencia.setText(hr.Referencia);
            tvTipoOcorrencia.setText(hr.TipoOcorrencia+" - "+hr.TipoOcorrenciaDesc);
            tvTema.setText(hr.Tema);
            tvParticipantes.setText(hr.Participantes);
            tvObservacoes.setText(hr.Observacoes);

            LinearLayout lo = view.findViewById(R.id.loDocs);
            // Row views are reused, so document rows from an earlier record are cleared before
            // this record's documents, if any, are added.
            lo.removeAllViews();
            if (hr.Docs.size()>0) {
                if (inflater==null) inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                try {

                    Button but;
                    TextView tv;
                    View reg=null;

                    // Each document gets its own inflated row; the button tag carries the DocID
                    // and its text the file name, and the click handler reads both back.
                    for (final HistRecDocs hrd : hr.Docs) {
                        reg= inflater.inflate(R.layout.lv_histrendeirosdocs,null);
                        lo.addView(reg);
                        but = reg.findViewById(R.id.butVerDoc);
                        but.setTag(hrd.docID);
                        but.setText(hrd.docFileName);
                        but.setOnClickListener(new View.OnClickListener() {
                            @RequiresApi(api = Build.VERSION_CODES.M)
                            @Override
                            public void onClick(View view2) {

                                // Only one extraction may run at a time; a click during one shows
                                // a wait message and does nothing else.
                                if (mReadingFile) {
                                    Toast.makeText(mctx,"Existe um processo pendente.\nAguarde por favor...",Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // Reads the DocID and name back from the clicked button rather
                                // than the loop variable, so they match what this row displays.
                                String DocID = view2.getTag().toString();
                                String DocName= ((Button)view2).getText().toString();

                                // Below API level M the write permission is not checked at run
                                // time. Otherwise extraction starts only when
                                // WRITE_EXTERNAL_STORAGE is granted; if not, the permission is
                                // requested and this click ends there, since the result callback
                                // only passes the result to super.
                                if (Funcoes.CheckApiLevel() < Build.VERSION_CODES.M) {
                                    new ExtractFileFromDB(DocID,DocName).execute();
                                } else {
                                    if (ContextCompat.checkSelfPermission(mctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        new ExtractFileFromDB(DocID,DocName).execute();
                                    } else {
                                        ActivityCompat.requestPermissions((Activity) mctx, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainMod.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                    }
                                }
                            }
                        });

                        tv = reg.findViewById(R.id.tvInfoDoc);
                        // The keyword line shows the "; "-joined descriptions, or nothing after
                        // the label when the document has none.
                        tv.setText("Data: "+ Funcoes.gData(hrd.docData)+"\nPalavras-Chave: "+hrd.docPalavras);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return view;
        }
    }

    /**
     * Writes a document's stored zip blob to a folder on external storage, unpacks it there,
     * removes the zip and, on success, opens the unpacked file with a viewer app; mDocName is both
     * the zip's base name and the expected unpacked file name.
     */
    private class ExtractFileFromDB extends AsyncTask<Void, Void, Void> {
        private String mDocId="", mDocName="", mExtractedPath="";
        private boolean mExtracted=false;

        public ExtractFileFromDB(String DocId, String DocName) {
            mDocId=DocId;
            mDocName=DocName;

            // Set in the constructor, which runs on the UI thread before execute, so the click
            // guard applies at once.
            mReadingFile=true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            relAguarde.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            DB_Empresa dbe = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            try {
                dbe.open();

                // Files go under the "AGestRendas" folder at the root of external storage, created
                // when missing.
                String SDCardRoot = Environment.getExternalStorageDirectory() + "/";

                File pasta = new File(SDCardRoot+"AGestRendas");
                if (!pasta.exists()) pasta.mkdirs();

                String psPasta=pasta.getAbsolutePath()+"/";

                // The name comes from the button text and may contain path parts; both the zip and
                // the target must resolve inside the folder, e.g. "../x.pdf" resolves one level up
                // and is refused. Returning here leaves mExtracted false, so the failure message
                // is shown.
                if (!isInsideFolder(pasta, new File(psPasta+mDocName+".zip")) || !isInsideFolder(pasta, new File(psPasta+mDocName))) {
                    return null;
                }

                // Only the first matching row is used; with no row no zip is written, unpackZip
                // cannot open it and returns false.
                Cursor cur = dbe.Database().rawQuery("Select Documento from HistRendeirosDocs Where DocID=?",new String[]{mDocId});
                if (cur.moveToNext()) {
                    byte[] blob = cur.getBlob(cur.getColumnIndex("Documento"));
                    File fZip = new File(psPasta+mDocName+".zip");
                    FileOutputStream fos = new FileOutputStream(fZip);
                    try {
                        fos.write(blob);
                    } finally {
                        fos.close();
                    }
                }

                cur.close();

                // The viewer later opens psPasta plus mDocName, so this relies on the archive
                // producing a file with exactly that name in the folder.
                mExtracted=unpackZip(psPasta, mDocName+".zip");

                File fZip = new File(psPasta+mDocName+".zip");

                // The temporary zip is removed whether or not unpacking succeeded.
                if (fZip.exists()) fZip.delete();

                mExtractedPath=psPasta+mDocName;

                File fDel = new File(mExtractedPath);
                // The extracted file stays on disk while it is being viewed and is deleted when
                // this screen is destroyed, or else when the VM exits.
                fDel.deleteOnExit();
                mExtraidos.add(fDel);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbe.Database().isOpen()) dbe.Database().close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The extraction flag is cleared whatever the outcome, so the next document click is
            // accepted.
            relAguarde.setVisibility(View.INVISIBLE);
            mReadingFile=false;
            if (mExtracted) {

                Uri uri;

                try {
                    // The authority is the package name plus ".GenericFileProvider"; if getting
                    // the URI fails the task returns without a message.
                    uri= FileProvider.getUriForFile(mctx, mctx.getApplicationContext().getPackageName() + ".GenericFileProvider", new File(mExtractedPath));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                Intent vIt = new Intent( Intent.ACTION_VIEW);
                if (mExtractedPath.contains(".doc") || mExtractedPath.contains(".docx")) {
                    vIt.setDataAndType(uri, "application/msword");
                } else if (mExtractedPath.contains(".pdf")) {
                    vIt.setDataAndType(uri, "application/pdf");
                } else if (mExtractedPath.contains(".ppt") || mExtractedPath.contains(".pptx")) {
                    vIt.setDataAndType(uri, "application/vnd.ms-powerpoint");
                } else if (mExtractedPath.contains(".xls") || mExtractedPath.contains(".xlsx")) {
                    vIt.setDataAndType(uri, "application/vnd.ms-excel");
                } else if (mExtractedPath.contains(".zip")) {
                    vIt.setDataAndType(uri, "application/zip");
                } else if (mExtractedPath.contains(".rar")) {
                    vIt.setDataAndType(uri, "application/x-rar-compressed");
                } else if (mExtractedPath.contains(".rtf")) {
                    vIt.setDataAndType(uri, "application/rtf");
                } else if (mExtractedPath.contains(".wav") || mExtractedPath.contains(".mp3")) {
                    vIt.setDataAndType(uri, "audio/x-wav");
                } else if (mExtractedPath.contains(".gif")) {
                    vIt.setDataAndType(uri, "image/gif");
                } else if (mExtractedPath.contains(".jpg") || mExtractedPath.contains(".jpeg") || mExtractedPath.contains(".png")) {
                    vIt.setDataAndType(uri, "image/jpeg");
                } else if (mExtractedPath.contains(".txt")) {
                    vIt.setDataAndType(uri, "text/plain");
                } else if (mExtractedPath.contains(".3gp") || mExtractedPath.contains(".mpg") ||
                        mExtractedPath.contains(".mpeg") || mExtractedPath.contains(".mpe") ||
                        mExtractedPath.contains(".mp4") || mExtractedPath.contains(".avi")) {
                    vIt.setDataAndType(uri, "video/*");
                } else {
                    vIt.setDataAndType(uri, "*/*");
                }
                try {
                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the provider URI;
                    // if no app handles the intent the exception is only logged.
                    vIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    vIt.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mctx.startActivity(vIt);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Reached when the path check refused the name, the blob was missing, the zip
                // could not be read, an entry would land outside the folder or unpacking threw.
                Toast.makeText(mctx,"Ocorreu uma falha ao extrair o documento da base de dados\nTente novamente por favor...",Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Checks every entry name before anything is written. If any entry would land outside path,
     * extraction is refused and false is returned; so it is when the zip can't be read.
     */
    private boolean unpackZip(String path, String zipname)
    {
        // Two passes over the archive: ZipFile only scans the names and is closed before
        // ZipArchive writes the entries into path.
        try {
            File base = new File(path);
            ZipFile zf = new ZipFile(path+zipname);
            try {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Each entry name is resolved against the folder, so a name such as "../x"
                    // resolves to the parent and stops the whole extraction.
                    if (!isInsideFolder(base, new File(base, entry.getName()))) {
                        return false;
                    }
                }
            } finally {
                zf.close();
            }
            ZipArchive.unzip(path+zipname,path,"");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The appended
     * separator keeps a sibling such as "/sd/AGestRendasX" from matching base "/sd/AGestRendas",
     * and the base folder itself does not count as inside. getCanonicalPath can throw IOException,
     * which the callers catch.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

}
