/**
 * The class SMSBarCode encapsulates details of SMS barcode.
 */
public class SmsBarCode extends ResultParser
{
   /** The recipient of SMS message . */
   public String recipient ;

   /** Body of the SMS message. */
   public String body ;

   /**
    * Constructor for SMSBarCode.
    * @param contents Contents of the barCode.
    * @param recipient The message recipient.
    * @param body The body of the message.
    */
   public SmsBarCode(String contents,
              String recipient,
              String body)
   {
      super(contents) ;
      this.recipient = recipient ;
      this.body = body ;
      this.summary = recipient ;
   }

   /**
    * The toString method.
    * @return Returns the name of the barcode.
    */
   public final String toString()
   {
      return "SMSBarCode" ;
   }
}
