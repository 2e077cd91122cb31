/*
 * Reads and writes the device contact list through the PIM API. addContact opens a write-only list
 * and commits one new contact, and listContacts opens a read-only list and turns it into a Vector
 * of NameValuePair with one pair per phone number. Both methods release their list in finally
 * through closeList. Failures are logged to stdout and come back as false or null rather than
 * being thrown.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Encapsulates access to PIM API
 */
public class PimContacts
{
   /**
    * The unused parameters are accepted but never stored. Returns true only after commit succeeds,
    * and the list is closed on both paths.
    */
   public static boolean addContact(String fullName,
                                    @SuppressWarnings("unused") String nickName,
                                    String workPhone,
                                    @SuppressWarnings("unused") String company,
                                    String workMail,
                                    @SuppressWarnings("unused") String workUrl,
                                    @SuppressWarnings("unused") String workAddress,
                                    @SuppressWarnings("unused") String workCity,
                                    String comment)
   {
      ContactList contacts = null ;
      try
         {
            contacts = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY) ;
            Contact contact = contacts.createContact() ;
            // If FORMATTED_NAME is rejected, the name goes into the family slot of a NAME array
            // sized by the list's stringArraySize, and the other slots stay null.
            try
               {
                  contact.addString(Contact.FORMATTED_NAME, 0, fullName) ;
               }
            catch ( Throwable t )
               {
                  String[] pnames = new String[contacts.stringArraySize(Contact.NAME)] ;
                  pnames[ Contact.NAME_FAMILY] = fullName ;
                  contact.addStringArray( Contact.NAME, 0, pnames) ;
               }
            // A throw from any of these fields drops the whole contact before commit and returns
            // false.
            contact.addString(Contact.TEL, 0, workPhone) ;
            contact.addString(Contact.EMAIL, 0, workMail) ;
            contact.addString(Contact.NOTE, 0, comment) ;
            contact.commit() ;
            return true ;
         }
      catch ( Throwable e )
         {
            System.out.println("MyPIM.Add: " + e) ;
         }
      finally
         {
            closeList(contacts) ;
         }
      return false ;
   }

   /**
    * Returns one NameValuePair(name, number) per TEL value. A contact with three numbers gives
    * three pairs that share one name, and a contact with none gives nothing. An error inside one
    * contact is logged and that contact is skipped. Only a failure to open or walk the list
    * returns null.
    */
   public static Vector listContacts()
   {
      System.out.println("MyPIM.List") ;
      Vector out = null ;
      ContactList contacts = null ;
      try
         {
            out = new Vector() ;
            contacts = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY) ;
            Enumeration e = contacts.items() ;

            // contactNn is used only in log output and starts at 1.
            for ( int contactNn = 1 ; e.hasMoreElements() ; ++contactNn )
               {
                  System.out.print("MyPIM.List " + contactNn + " ") ;
                  String toUI = null ;
                  Contact c = (Contact) e.nextElement() ;
                  try
                     {
                        // The name is looked for in this order: FORMATTED_NAME, then the NAME
                        // parts joined by spaces if reading it throws, then family plus given if
                        // still empty.
                        try
                           {
                              if ( c.countValues( Contact.FORMATTED_NAME) > 0 )
                                 {
                                    toUI = c.getString( Contact.FORMATTED_NAME, 0) ;
                                 }
                           }
                        catch ( Throwable t )
                           {
                              try
                                 {
                                    String[] n = c.getStringArray( Contact.NAME, 0) ;
                                    // The first part is taken as is, even when null, and later
                                    // parts are added only when non-empty. Example: {null, "Ann",
                                    // "", "Lee"} gives "Ann" at i=1, skips "", and ends as "Ann
                                    // Lee".
                                    for ( int i = 0 ; i < n.length ; ++i )
                                       {
                                          if ( toUI == null )
                                             {
                                                toUI = n[ i] ;
                                                continue ;
                                             }
                                          if ( n[ i] != null && n[ i].length() > 0 )
                                             {
                                                toUI += " " + n[ i] ;
                                             }
                                       }
                                 }
                              catch ( Throwable tt )
                                 {
                                 }
                           }
                        // This second fallback runs whenever no name was found. Family "Lee" with
                        // given "Ann" gives "Lee Ann", and an empty or null family gives just the
                        // given name.
                        if ( toUI == null || toUI.length() == 0 )
                           {
                              if ( c.countValues( Contact.NAME) > 0 )
                                 {
                                    toUI = c.getStringArray( Contact.NAME, 0)[ Contact.NAME_FAMILY] ;
                                 }
                              if ( c.countValues( Contact.NAME) > 0 )
                                 {
                                    String given = c.getStringArray( Contact.NAME, 0)[ Contact.NAME_GIVEN] ;
                                    if ( toUI != null && toUI.length() > 0 )
                                       {
                                          toUI += " " + given ;
                                       }
                                    else
                                       {
                                          toUI = given ;
                                       }
                                 }
                           }
                        // toUI may still be null here, and the pairs are then added with a null
                        // name.
                        int v = c.countValues( Contact.TEL) ;
                        System.out.println(" name=" + toUI + " " + v + " numbers") ;
                        for ( int i = 0 ; i < v ; ++i )
                           {
                              System.out.print(" " + (i + 1) + ": ") ;
                              String number = c.getString( Contact.TEL, i) ;
                              System.out.println("number =" + number) ;
                              out.addElement(new NameValuePair(toUI, number)) ;
                           }
                     }
                  catch ( Throwable t )
                     {
                        System.out.println("MyPIM.List1: " + t.toString()) ;
                     }
               }
         }
      catch ( Throwable t )
         {
            System.out.println("MyPIM.List2: " + t.toString()) ;
            out = null ;
         }
      finally
         {
            closeList(contacts) ;
         }
      System.out.println("MyPIM.List - done") ;
      return out ;
   }

   //! Close a list opened by addContact or listContacts; null when it could not be opened
   private static void closeList(ContactList contacts)
   {
      // Any throwable is ignored, including the NullPointerException from a list that never
      // opened, so closing can't replace the caller's result.
      try
         {
            contacts.close() ;
         }
      catch ( Throwable t )
         {
         }
   }
}
