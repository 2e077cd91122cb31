/**
 * Parsed result for a decoded email address, which also becomes the result's summary.
 */
public class EmailBarCode
  extends ResultParser
  {
  public String email;

  public EmailBarCode(String decodedString, String email)
    {
    super(decodedString);
    this.email = email;
    this.summary = email;
    }

  public final String toString()
    {
    return "EmailBarCode";
  }
}
