/*
 * Lists the phone's contacts as text, one "Name=… Tel=…" line per name/number pair from
 * PimContacts.listContacts, echoing each line to the console. If anything fails, the error text is
 * appended to the lines built so far, and that combined text is shown.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;

class ContactsView extends ViewCanvas {

	public ContactsView(Display display) {
		super(display);
		String msg = "";
		try {
			Vector contacts = PimContacts.listContacts();
			System.out.println("Found " + contacts.size() + " elements");
			for (int nIdx = 0; nIdx < contacts.size(); nIdx++) {
				System.out.print("item " + (nIdx + 1) + ": ");
				NameValuePair nvp = (NameValuePair) (contacts.elementAt(nIdx));
				String contact = "Name=" + nvp.name + " Tel=" + nvp.value;
				System.out.println(contact);
				if (msg.length() > 0)
					msg += "\n";
				msg += contact;
			}
		} catch (Throwable t) {
			System.out.println("ContactsTest: " + t.toString());
			msg += t.toString();
		}
		showMessage(msg);
	}
}
