/*
 * Lets scripts walk the device's contact list through a shared ContactList. "first" loads an
 * enumeration, "hasMore" and "next" step through it, and the getters read the current contact.
 * Every command logs its name and result to standard output.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactsCommands implements CommandHandler
    {
    /**
     * A single static list, so all scripts share one cursor position.
     */
    public static final ContactList contacts = new ContactList();

    static final class ContactList
        {
        private PIMList list;
        private Enumeration items;
        private Contact contact;

        private PIM pim = PIM.getInstance();
        {
        // The list opens once per instance with read-write access; on failure the error is printed
        // and list stays null.
        try { list = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE); }
        catch(PIMException e) { e.printStackTrace(); }
        }

        /**
         * A failed enumeration leaves items null, and hasNext then reports false.
         */
        public final void loadItems() {
        try { items = list.items(); }
        catch(PIMException e) { items = null; }
        }

        public final boolean hasNext() {
        if(items != null && items.hasMoreElements())
            return true;
        return false;
        }

        /**
         * Errors are swallowed, leaving the previous contact current.
         */
        public final void next() {
        try { contact = (Contact)items.nextElement(); }
        catch(Exception e) {}
        }

        public final String getFullName() {
        String name = "";
        try {
            name = contact.getString(Contact.FORMATTED_NAME, 0);
            }
        catch(Exception e) {}
        // Falls back to NAME array elements 1 and 0 joined by a space, with nulls as "". If that
        // fails the result stays "" or null.
        if(name == null || name.length() == 0) {
            String firstName, lastName;
            try {
                String[] names = contact.getStringArray(Contact.NAME, 0);
                firstName = names[1]; if(firstName == null) firstName = "";
                lastName = names[0]; if(lastName == null) lastName = "";
                name += firstName + " " + lastName;
            } catch(Exception e) {}
            }
        return name;
        }

        public final String getTelephone() {
        try { return contact.getString(Contact.TEL, 0); }
        catch(Exception e) { return ""; }
        }

        public final String getField(int fieldId) {
        // The value is formatted by data type: booleans become "Yes" or "No", binaries give their
        // byte count, and string arrays have each element bracketed. Unlisted types give "".
        int fieldType = list.getFieldDataType(fieldId);
        String value = "";
        switch(fieldType)
            {
            case PIMItem.BINARY:
                value += "Binary [" + contact.getBinary(fieldId, 0).length + " bytes]";
                break;
            case PIMItem.BOOLEAN:
                value += contact.getBoolean(fieldId, 0) ? "Yes" : "No";
                break;
            case PIMItem.DATE:
                value += (new Date(contact.getDate(fieldId, 0))).toString();
                break;
            case PIMItem.STRING_ARRAY:
                String[] strings = contact.getStringArray(fieldId, 0);
                for(int i=0; i<strings.length; i++)
                    value += "[" + strings[i] + "]";
                break;
            case PIMItem.INT:
                value += contact.getInt(fieldId, 0);
                break;
            case PIMItem.STRING:
                value += contact.getString(fieldId, 0);
                break;
            }
        return value;
        }
        }

    public final void execute(ScriptCommand cmd, AppController app) {

        System.out.print("contactsmanager." + cmd.name);

        if("first".equals(cmd.name))
            contacts.loadItems();
        else
          if("hasMore".equals(cmd.name))
              cmd.result = contacts.hasNext() ? ScriptValue.TRUE : ScriptValue.FALSE;
        else
          if("next".equals(cmd.name))
              contacts.next();
        else
          if("getFullName".equals(cmd.name))
              cmd.result = toValue(contacts.getFullName());
        else
          if("getTelephone".equals(cmd.name))
              cmd.result = toValue(contacts.getTelephone());
        else
          if("getField".equals(cmd.name))
            {
            cmd.result = new ScriptValue("");
            // Without an argument, or on a runtime error, the result stays "".
            if(cmd.args.length > 0)
                try
                    {
                    int fieldId = cmd.args[0].toInt();
                    cmd.result = toValue(contacts.getField(fieldId));
                    }
                catch(RuntimeException e) {}
            }
         else
            cmd.result = null;

        System.out.println(" = " + cmd.result);
        }

    public final void stop() {
    }

    private static ScriptValue toValue(String s) {
        if(s != null)
            return new ScriptValue(s);
         return ScriptValue.UNDEFINED;
        }

    }
