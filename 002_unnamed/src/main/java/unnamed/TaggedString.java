/*
 * Holds a name, a value and an integer kind as public fields.
 */
package unnamed;

public final class TaggedString {

  public String name,
                value;
  public int kind;

  public TaggedString(String name, String value, int kind) {
    this.value = value;
    this.name = name;
    this.kind = kind;
  }

}
