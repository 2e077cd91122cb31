/**
 * Simple mutable pair of a name string and a value string.
 */
public class NameValuePair
  {
  public String name;
  public String value;

  NameValuePair()
    {
    }

  NameValuePair(String name, String value)
    {
    this.name = name;
    this.value = value;
    }
  }
