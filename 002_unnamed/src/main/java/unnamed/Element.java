package unnamed;

import java.util.Enumeration;

/**
 * A scriptable element with attributes, children and a parent.
 */
public interface Element {

  /* Attribute access */

  /**
   * Set an attribute for an element.
   * @param name the attribute name
   * @param value the attribute value
   */
  public void setAttribute(String name, ScriptValue value);

  /**
   * Retrieve an attribute value for an element.
   * @param name the attribute name
   */
  public ScriptValue getAttribute(String name);

  /**
   * Get the type name of this element.
   */
  public String getTypeName();

  /**
   * Get the children of this element.
   */
  public Enumeration getChildren();

  /**
   * Command execution for this item.
   * @param command the command information
   */
  public void execute(ScriptCommand command);

  /**
   * Get the name of this item.
   */
  public String getName();

  /**
   * Finish the element after parsing.
   */
  public Element finishParsing();

}
