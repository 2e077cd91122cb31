/*
 * Supplies one lazily created parser and builds nodes. getParser instantiates a class by name and
 * falls back to SkmlParser on any exception. createNode uses PageLoader's 'prefix:name' element,
 * or else a NodeCollection.
 */
package unnamed;

public final class ParserFactory {
   private static SkmlParser parser = null;

   public static SkmlParser getParser() {
      if(parser == null) {
         try {
            parser = (SkmlParser)Class.forName("com.sk.jclient.xml.JWSParser").newInstance();
         } catch (Exception e) {
            parser = new SkmlParser();
         }
      }

      return parser;
   }

   public static Element createNode(String prefix, String name, boolean skipLookup) {
      Element node = null;
      if(!skipLookup) {
         node = PageLoader.createSystemElement(prefix + ":" + name);
      }

      if(node == null) {
         node = new NodeCollection();
      }

      return node;
   }
}
