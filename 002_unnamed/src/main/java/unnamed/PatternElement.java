/*
 * Holds one parsed piece of a wildcard pattern: either a wildcard kind or a run of literal text.
 */
package unnamed;

// type 0 is '*', type 1 is '?', type 2 is literal text
public final class PatternElement {
   public int type;
   public String text;

   public PatternElement(StringEncoder owner, String text) {
      this.type = 2;
      this.text = text;
   }

   /**
    * Leaves text null, so callers should check type before reading text.
    */
   public PatternElement(StringEncoder owner, int type) {
      this.type = type;
      this.text = null;
   }

   public final String toString() {
      return "PatternElement{" + this.type + ", " + this.text + "}";
   }
}
