/*
 * Tests the property map screen with native graphics. Choosing a property and a parcel draws a
 * tiled map in a SubsamplingScaleImageView. A long press on an outline names that contract and
 * enables opening it, and properties or parcels without a map show a toast. showMap deletes old
 * tempfile images from the cache, picks the parcel, redraws until the view is ready, and decodes
 * the image the app saved for that choice. longPress converts map pixels to view coordinates, so
 * positions refer to the map whatever its scale.
 */
package elsif.pt.agestrendas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith (RobolectricTestRunner.class)
@GraphicsMode (GraphicsMode.Mode.NATIVE)
public class PrediosTest extends AppTestBase
{
  private Act_ConsultaPredios act;
  private SubsamplingScaleImageView img;

  private void start () throws Exception
  {
    importedMenu ();
    act = Robolectric.buildActivity (Act_ConsultaPredios.class).setup ().get ();
    settle ();
    img = act.findViewById (R.id.imgPredio);
  }

  /** Chooses a parcel and waits for the map view; returns the map image the app saved. */
  private Bitmap showMap (String parcela) throws Exception
  {
    // Old tempfiles are removed first, so the file found afterwards belongs to this choice.
    for (File f : act.getCacheDir ().listFiles ())
      if (f.getName ().startsWith ("tempfile")) f.delete ();
    choose ((Esel) act.findViewById (R.id.eselParcela), parcela);
    Bitmap screen = Bitmap.createBitmap (img.getWidth (), img.getHeight (), Bitmap.Config.ARGB_8888);
    // The view is drawn on each check so it gets a canvas to render its tiles onto until it
    // reports ready.
    until (() -> {
      img.draw (new Canvas (screen));
      return img.isReady ();
    });
    for (File f : act.getCacheDir ().listFiles ())
      if (f.getName ().startsWith ("tempfile")) return BitmapFactory.decodeFile (f.getPath ());
    throw new AssertionError ("no map saved");
  }

  private void longPress (float sx, float sy)
  {
    // sx and sy are pixels of the map image and are turned into touch coordinates on the view.
    PointF p = img.sourceToViewCoord (sx, sy);
    long t = SystemClock.uptimeMillis ();
    img.dispatchTouchEvent (MotionEvent.obtain (t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
    // The main looper is advanced by one second between DOWN and UP so the gesture counts as a
    // long press.
    shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofSeconds (1));
    img.dispatchTouchEvent (MotionEvent.obtain (t, SystemClock.uptimeMillis (), MotionEvent.ACTION_UP, p.x, p.y, 0));
  }

  private String label ()
  {
    return ((TextView) act.findViewById (R.id.labelContrato)).getText ().toString ();
  }

  private static void assertColor (int expected, int actual)
  {
    // Sums the red, green and blue differences and allows under 40 for scaling and smoothing; for
    // example 0x8D6E63 against 0x8A6C60 differs by 3 + 2 + 3 = 8 and passes.
    int diff = Math.abs (Color.red (expected) - Color.red (actual)) + Math.abs (Color.green (expected) - Color.green (actual))
            + Math.abs (Color.blue (expected) - Color.blue (actual));
    assertTrue (String.format ("#%06X ~ #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF), diff < 40);
  }

  @Test
  public void parcelMapNamesTheContractUnderALongPressAndOpensIt () throws Exception
  {
    start ();
    Esel parcela = act.findViewById (R.id.eselParcela);
    choose ((Esel) act.findViewById (R.id.eselPredio), "Herdade do Monte");
    assertEquals ("", parcela.GetChave ());
    showMap ("[2] Parcela Sul");

    longPress (80, 20);
    assertEquals ("Rendeiro:António Manuel Silva\r\n Contrato nº1", label ());
    assertTrue (act.findViewById (R.id.butVerContrato).isEnabled ());
    act.findViewById (R.id.butVerContrato).performClick ();
    assertEquals (1, shadowOf (act).getNextStartedActivity ().getIntExtra ("NumContrato", 0));

    longPress (10, 50);
    // A press outside every outline puts back the default label and disables the contract button.
    assertEquals (act.getString (R.string.label_Contrato), label ());
    assertFalse (act.findViewById (R.id.butVerContrato).isEnabled ());
  }

  @Test
  public void tilesAndOutlinesArePlacedOnTheMap () throws Exception
  {
    start ();
    choose ((Esel) act.findViewById (R.id.eselPredio), "Herdade do Monte");

    // A parcel on the second row only: its row, filled to the left, makes a 128x64 map.
    Bitmap map = showMap ("[2] Parcela Sul");
    assertEquals (128, map.getWidth ());
    assertEquals (64, map.getHeight ());
    assertColor (0x8D6E63, map.getPixel (32, 32));
    assertColor (0x64B5F6, map.getPixel (120, 60));
    // Outlines take the contract's colour, stored as a VB colour (0x00BBGGRR).
    assertEquals (Color.BLUE, Funcoes.VBColorConvert (16711680));
    assertEquals (Color.RED, Funcoes.VBColorConvert (255));
    // Contract 2 on the same tile has ended: no outline there.
    longPress (110, 48);
    assertEquals (act.getString (R.string.label_Contrato), label ());

    // The map of all parcels has two rows, 128 pixels high, and the four corner areas hold
    // different tile colours.
    map = showMap ("Todas as Parcelas");
    assertEquals (128, map.getHeight ());
    assertColor (0x4CAF50, map.getPixel (5, 5));
    assertColor (0xFFEB3B, map.getPixel (100, 5));
    assertColor (0x8D6E63, map.getPixel (5, 100));
    assertColor (0x64B5F6, map.getPixel (100, 120));
    longPress (30, 30);
    assertEquals ("Rendeiro:António Manuel Silva\r\n Contrato nº1", label ());
    longPress (110, 110);
    assertEquals (act.getString (R.string.label_Contrato), label ());
  }

  @Test
  public void parcelWithoutMapShowsItsMessage () throws Exception
  {
    start ();
    choose ((Esel) act.findViewById (R.id.eselPredio), "Quinta da Ribeira");
    // This property has a map, but this parcel does not, so the parcel message is shown.
    choose ((Esel) act.findViewById (R.id.eselParcela), "[1] Horta");
    assertEquals ("O mapa para este prédio / parcela não se encontra definido!", ShadowToast.getTextOfLatestToast ());

    // A property with no map (a 0 grid): its message, for all parcels and for one.
    choose ((Esel) act.findViewById (R.id.eselPredio), "Courela do Vale");
    choose ((Esel) act.findViewById (R.id.eselParcela), "Todas as Parcelas");
    assertEquals ("O mapa para este prédio não se encontra definido!", ShadowToast.getTextOfLatestToast ());
    choose ((Esel) act.findViewById (R.id.eselParcela), "[1] Olival");
    assertEquals ("O mapa para este prédio / parcela não se encontra definido!", ShadowToast.getTextOfLatestToast ());
  }
}
