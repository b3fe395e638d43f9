/*
 * Static Blowfish helpers: encrypt turns a string into Base64 cipher text and decrypt reverses it,
 * each call building a new cipher from the key's UTF-8 bytes.
 */
package elsif.pt.agestrendas;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Blowfish with the text's bytes as UTF-8 and the cipher text as Base64. */
public class CryptBlowFish
{
  public static String encrypt (String text, String key) throws Exception
  {
    return Base64.encodeToString (cipher (Cipher.ENCRYPT_MODE, key).doFinal (text.getBytes ("UTF-8")), Base64.NO_WRAP);
  }

  public static String decrypt (String text, String key) throws Exception
  {
    // Base64.DEFAULT also accepts line breaks, so text from encrypt, written without them, decodes
    // here.
    return new String (cipher (Cipher.DECRYPT_MODE, key).doFinal (Base64.decode (text, Base64.DEFAULT)), "UTF-8");
  }

  private static Cipher cipher (int mode, String key) throws Exception
  {
    // PKCS5 padding rounds the input up to a multiple of 8 bytes: 5 bytes of text give 8 bytes of
    // cipher text, and 8 bytes give 16.
    Cipher cipher = Cipher.getInstance ("Blowfish/ECB/PKCS5Padding");
    cipher.init (mode, new SecretKeySpec (key.getBytes ("UTF-8"), "Blowfish"));
    return cipher;
  }
}
