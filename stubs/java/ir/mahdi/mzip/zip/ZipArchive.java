/* Replacement for the mzip library's ZipArchive (not served here), handing on to zip4j. */
package ir.mahdi.mzip.zip;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipArchive
{
  /** Extracts every entry of zipFile into destination; an empty password means none. */
  public static void unzip (String zipFile, String destination, String password) throws ZipException
  {
    ZipFile zip = password == null || password.isEmpty () ? new ZipFile (zipFile) : new ZipFile (zipFile, password.toCharArray ());
    zip.extractAll (destination);
  }
}
