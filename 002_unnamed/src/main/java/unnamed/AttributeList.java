/*
 * Collects UploadEntry records, each built from a field name, file name and content type, in the
 * public entries Vector. Instances come only from create().
 */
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

   public final void addEntry(final String fieldName, final String fileName, final String contentType) {
      this.entries.addElement(new UploadEntry(fieldName, fileName, contentType));
   }
}
