/*
 * Declares an element holding ordered children that can be added, inserted, removed and looked up
 * by index or by name.
 */
package unnamed;

public interface NodeContainer extends Element {
   void appendChild(Element child);

   void insertChild(int index, Element child);

   Element removeChild(int index);

   Element removeChildByName(String name);

   int getChildCount();

   Element getChild(int index);

   Element getChildByName(String name);

   void clearChildren();

   void addAllChildren(NodeContainer other);
}
