/* Replacement for ksoap2's PropertyInfo (not served here): one named request parameter. */
package org.ksoap2.serialization;

public class PropertyInfo
{
  public String name;
  public Object value;

  public void setName (String name)
  {
    this.name = name;
  }

  public void setValue (Object value)
  {
    this.value = value;
  }
}
