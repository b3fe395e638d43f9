/*
 * Replacement for ksoap2's SoapSerializationEnvelope (not served here). It writes the request
 * envelope and reads back the text of the reply's <MethodResult>; a SOAP fault throws.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope
{
  public boolean dotNet;

  private static final Pattern RESULT = Pattern.compile ("<(?:\\w+:)?(\\w+)Result(?:\\s[^>]*)?(?:/>|>(.*?)</(?:\\w+:)?\\1Result>)", Pattern.DOTALL);
  private static final Pattern FAULT = Pattern.compile ("<(?:\\w+:)?faultstring[^>]*>(.*?)</", Pattern.DOTALL);

  public SoapSerializationEnvelope (int version)
  {
    super (version);
  }

  public String toXml ()
  {
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
            + ((SoapObject) bodyOut).toXml (dotNet) + "</soap:Body></soap:Envelope>";
  }

  /** Reads a reply: keeps the result text, or throws the fault's message. */
  public void parseResponse (String xml) throws IOException
  {
    Matcher fault = FAULT.matcher (xml);
    if (fault.find ())
      throw new IOException (unescape (fault.group (1)));
    Matcher result = RESULT.matcher (xml);
    if (!result.find ())
      throw new IOException ("Resposta SOAP sem resultado");
    bodyIn = unescape (result.group (2) == null ? "" : result.group (2));
  }

  public Object getResponse () throws IOException
  {
    if (bodyIn == null)
      throw new IOException ("Sem resposta");
    return bodyIn;
  }

  private static String unescape (String text)
  {
    return text.replace ("&lt;", "<").replace ("&gt;", ">").replace ("&quot;", "\"").replace ("&apos;", "'").replace ("&amp;", "&");
  }
}
