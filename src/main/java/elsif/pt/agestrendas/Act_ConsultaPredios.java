/*
 * Shows a map of a chosen property (prédio) and parcel, built from image tiles stored in a local
 * SQLite database, with the outlines of current contracts drawn on top as rectangles. A long press
 * on an outline shows the tenant and contract number and enables a button that opens that
 * contract. Two Esel selectors drive reloads: picking a property reloads the parcel list, and
 * picking a parcel rebuilds the image. All database and bitmap work runs in the
 * LoadPrediosParcelas task, which fills mPosSegment, hands its outlines to mPosDraw and writes the
 * finished image to a temporary cache file shown by the zoomable view. mTaskRunning blocks new
 * loads while a task is running.
 */
package elsif.pt.agestrendas;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Act_ConsultaPredios extends AppCompatActivity {

    /**
     * Keeps the activity as a Context so the anonymous listeners and the inner task can open the
     * database, build intents and show toasts.
     */
    private Context mctx;

    /**
     * Waiting overlay, made visible in onPreExecute and hidden again in onPostExecute.
     */
    private RelativeLayout relAguarde;
    private TextView tvAguardeTitle;

    private SubsamplingScaleImageView imgPredio;
    /**
     * The key read from this selector through GetChave is the property code used in every query.
     * Its list is filled with records joined by MainMod.Esel_SepField and MainMod.Esel_SepReg.
     */
    private Esel eselPredio;
    private Esel eselParcela;

    /**
     * Path of the temporary JPEG that holds the map with its outlines. An empty string means no
     * image was produced, and onPostExecute then shows the placeholder drawable. The file is
     * deleted by the next task's constructor and by onDestroy.
     */
    private String finalFileName;
    /**
     * Written on the background thread by PrepareImages and recycled there once the temporary file
     * is saved.
     */
    private Bitmap finalBitmap;

    private ArrayList<PosDraw> mPosDraw;           //list com os desenhos dos contratos...
    private ArrayList<PosSegment> mPosSegment;     //list com os segmentos...

    private TextView labelContrato;
    private ImageButton butVerContrato;

    /**
     * Contract number of the last outline hit by a long press. It is passed to
     * Act_ConsultaContrato and only matters while the button is enabled.
     */
    private int mLastContrato;

    public static Intent getBaseIntent(Context context) {
        return new Intent(context, Act_ConsultaPredios.class);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_consultapredios);
        mctx = this;

        // Cleared so the view-contract button cannot open any contract before a long press has
        // found one.
        mLastContrato = 0;

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar aB = getSupportActionBar();
        if (aB!=null)
        {
            aB.setTitle(R.string.app_name);
            aB.setSubtitle(R.string.title_act_consultapredios);
        }

        relAguarde = findViewById(R.id.relAguarde);
        // The overlay starts hidden; the first task shows it in onPreExecute.
        relAguarde.setVisibility(View.GONE);
        tvAguardeTitle = findViewById(R.id.tvAguardeTitle);

        imgPredio = findViewById(R.id.imgPredio);
        eselPredio = findViewById(R.id.eselPredio) ;
        eselParcela = findViewById(R.id.eselParcela) ;

        labelContrato = findViewById(R.id.labelContrato);
        butVerContrato = findViewById(R.id.butVerContrato);
        // Stays disabled until a long press lands inside an outline.
        butVerContrato.setEnabled(false);

        butVerContrato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = Act_ConsultaContrato.getBaseIntent(mctx, mLastContrato);
                startActivity(i);
            }
        });

        // Long press hit test. viewToSourceCoord turns the touch point into image pixels, so the
        // test works at any zoom or pan. Each outline's bounds are inclusive, and the first match
        // in list order wins. Example: bounds 100..150 by 40..90 and a press that maps to (120.7,
        // 60.2), which truncates to (120, 60), is a hit.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {

                super.onLongPress(e);
                // Until the view has loaded an image, no source coordinates exist, so the press is
                // ignored.
                if (imgPredio.isReady()) {
                    PointF sPoint = imgPredio.viewToSourceCoord(e.getX(), e.getY());
                    boolean drawFound = false;
                    for (final PosDraw posD : mPosDraw)
                    {
                        if (((int)sPoint.x)>=posD.final_X && ((int)sPoint.x)<=posD.final_X2 && ((int)sPoint.y)>=posD.final_Y && ((int)sPoint.y)<=posD.final_Y2) {
                            labelContrato.setText("Rendeiro:" + posD.cont_RendeiroNome + "\r\n Contrato nº" + String.valueOf(posD.cont_NumContrato));

                            butVerContrato.setEnabled(true);
                            mLastContrato = posD.cont_NumContrato;
                            drawFound = true;
                            break;
                        }
                    }
                    // A press outside every outline resets the label and disables the button, so
                    // it never opens a contract that was picked earlier.
                    if (!drawFound) {
                        labelContrato.setText(R.string.label_Contrato);
                        butVerContrato.setEnabled(false);
                    }


                }
            }
        });

        imgPredio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the map is passed to the detector so it can recognise the long
                // press.
                return gestureDetector.onTouchEvent(event);
            }
        });


        // A new property only reloads the parcel list. The image is rebuilt later, once a parcel
        // is picked.
        eselPredio.setOnSelClickListener(new Esel.OnSelClickListener() {
            @Override
            public void onSelClick() {
                // Ignored while a task runs, because the task reads the selector keys in
                // onPreExecute and replaces the shared outline and segment lists.
                if (mTaskRunning) return;

                new LoadPrediosParcelas(false,true, false).execute();
            }
        }) ;

        eselParcela.setOnSelClickListener(new Esel.OnSelClickListener() {
            @Override
            public void onSelClick() {
                if (mTaskRunning) return;

                // A new parcel rebuilds only the image, using the keys currently selected in both
                // selectors.
                new LoadPrediosParcelas(false,false, true).execute();
            }
        }) ;

        //A baixo é a "mae" de todas as actividades....
        new LoadPrediosParcelas(true,true, false).execute();

    }

    /**
     * Releases the last bitmap and removes the temporary map file.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finalBitmap!=null) {
            finalBitmap.recycle();
        }
        finalBitmap = null;
        try {
            // The first task's constructor sets finalFileName to an empty string, so the path is
            // never null here, and an empty path matches no file.
            File fFile = new File(finalFileName);
            if (fFile.exists()) fFile.delete();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    private String mLastPredio = "";
    private String mLastParcela = "";
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute; both run on the UI thread, and
     * so do the selector listeners that read it.
     */
    private boolean mTaskRunning = false;

    //Le os prédios e as parcelas...
    private class LoadPrediosParcelas extends AsyncTask<Void, Void, Void>
    {
        /**
         * Copied from the selectors in onPreExecute on reloads only. On the first load they stay
         * empty, so the parcel query finds only rows whose Predio is empty, and the list then
         * holds just its two fixed entries.
         */
        private String chavePredio = "";
        private String chaveParcela = "";
        private StringBuilder listaPredios = new StringBuilder();
        private StringBuilder listaParcelas = new StringBuilder();
        /**
         * Set by PrepareImages when no map is defined and shown as a toast in onPostExecute.
         */
        private String mLastErrorMsg = "";
        private boolean mLoadPredios;
        private boolean mLoadParcelas;
        private boolean mLoadImg;
        /**
         * Filled on the background thread and assigned to mPosDraw only in onPostExecute. Until
         * then, long presses search the empty list set by the constructor.
         */
        private ArrayList<PosDraw> posDraw = new ArrayList<>();

        /**
         * Flags choose what is loaded: land list, parcel list, map image. Runs on the UI thread
         * and resets the shared results, so long presses find no outlines until this task
         * finishes and hands over the outlines it built. The previous temporary image is removed.
         */
        public LoadPrediosParcelas(boolean p_LoadPredios, boolean p_LoadParcelas, boolean p_LoadImg) {
            mLoadPredios = p_LoadPredios;
            mLoadParcelas = p_LoadParcelas;
            mLoadImg = p_LoadImg;

            if (finalFileName != null) new File(finalFileName).delete();
            finalFileName = "";
            mPosDraw = new ArrayList<>();
            mPosSegment = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mTaskRunning = true;
            relAguarde.setVisibility(View.VISIBLE);
            tvAguardeTitle.setText("Carregando prédios / parcelas");
            labelContrato.setText(R.string.label_Contrato);
            butVerContrato.setEnabled(false);
            // Drops the reference to the previous bitmap, which was already recycled at the end of
            // the last PrepareImages.
            finalBitmap = null;

            // On the first load no selection exists yet, so the keys are not read.
            if (!mLoadPredios) {
                chavePredio = eselPredio.GetChave();
                chaveParcela = eselParcela.GetChave();
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Any exception is printed and skips the rest of the loading. The finally block still
            // closes the database, and the lists built so far are still handed over.
            DB_Empresa db = new DB_Empresa(mctx, MainMod.DB_EmpresaName);
            try {
                db.open();

                if (mLoadPredios) {
                    // The first record has an empty key and holds the prompt text. Every record is
                    // key, field separator, description, record separator.
                    listaPredios.append(MainMod.Esel_SepField);
                    listaPredios.append("Indique o Prédio");
                    listaPredios.append(MainMod.Esel_SepReg);

                    String qS = "Select Codigo, Descricao from Predios Order By Descricao";
                    Cursor cCurPredios = db.Database().rawQuery(qS, null);

                    while (cCurPredios.moveToNext()) {
                        listaPredios.append(cCurPredios.getString(cCurPredios.getColumnIndex("Codigo")));
                        listaPredios.append(MainMod.Esel_SepField);
                        listaPredios.append(cCurPredios.getString(cCurPredios.getColumnIndex("Descricao")));
                        listaPredios.append(MainMod.Esel_SepReg);
                    }
                    cCurPredios.close();
                }

                if (mLoadParcelas) {
                    listaParcelas.append(MainMod.Esel_SepField);
                    listaParcelas.append("Indique a Parcela");
                    listaParcelas.append(MainMod.Esel_SepReg);
                    // "@Todas" is a marker key that PrepareImages tests to show the whole property
                    // map instead of a single parcel.
                    listaParcelas.append("@Todas");
                    listaParcelas.append(MainMod.Esel_SepField);
                    listaParcelas.append("Todas as Parcelas");
                    listaParcelas.append(MainMod.Esel_SepReg);
                    String qS = "Select CodigoParcela, Descricao, NumeroInterno from PrediosParcelas Where Predio=? Order by NumeroInterno ";
                    String[] qArgs = {chavePredio};
                    Cursor cCurParcelas = db.Database().rawQuery(qS, qArgs);

                    while (cCurParcelas.moveToNext()) {

                        listaParcelas.append(cCurParcelas.getString(cCurParcelas.getColumnIndex("CodigoParcela")));
                        listaParcelas.append(MainMod.Esel_SepField);
                        // Parcels are labelled "[NumeroInterno] Descricao" and listed in
                        // NumeroInterno order.
                        listaParcelas.append("[");
                        listaParcelas.append(cCurParcelas.getString(cCurParcelas.getColumnIndex("NumeroInterno")));
                        listaParcelas.append("] ");
                        listaParcelas.append(cCurParcelas.getString(cCurParcelas.getColumnIndex("Descricao")));
                        listaParcelas.append(MainMod.Esel_SepReg);

                    }
                    cCurParcelas.close();
                }

                if (mLoadImg) PrepareImages(db);

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (db.Database().isOpen()) db.Database().close();
            }

            return null;
        }

        /**
         * Builds the map image. It reads the tile grid, chooses the tile indices (the whole grid,
         * or the parcel's tiles trimmed to their bounding box), loads a cached composite or draws
         * one from the tile blobs, draws the contract rectangles and saves the result as a new
         * temporary file. finalFileName is set only at the end, so every early return leaves it
         * empty and the placeholder is shown.
         */
        private void PrepareImages(DB_Empresa db) {
            // An empty parcel key (the prompt entry) builds no image.
            if (chaveParcela.trim().length()==0) {
                return;
            }

            if (finalFileName.trim().length()!=0) {
                try
                {
                    File fFile = new File(finalFileName);
                    if (fFile.exists()) fFile.delete();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }


            boolean mostrarTodasParcelas = false;
            // "@Todas" is the marker added to the parcel list for the whole property.
            if (chaveParcela.equals("@Todas")) mostrarTodasParcelas=true;

            //Se ja existir a imagem em cache nao efectua a leitura das imagens do BD
            String nomeCacheFicheiro = getCacheDir().toString()+ "/" + chavePredio + ".jpg";
            // The cache names are <cache>/<predio>.jpg for the whole property and
            // <cache>/<predio>_<parcela>.jpg for one parcel. They hold the composite without
            // outlines, so it can be reused on later loads.
            if (!mostrarTodasParcelas) nomeCacheFicheiro = getCacheDir().toString()+ "/" + chavePredio + "_" + chaveParcela + ".jpg";
            File fFile = new File(nomeCacheFicheiro);



            // Range of tile indices read from PrediosImagens; maxIdx left at -1 means no map
            // exists.
            int minIdx = -1; int maxIdx = -1;
            int totalWidth = 0; int totalHeight = 0; int nXTotal = 0; int nYTotal = 0;

            // The Predios row gives the full image size and the grid as Img_NumW columns by
            // Img_NumH rows. With no row, all four values stay 0.
            String qS = "Select Img_TotalWidth, Img_TotalHeight, Img_NumW, Img_NumH From Predios Where Codigo=?";
            String[] qArgs = {chavePredio};

            Cursor cCur = db.Database().rawQuery(qS, qArgs);
            if (cCur.moveToNext()) {
                totalWidth = cCur.getInt(cCur.getColumnIndex("Img_TotalWidth"));
                totalHeight = cCur.getInt(cCur.getColumnIndex("Img_TotalHeight"));
                nXTotal = cCur.getInt(cCur.getColumnIndex("Img_NumW"));
                nYTotal = cCur.getInt(cCur.getColumnIndex("Img_NumH"));
            }
            cCur.close();

            if (!mostrarTodasParcelas) {
                //contar o numero de imagens / parcelas
                qS = "Select Count(NumRegisto) as Contagem, Max(IndexImg) as Max, Min(IndexImg) as Min from PrediosParcelasImgs Where Predio=? and Parcela=?";
                String[] qArgs2 = {chavePredio, chaveParcela};
                cCur = db.Database().rawQuery(qS, qArgs2);
                // Only a count above zero marks the parcel as having tiles. Otherwise maxIdx stays
                // -1 and the method ends with an error message.
                if (cCur.moveToNext())
                {
                    if (cCur.getInt(cCur.getColumnIndex("Contagem"))>0) {
                        minIdx = cCur.getInt(cCur.getColumnIndex("Max"));
                        maxIdx = cCur.getInt(cCur.getColumnIndex("Max"));
                    }
                }
                cCur.close();
            } else {
                //numero de imagens relativas ao mapa... caso seja maior q 0
                if (nXTotal>0) {
                    // Tiles are numbered row by row, so a grid of 4 columns and 3 rows uses
                    // indices 0 to 11.
                    minIdx = 0;
                    maxIdx = nXTotal*nYTotal-1;
                }
            }

            // No tiles means no image: finalFileName stays empty and only the message is shown.
            if (maxIdx==-1) {
                if (mostrarTodasParcelas) {
                    mLastErrorMsg = "O mapa para este prédio não se encontra definido!";
                } else {
                    mLastErrorMsg = "O mapa para este prédio / parcela não se encontra definido!";
                }
                return;
            }

            // Integer division, so with totalWidth 1000 and 3 columns each segment is 333 pixels
            // wide and the composite is 999 wide.
            int segmentoWidth = totalWidth/nXTotal;
            int segmentoHeight = totalHeight/nYTotal;

            //ler as imagens guardadas no BD
            int[][] imagensBD;

            if (!mostrarTodasParcelas) {

                // Grid of tile indices, where -1 marks a cell this parcel does not use.
                int[][] mapaLeituraImgIndex = new int[nYTotal][nXTotal];

                for (int ii = 0; ii < nYTotal; ++ii) {
                    for (int jj = 0; jj < nXTotal; ++jj) {
                        mapaLeituraImgIndex[ii][jj] = -1;
                    }
                }



                ArrayList<String> listQArgs = new ArrayList<>();
                qS = "Select IndexImg From PrediosParcelasImgs Where Predio=?";
                listQArgs.add(chavePredio);
                if (!mostrarTodasParcelas) {
                    qS += " and Parcela=?";
                    listQArgs.add(chaveParcela);
                }
                qArgs = listQArgs.toArray(new String[0]);
                qS += "Order By IndexImg";
                cCur = db.Database().rawQuery(qS, qArgs);
                // For each stored index, the grid is walked row by row with a counter until it
                // equals the index, which puts index i at row i / nXTotal and column i % nXTotal.
                // With 4 columns, index 6 goes to row 1, column 2. An index at or beyond the cell
                // count is not placed.
                while (cCur.moveToNext()) {
                    int iTemp = 0;
                    boolean estaDefinido = false;
                    for (int yyy = 0; yyy < nYTotal; yyy++) {
                        for (int xxx = 0; xxx < nXTotal; xxx++) {
                            if (iTemp == cCur.getInt(cCur.getColumnIndex("IndexImg"))) {
                                mapaLeituraImgIndex[yyy][xxx] = cCur.getInt(cCur.getColumnIndex("IndexImg"));
                                estaDefinido = true;
                                break;
                            }
                            iTemp++;
                        }
                        if (estaDefinido) break;
                    }
                }
                cCur.close();

                //Remover imagens vazias no mapa
                for (int yyy = 0; yyy < nYTotal; yyy++) {
                    for (int xxx = 0; xxx < nXTotal; xxx++) {
                        // Fills the empty cells to the left of each used cell in the same row with
                        // decreasing indices, and each value equals that cell's own row-major
                        // index. With 4 columns and only index 6 in row 1, that row becomes 4, 5,
                        // 6, -1. Cells to the right of the last used cell stay -1.
                        if (mapaLeituraImgIndex[yyy][xxx] != -1) {
                            int refImg = mapaLeituraImgIndex[yyy][xxx];
                            int kk = xxx - 1;
                            while (kk >= 0) {
                                refImg--;
                                if (mapaLeituraImgIndex[yyy][kk] == -1) {
                                    mapaLeituraImgIndex[yyy][kk] = refImg;
                                }
                                kk--;
                            }
                        }
                    }
                }

                // Tracks the box of filled cells. Segments are placed from its first row, as the
                // trimmed map is, and drawings are placed by those positions.
                int startX = -1, startY = -1, endX = -1, endY = -1;
                for (int yyy = 0; yyy < nYTotal; yyy++) {
                    for (int xxx = 0; xxx < nXTotal; xxx++) {
                        if (mapaLeituraImgIndex[yyy][xxx] != -1) {
                            if (startY == -1) startY = yyy;
                            if (startX == -1) startX = xxx;
                            // Because of the left fill, every used row starts at column 0, so
                            // startX always ends as 0 and the width of the box is the rightmost
                            // used column plus one.
                            if (yyy >= endY) endY = yyy;
                            if (xxx >= endX) endX = xxx;
                            PosSegment posS = new PosSegment();
                            posS.indexImg = mapaLeituraImgIndex[yyy][xxx];
                            posS.posX = xxx * segmentoWidth;
                            // Rows are measured from the first used row: with startY 1, a cell in
                            // row 2 gets posY equal to one segment height, while posX stays
                            // relative to column 0.
                            posS.posY = (yyy - startY) * segmentoHeight;
                            posS.segHeight = segmentoHeight;
                            posS.segWidth = segmentoWidth;
                            mPosSegment.add(posS);
                        }
                    }
                }

                //Cria um novo heightXwidth do mapa final
                //Creates a MxN matrix
                int numRows = endY - startY + 1;
                int numCols = endX - startX + 1;
                imagensBD = new int[numRows][numCols];

                minIdx = -1;
                maxIdx = -1;
                // jjj counts the used cells in the row; they run from column 0 without gaps, so it
                // equals xxx for each of them.
                int jjj = -1;
                for (int yyy = 0; yyy < nYTotal; yyy++) {
                    jjj = -1;
                    for (int xxx = 0; xxx < nXTotal; xxx++) {
                        if (mapaLeituraImgIndex[yyy][xxx] != -1) {
                            // Cells are visited in row-major order, so the first used cell holds
                            // the smallest index, and the largest index is kept as the upper bound
                            // of the tile query.
                            if (minIdx == -1) minIdx = mapaLeituraImgIndex[yyy][xxx];
                            if (mapaLeituraImgIndex[yyy][xxx] > maxIdx)
                                maxIdx = mapaLeituraImgIndex[yyy][xxx];
                            jjj++;
                            imagensBD[yyy - startY][jjj] = mapaLeituraImgIndex[yyy][xxx];
                        }
                    }
                }


                //Queremos o tamanho total em X e Y
                totalWidth = segmentoWidth * numCols;
                // The composite shrinks to the trimmed box. For example, 250 by 200 segments in 3
                // columns and 2 rows give a 750 by 400 image.
                totalHeight = segmentoHeight * numRows;
                nXTotal = numCols;
                nYTotal = numRows;

            } else {
                //Todas as imagens...
                //-- passar o nvalores das variaveis globais
                //Creates a MxN matrix
                imagensBD = new int[nYTotal][nXTotal];

                // The same row-major numbering as the stored IndexImg values, so cell (y, x) holds
                // y * nXTotal + x.
                int ind = 0;
                for (int yyy = 0; yyy < nYTotal; yyy++) {
                    for (int xxx = 0; xxx < nXTotal; xxx++) {
                        imagensBD[yyy][xxx] = ind;
                        ind++; //Incrementar a referencia a cada imagem que ja analisamos

                        PosSegment posS = new PosSegment();
                        posS.indexImg = imagensBD[yyy][xxx];
                        posS.posX = xxx * segmentoWidth;
                        posS.posY = yyy * segmentoHeight;
                        posS.segHeight = segmentoHeight;
                        posS.segWidth = segmentoWidth;
                        mPosSegment.add(posS);
                    }
                }
            }


            // RGB_565 uses two bytes per pixel and has no alpha, which halves memory compared with
            // ARGB_8888 for a map that needs no transparency.
            finalBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.RGB_565);

            // In both branches these equal segmentoWidth and segmentoHeight, since the totals are
            // whole multiples of the segment size or were divided by the same counts.
            int imgSegWidth = totalWidth / nXTotal;
            int imgSegHeight = totalHeight / nYTotal;

            //apenas gera se nao existir!
            if (fFile.exists())
            {
                // The cached composite replaces the blank bitmap created above, and no tiles are
                // read from the database.
                finalBitmap = BitmapFactory.decodeFile(nomeCacheFicheiro);
            } else {

                Canvas finalCanvas = new Canvas(finalBitmap);

                // Tiles are read in index order within the range found above. A tile whose index
                // is in no grid cell finds no match and is skipped.
                qS = "Select PrediosImagens.IndexImg, PrediosImagens.Img From PrediosImagens Where Predio=? and IndexImg >=? and IndexImg <=?";
                qS += "Order By PrediosImagens.IndexImg";
                qArgs = new String[]{chavePredio, String.valueOf(minIdx), String.valueOf(maxIdx)};
                cCur = db.Database().rawQuery(qS, qArgs);

                while (cCur.moveToNext()) {
                    for (int yyy = 0; yyy < imagensBD.length; yyy++)
                    {
                        boolean foundImg = false;
                        for (int xxx = 0; xxx < imagensBD[0].length; xxx++)
                        {
                            // Only the first cell in row-major order whose index matches receives
                            // the tile, then the search moves on to the next row.
                            if (imagensBD[yyy][xxx]==cCur.getInt(cCur.getColumnIndex("IndexImg"))) {
                                int yPos = yyy*imgSegHeight;
                                int xPos = xxx*imgSegWidth;

                                byte[] bytes = cCur.getBlob(cCur.getColumnIndex("Img"));
                                Bitmap segImg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                // Guarda a imagem num ficheiro ...
                                FileOutputStream fos = null;
                                try {
                                    // Each decoded tile is also written to the cache as
                                    // <predio>_seg<index>.jpg at full JPEG quality.
                                    String dirFile = getCacheDir().toString() + "/" + chavePredio + "_seg" + String.valueOf(imagensBD[yyy][xxx]) + ".jpg";
                                    File fFile1 = new File(dirFile);
                                    if (fFile1.exists()) fFile1.delete();

                                    fos = new FileOutputStream(fFile1);
                                    segImg.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (fos!=null) fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Tiles are drawn at their own pixel size from the cell's top-left
                                // corner, without scaling.
                                finalCanvas.drawBitmap(segImg, xPos, yPos, null);
                                segImg.recycle();
                                foundImg = true;
                                break;
                            }
                        }
                        if (foundImg) break;
                    }
                }
                cCur.close();

                //Grava o bitmap para ficheiro NO CACHE! = getCacheDir()
                FileOutputStream fos = null;
                // The composite is cached before any outline is drawn, so the cache holds the
                // plain map and outlines for current contracts are added fresh on each load.
                try {
                    File fFile1 = new File(nomeCacheFicheiro);
                    if (fFile1.exists()) fFile1.delete();

                    fos = new FileOutputStream(fFile1);
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos!=null) fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try
            {
                // The same date string fills all three date placeholders in the validity condition
                // below.
                String mAMD = Funcoes.getCurrentDateAMD();
                ArrayList<String> listQArgs = new ArrayList<>();
                qS = "Select Contratos.NumeroContrato, ContratosDraw.IndexImg, ContratosDraw.PosX, ContratosDraw.PosY, ContratosDraw.Width, ContratosDraw.Height, ContratosDraw.Color, ";
                qS += "Contratos.Rendeiro, Rendeiros.Nome  ";
                    qS += "From ContratosDraw ";
                    // Drawings are joined to contracts on both contract number and parcel, so a
                    // contract number used in two parcels does not pick up the other parcel's
                    // drawings.
                    qS += "Inner Join Contratos on ContratosDraw.NumContrato = Contratos.NumeroContrato and ContratosDraw.Parcela = Contratos.Parcela ";
                    qS += "Inner Join Rendeiros on Rendeiros.Codigo = Contratos.Rendeiro ";
                qS += "Where Contratos.Predio=? ";
                listQArgs.add(chavePredio);

                if (!mostrarTodasParcelas) {
                    qS += " and Contratos.Parcela=?  ";
                    listQArgs.add(chaveParcela);
                }

                //Apenas queres mostrar os contratos que estão a vigorar neste momento... são todos os contratos são:
                //Contratos cujo- data inicio menor que "hoje", a data final esta em branco e a parcela esta activa;
                //Contratos cuja- data inicio menor que "hoje", a data final seja maior que "hoje" e a parcela esta activa;
                qS += "and ((Contratos.Data <=? and Contratos.DataFim='') or (Contratos.Data <=? and Contratos.DataFim >=?)) and Contratos.ParcelaActiva=1 ";
                listQArgs.add(mAMD);
                listQArgs.add(mAMD);
                listQArgs.add(mAMD);

                qArgs = listQArgs.toArray(new String[0]);

                cCur = db.Database().rawQuery(qS, qArgs);
                while (cCur.moveToNext()) {
                    PosDraw pDraw = new PosDraw();
                    pDraw.indexImg = cCur.getInt(cCur.getColumnIndex("IndexImg"));
                    pDraw.posX = cCur.getDouble(cCur.getColumnIndex("PosX"));
                    pDraw.posY = cCur.getDouble(cCur.getColumnIndex("PosY"));
                    pDraw.height = cCur.getDouble(cCur.getColumnIndex("Height"));
                    pDraw.width = cCur.getDouble(cCur.getColumnIndex("Width"));
                    pDraw.color = cCur.getInt(cCur.getColumnIndex("Color"));
                    pDraw.cont_NumContrato = cCur.getInt(cCur.getColumnIndex("NumeroContrato"));
                    pDraw.cont_Rendeiro = cCur.getString(cCur.getColumnIndex("Rendeiro"));
                    pDraw.cont_RendeiroNome = cCur.getString(cCur.getColumnIndex("Nome"));
                    posDraw.add(pDraw);
                }
                cCur.close();

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            //criar objecto desenho
            if (fFile.exists())
            {
                // Bitmaps decoded from a file are immutable by default, and a Canvas needs a
                // mutable one, so a mutable copy is made before drawing.
                finalBitmap = finalBitmap.copy(Bitmap.Config.RGB_565, true);
            }

            Canvas fCanvas = new Canvas(finalBitmap);

            //define as cores e todos os desenhos / finalBitmap
            for (final PosDraw pDraw : posDraw) {
                // The outline is placed on the first segment with the same tile index. A drawing
                // on a tile that is not part of the current map is not drawn.
                PosSegment posSeg = null;
                for (PosSegment posS : mPosSegment)
                {
                    if (posS.indexImg==pDraw.indexImg) {
                        posSeg = posS;
                        break;
                    }
                }

                if (posSeg!=null) {

                    // Position and size are stored as fractions of a tile. For a segment at (500,
                    // 200) sized 250 by 200, posX 0.2, posY 0.5, width 0.4 and height 0.25 give x
                    // 550, y 300 and a 100 by 50 rectangle from (550, 300) to (650, 350).
                    int y = (int) (posSeg.posY + (pDraw.posY * posSeg.segHeight));
                    int x = (int) (posSeg.posX + (pDraw.posX * posSeg.segWidth));
                    int mHeight = (int) ((pDraw.height * posSeg.segHeight));
                    int mWidth = (int) ((pDraw.width * posSeg.segWidth));
                    // The stored colour value goes through Funcoes.VBColorConvert before it is
                    // used as the paint colour; the stroke style draws only the outline.
                    int mColor = Funcoes.VBColorConvert(pDraw.color);

                    Rect rec = new Rect(x, y, x+mWidth, y+mHeight);
                    // The bounds are kept in composite pixels, the same space that
                    // viewToSourceCoord returns, because the saved file has the composite's
                    // dimensions.
                    pDraw.final_X = x;
                    pDraw.final_Y = y;
                    pDraw.final_X2 = rec.right;
                    pDraw.final_Y2 = rec.bottom;

                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(mColor);
                    fCanvas.drawRect(rec, paint);
                }

            }

            //Grava sem preserver a imagem original
            FileOutputStream fos1 = null;

            // Each build gets a new name from the property code and the current date and time,
            // with colons replaced by underscores in the file name.
            finalFileName = getCacheDir() + "/" + "tempfile" + chavePredio + Funcoes.getCurrentDateTime().replace(":", "_") + "_temp.jpg";

            try
            {
                File fFile1 = new File(finalFileName);
                if (fFile1.exists()) fFile1.delete();

                fos1 = new FileOutputStream(fFile1);

                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos1);
                // Besides deletion by the next task and by onDestroy, the file is also marked for
                // removal when the virtual machine exits.
                fFile1.deleteOnExit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally {
                try {
                    if (fos1!=null) fos1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The view loads the saved file rather than this bitmap, so its memory can be freed
            // right away.
            if (finalBitmap!=null) finalBitmap.recycle();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            relAguarde.setVisibility(View.GONE);
            // Hands the outlines to the long-press handler only once the image they belong to is
            // ready to show.
            mPosDraw = posDraw;

            if (mLastErrorMsg.trim().length()!=0) Toast.makeText(mctx, mLastErrorMsg, Toast.LENGTH_LONG).show();

            // Only the lists this task was asked to load are replaced, so a parcel-only reload
            // keeps the property list and its selection.
            if (mLoadPredios) eselPredio.SetLista(listaPredios.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);
            if (mLoadParcelas) eselParcela.SetLista(listaParcelas.toString(), MainMod.Esel_SepField, MainMod.Esel_SepReg);

            if (mLoadImg) {
                try {
                    // An empty path means PrepareImages returned early, so the placeholder
                    // drawable is shown instead.
                    if (finalFileName.trim().length() != 0) {
                        imgPredio.setImage(ImageSource.uri(finalFileName));
                    } else {
                        imgPredio.setImage(ImageSource.resource(R.drawable.pic_nopic));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Cleared last, so selector clicks stay ignored until the lists and the image have
            // been handed over.
            mTaskRunning = false;
        }
    }



}
