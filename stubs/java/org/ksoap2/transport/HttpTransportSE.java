/*
 * Replacement for ksoap2's HttpTransportSE (not served here): posts the envelope over
 * HttpURLConnection with the SOAPAction header and the given timeout. An HTTP error or a SOAP
 * fault throws; a refused connection throws ConnectException.
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE
{
  private final String url;
  private final int timeout;

  public HttpTransportSE (String url, int timeout)
  {
    this.url = url;
    this.timeout = timeout;
  }

  public void call (String soapAction, SoapEnvelope envelope) throws IOException
  {
    SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
    byte[] request = soap.toXml ().getBytes (StandardCharsets.UTF_8);
    HttpURLConnection conn = (HttpURLConnection) new URL (url).openConnection ();
    try
    {
      conn.setConnectTimeout (timeout);
      conn.setReadTimeout (timeout);
      conn.setDoOutput (true);
      conn.setRequestMethod ("POST");
      conn.setRequestProperty ("Content-Type", "text/xml; charset=utf-8");
      conn.setRequestProperty ("SOAPAction", "\"" + soapAction + "\"");
      conn.setFixedLengthStreamingMode (request.length);
      try (OutputStream out = conn.getOutputStream ())
      {
        out.write (request);
      }
      int status = conn.getResponseCode ();
      InputStream in = status >= 400 ? conn.getErrorStream () : conn.getInputStream ();
      String reply = in == null ? "" : read (in);
      if (status >= 400 && !reply.contains ("faultstring"))
        throw new IOException ("HTTP " + status + " " + conn.getResponseMessage ());
      // A fault reply makes parseResponse throw its faultstring from call itself, whereas ksoap2
      // keeps the fault in bodyIn and throws it from getResponse.
      soap.parseResponse (reply);
    } finally
    {
      conn.disconnect ();
    }
  }

  private static String read (InputStream in) throws IOException
  {
    try (InputStream input = in)
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
      byte[] block = new byte[8192];
      int n;
      while ((n = input.read (block)) != -1)
        buffer.write (block, 0, n);
      return buffer.toString ("UTF-8");
    }
  }
}
