/* Replacement for kobjects' Base64 (not served here), handing on to java.util.Base64. */
package org.kobjects.base64;

public class Base64
{
  public static byte[] decode (String text)
  {
    return java.util.Base64.getMimeDecoder ().decode (text);
  }
}
