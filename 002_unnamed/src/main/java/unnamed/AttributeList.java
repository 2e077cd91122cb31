package unnamed;

import java.util.Vector;

public final class AttributeList extends BaseObject {
   public Vector entries;

   private AttributeList() {
      this.entries = new Vector();
      new Vector();
   }

   public static AttributeList create() {
      return new AttributeList();
   }

   public final void addEntry(final String entryName, final String entryValue, final String entryExtra) {
      this.entries.addElement(new UploadEntry(entryName, entryValue, entryExtra));
   }
}
