/*
 * Thin wrappers that store and read one string at a time in the app's default shared preferences.
 */
package elsif.pt.agestrendas;

import android.content.Context;
import android.preference.PreferenceManager;

/** Small values kept in the app's shared preferences. */
public class SaveSettings
{
  public static void setStringSetting (Context ctx, String key, String value)
  {
    // apply writes to disk in the background, but the new value can be read at once through
    // getStringSetting.
    PreferenceManager.getDefaultSharedPreferences (ctx).edit ().putString (key, value).apply ();
  }

  public static String getStringSetting (Context ctx, String key, String defaultValue)
  {
    return PreferenceManager.getDefaultSharedPreferences (ctx).getString (key, defaultValue);
  }
}
