/*
 * Opens WMenu in Robolectric as the launcher would, and if WMenu starts another activity, builds
 * that one from the same intent. It then prints the class, action-bar title and subtitle, and
 * visible texts of the screen reached, and saves a PNG of its whole window. serverUrl and settle
 * come from AppTestBase.
 */
package elsif.pt.agestrendas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the README's start command. Starts the import service stand-in, launches WMenu as
 * the launcher does, and shows the screen the app opens on (its texts and a screenshot).
 */
@RunWith (RobolectricTestRunner.class)
@GraphicsMode (GraphicsMode.Mode.NATIVE)
@Config (qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase
{
  @Test
  public void start () throws Exception
  {
    System.out.println ("Import service stand-in: " + serverUrl);
    Activity shown = Robolectric.buildActivity (WMenu.class).setup ().get ();
    settle ();
    // Takes the first intent WMenu started. Null means WMenu itself is the screen shown, and only
    // this one hop is followed.
    Intent next = shadowOf (shown).getNextStartedActivity ();
    if (next != null)
    {
      // Builds the intent's explicit component class, passing the intent on so its extras reach
      // the new activity.
      shown = Robolectric.buildActivity (Class.forName (next.getComponent ().getClassName ()).asSubclass (Activity.class), next).setup ().get ();
      settle ();
    }

    // The screen reached must be an AppCompatActivity with a support action bar.
    AppCompatActivity act = (AppCompatActivity) shown;
    System.out.println ("Screen: " + act.getClass ().getSimpleName ());
    System.out.println ("Title: " + act.getSupportActionBar ().getTitle ());
    System.out.println ("Subtitle: " + act.getSupportActionBar ().getSubtitle ());
    View root = act.findViewById (android.R.id.content);
    printTexts (root);

    // The decor view includes the action bar as well as the content. At xhdpi (density 2), a 360
    // by 640 dp window draws to 720 by 1280 pixels.
    View decor = act.getWindow ().getDecorView ();
    Bitmap shot = Bitmap.createBitmap (decor.getWidth (), decor.getHeight (), Bitmap.Config.ARGB_8888);
    decor.draw (new Canvas (shot));
    File png = new File (System.getProperty ("screenshot.dir"), "screenshot.png");
    try (FileOutputStream out = new FileOutputStream (png))
    {
      shot.compress (Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println ("Screenshot: " + png);
  }

  // Walks the tree depth first and drops any view that is not VISIBLE, along with its subtree.
  // Each TextView, including Button or EditText, prints its text, or its hint when the text is
  // empty, e.g. "  (Name)".
  private static void printTexts (View v)
  {
    if (v.getVisibility () != View.VISIBLE) return;
    if (v instanceof TextView)
    {
      TextView tv = (TextView) v;
      String hint = tv.getText ().length () == 0 && tv.getHint () != null ? " (" + tv.getHint () + ")" : "";
      System.out.println ("  " + tv.getText () + hint);
    }
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount (); i++)
        printTexts (((ViewGroup) v).getChildAt (i));
  }
}
