/* Replacement for ksoap2's SoapObject (not served here): a method call with its parameters in order. */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject
{
  final String namespace;
  final String name;
  final List<PropertyInfo> properties = new ArrayList<> ();

  public SoapObject (String namespace, String name)
  {
    this.namespace = namespace;
    this.name = name;
  }

  public SoapObject addProperty (PropertyInfo propertyInfo)
  {
    properties.add (propertyInfo);
    return this;
  }

  /** The request body: .NET style puts the parameters in the method's namespace. */
  String toXml (boolean dotNet)
  {
    StringBuilder xml = new StringBuilder ();
    xml.append (dotNet ? "<" + name + " xmlns=\"" + namespace + "\">" : "<n0:" + name + " xmlns:n0=\"" + namespace + "\">");
    for (PropertyInfo p : properties)
    {
      String value = p.value == null ? "" : p.value.toString ();
      xml.append ('<').append (p.name).append ('>').append (escape (value)).append ("</").append (p.name).append ('>');
    }
    xml.append (dotNet ? "</" + name + ">" : "</n0:" + name + ">");
    return xml.toString ();
  }

  static String escape (String text)
  {
    return text.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;").replace ("\"", "&quot;");
  }
}
