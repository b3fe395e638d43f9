/*
 * Replacement for the part of the ksoap2 library this app calls (the library is not served here):
 * a SOAP 1.1 envelope holding the request object and, after a call, the reply's result text.
 */
package org.ksoap2;

public class SoapEnvelope
{
  public static final int VER11 = 110;

  public Object bodyOut;
  public Object bodyIn;

  public SoapEnvelope (int version)
  {
  }

  public void setOutputSoapObject (Object soapObject)
  {
    bodyOut = soapObject;
  }
}
