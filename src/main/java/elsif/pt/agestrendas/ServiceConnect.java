package elsif.pt.agestrendas;

import android.content.Context;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/** Calls to the import service that return its reply text; a failure comes back as "exp_" and its message. */
public class ServiceConnect
{
  private final String mUrl;

  public ServiceConnect (Context ctx, String url)
  {
    mUrl = url;
  }

  /** The Base64 text of size bytes of the export file from offset, or the server's "exp_" reply. */
  public String GetFileChuk (String fileName, int offSet, int size)
  {
    return call ("GetFileChuk", 120000, "db_filename", fileName, "offset", String.valueOf (offSet), "size", String.valueOf (size));
  }

  /** Deletes the export file on the server. */
  public String KillFile (String fileName)
  {
    return call ("KillFile", 120000, "db_filename", fileName);
  }

  /** Whether the service answers. */
  public boolean ServiceTest ()
  {
    return !call ("ServiceTest", 15000).startsWith ("exp_");
  }

  private String call (String methodName, int timeout, String... namesAndValues)
  {
    SoapObject request = new SoapObject ("http://tempuri.org/", methodName);
    for (int i = 0; i < namesAndValues.length; i += 2)
    {
      PropertyInfo prop = new PropertyInfo ();
      prop.setName (namesAndValues[i]);
      prop.setValue (namesAndValues[i + 1]);
      request.addProperty (prop);
    }

    System.setProperty ("http.keepAlive", "false");
    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11);
    envelope.dotNet = true;
    envelope.setOutputSoapObject (request);
    try
    {
      new HttpTransportSE (mUrl, timeout).call ("http://tempuri.org/IAndroidImport/" + methodName, envelope);
      return envelope.getResponse ().toString ();
    } catch (Exception e)
    {
      return "exp_" + e.getMessage ();
    }
  }
}
