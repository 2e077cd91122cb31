/*
 * Converts strings between plain text and XML entities, URL percent encoding and backslash
 * escapes, and matches text against '*' and '?' wildcard patterns. The static methods at the end
 * delegate to the shared INSTANCE, whose constructor builds the entity tables once; decodeUrl
 * needs no tables and is static. Named entities are decoded through entityNamesByLength, which
 * groups the 38 named characters by name length, so only names of the right length are compared.
 * Matching compiles the pattern into an element array, which matchElements walks, recursing to
 * backtrack after wildcards.
 */
package unnamed;

import java.util.Vector;

public final class StringEncoder {
   public static StringEncoder INSTANCE = new StringEncoder();
   /**
    * Characters encodeUrl copies unchanged; all others are percent-encoded.
    */
   private String urlSafeChars;
   /**
    * Parallel to escapeReplacements: the character at index i is written as a backslash plus the
    * replacement at the same index, so both strings must keep the same length and order. Example:
    * a newline, at index 1, becomes backslash n.
    */
   public String escapeChars = "\\\n\r\t\f\b\'\"";
   public String escapeReplacements = "\\nrtfb\'\"";
   /**
    * The 38 characters with named entities; encodeEntitiesInternal checks membership here before
    * using entityNames.
    */
   public String entityChars;
   /**
    * Indexed by character code up to 255, and null for codes without a name.
    */
   public String[] entityNames;
   private String[] entityNamesByLength;

   private StringEncoder() {
      this.initTables();
   }

   private void initTables() {
      this.entityNames = new String[256];
      this.entityNames[34] = "quot";
      this.entityNames[38] = "amp";
      this.entityNames[60] = "lt";
      this.entityNames[62] = "gt";
      this.entityNames[39] = "apos";
      this.entityNames[160] = "nbsp";
      this.entityNames[161] = "iexcl";
      this.entityNames[162] = "cent";
      this.entityNames[163] = "pound";
      this.entityNames[164] = "curren";
      this.entityNames[165] = "yen";
      this.entityNames[167] = "sect";
      this.entityNames[168] = "uml";
      this.entityNames[169] = "copy";
      this.entityNames[170] = "ordf";
      this.entityNames[171] = "laquo";
      this.entityNames[172] = "not";
      this.entityNames[173] = "shy";
      this.entityNames[174] = "reg";
      this.entityNames[175] = "macr";
      this.entityNames[176] = "deg";
      this.entityNames[177] = "plusmn";
      this.entityNames[178] = "sup2";
      this.entityNames[179] = "sup3";
      this.entityNames[180] = "acute";
      this.entityNames[181] = "micro";
      this.entityNames[182] = "para";
      this.entityNames[183] = "middot";
      this.entityNames[184] = "cedil";
      this.entityNames[185] = "sup1";
      this.entityNames[186] = "ordm";
      this.entityNames[187] = "raquo";
      this.entityNames[188] = "frac14";
      this.entityNames[189] = "frac12";
      this.entityNames[190] = "frac34";
      this.entityNames[191] = "iquest";
      this.entityNames[215] = "times";
      this.entityNames[247] = "divide";
      char[] chars = new char[]{'\"', '&', '\'', '<', '>', '\u00a0', '\u00a1', '\u00a2', '\u00a3', '\u00a4', '\u00a5', '\u00a7', '\u00a8', '\u00a9', '\u00aa', '\u00ab', '\u00ac', '\u00ad', '\u00ae', '\u00af', '\u00b0', '\u00b1', '\u00b2', '\u00b3', '\u00b4', '\u00b5', '\u00b6', '\u00b7', '\u00b8', '\u00b9', '\u00ba', '\u00bb', '\u00bc', '\u00bd', '\u00be', '\u00bf', '\u00d7', '\u00f7'};
      this.entityChars = String.valueOf(chars);
      this.entityNamesByLength = new String[6];

      // entityNamesByLength[n] holds the characters whose entity name has n + 1 letters
      for(int length = 0; length < 6; ++length) {
         this.entityNamesByLength[length] = "";

         // Example: index 1 ends up as '<>' from 'lt' and 'gt', and index 0 stays empty because no
         // name has one letter.
         for(int i = 0; i < chars.length; ++i) {
            char ch = chars[i];
            if(this.entityNames[ch].length() == length + 1) {
               this.entityNamesByLength[length] = new StringBuffer().append(this.entityNamesByLength[length]).append(ch).toString();
            }
         }
      }

      this.urlSafeChars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz$-_.+!*\'(),";
   }

   /**
    * Copies the text between entities and replaces each '&...;' with its character. Example:
    * 'a&lt;b' gives the name 'lt' of length 2, which is found in entityNamesByLength[1], so the
    * output is 'a<b'. A '&' with no later ';', or an unknown name, throws RuntimeException.
    */
   private String decodeEntitiesInternal(String text) {
      int pos = 0;
      StringBuffer out = new StringBuffer();
      int amp;

      while((amp = text.indexOf('&', pos)) > -1) {
         int semicolon = text.indexOf(';', amp);
         if(semicolon == -1) {
            throw new RuntimeException("Invalid XML entity");
         }

         int nameLength = semicolon - amp - 1;
         String name = text.substring(amp + 1, semicolon);
         // Numeric forms: '&#65;' and '&#x41;' both give 'A'. Only a lowercase x selects hex, so
         // '&#X41;' fails to parse and throws.
         if(name.charAt(0) == '#' && name.length() > 1) {
            try {
               int radix = 10;
               String digits;
               if(name.charAt(1) == 'x') {
                  digits = name.substring(2);
                  radix = 16;
               } else {
                  digits = name.substring(1);
               }

               int code = Integer.parseInt(digits, radix);
               out.append(text.substring(pos, amp));
               out.append((char)code);
               pos = semicolon + 1;
               continue;
            } catch (NumberFormatException e) {
               throw new RuntimeException("Invalid numeric XML entity:" + name);
            }
         }

         // Names over 6 letters cannot be in the table, and this check keeps the bucket index
         // inside the array.
         if(nameLength > 6) {
            throw new RuntimeException("Unknown XML entity");
         }

         boolean found = false;
         int count = this.entityNamesByLength[nameLength - 1].length();

         for(int i = 0; i < count; ++i) {
            if(this.entityNames[this.entityNamesByLength[nameLength - 1].charAt(i)].equals(name)) {
               out.append(text.substring(pos, amp));
               out.append(this.entityNamesByLength[nameLength - 1].charAt(i));
               pos = semicolon + 1;
               found = true;
               break;
            }
         }

         if(!found) {
            throw new RuntimeException("Unknown XML entity");
         }
      }

      out.append(text.substring(pos));
      return out.toString();
   }

   /**
    * Named characters become '&name;', printable ASCII from 32 to 127 is copied, and everything
    * else becomes a decimal reference. So '<' gives '&lt;', a newline gives '&#10;' and 0xE9 gives
    * '&#233;'.
    */
   private String encodeEntitiesInternal(String text) {
      StringBuffer out = new StringBuffer();
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         if(this.entityChars.indexOf(ch) == -1) {
            if(ch >= 32 && ch <= 127) {
               out.append(ch);
            } else {
               out.append('&');
               out.append('#');
               out.append((int)ch);
               out.append(';');
            }
         } else {
            out.append('&');
            out.append(this.entityNames[ch]);
            out.append(';');
         }
      }

      return out.toString();
   }

   /**
    * Handles whichever of '%' or '+' comes first at each step; a missing '+' is treated as
    * MAX_VALUE, so any '%' wins. Example: in 'a+b%41' the '+' becomes a space, then '%41' becomes
    * 'A', giving 'a bA'. A '%' with too few following characters or non-hex digits throws an
    * unchecked exception.
    */
   private static String decodeUrl(String text) {
      int pos = 0;
      int plus = -1;
      StringBuffer out = new StringBuffer();
      int percent;

      // both positions are looked up again on every pass
      while((percent = text.indexOf('%', pos)) > -1 | (plus = text.indexOf('+', pos)) > -1) {
         if(plus == -1) {
            plus = Integer.MAX_VALUE;
         }

         if(percent < plus && percent != -1) {
            // %uXXXX holds a character above 255
            boolean wide = text.charAt(percent + 1) == 'u';
            int code = Integer.parseInt(wide ? text.substring(percent + 2, percent + 6) : text.substring(percent + 1, percent + 3), 16);
            out.append(text.substring(pos, percent));
            out.append((char)code);
            pos = wide ? percent + 6 : percent + 3;
         } else {
            out.append(text.substring(pos, plus));
            out.append(' ');
            pos = plus + 1;
         }
      }

      out.append(text.substring(pos));
      return out.toString();
   }

   /**
    * Each unsafe character becomes '%' plus lowercase hex from Integer.toHexString, padded by
    * size. A newline gives '%0a', a space '%20', 0x3A9 gives '%u03a9' and 0x20AC gives '%u20ac',
    * matching the two-digit and four-digit forms decodeUrl reads.
    */
   private String encodeUrlInternal(String text) {
      StringBuffer out = new StringBuffer();
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         if(this.urlSafeChars.indexOf(ch) == -1) {
            out.append('%');
            if(ch < 16) {
               out.append('0');
            } else if(ch > 255) {
               out.append(ch < 4096 ? "u0" : "u");
            }

            out.append(Integer.toHexString(ch));
         } else {
            out.append(ch);
         }
      }

      return out.toString();
   }

   /**
    * Listed escape characters become a backslash and their letter, and printable ASCII from 32 to
    * 127 is copied. Anything else becomes a backslash, 'u' and four lowercase hex digits, so 0xE9
    * ends in 00e9.
    */
   private String escapeInternal(String text) {
      StringBuffer out = new StringBuffer();
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         int escapeIndex;
         if((escapeIndex = this.escapeChars.indexOf(ch)) > -1) {
            out.append('\\');
            out.append(this.escapeReplacements.charAt(escapeIndex));
         } else if(ch >= 32 && ch <= 127) {
            out.append(ch);
         } else {
            char[] hexDigits = new char[4];

            // Fills the four digits from the last one, shifting ch right four bits each time, so
            // 0xE9 puts 9, e, 0, 0 into positions 3 down to 0.
            for(int digit = 4; --digit >= 0; ch >>>= 4) {
               hexDigits[digit] = "0123456789abcdef".charAt(ch & 15);
            }

            out.append('\\');
            out.append('u');
            out.append(hexDigits);
         }
      }

      return out.toString();
   }

   private int matchPatternInternal(String text, String pattern) {
      return matchElements(text, 0, this.compilePattern(pattern), 0);
   }

   // returns the index of the first literal match, or -1 when the text does not match
   private static int matchElements(String text, int pos, PatternElement[] elements, int index) {
      // Stays 0 when no literal is matched, so a successful match by wildcards alone returns 0.
      int matchStart = 0;
      boolean first = true;
      // True while the next literal must start exactly at pos; an element of type 0 clears it, so
      // the next literal may start anywhere from pos.
      boolean anchored = true;

      // Example: elements [type 0, '.txt'] on 'report.txt'. Type 0 clears anchored, '.txt' is
      // found at 6, the recursive check of the remaining elements from 10 succeeds, pos becomes
      // 10, which equals the length, and 6 is returned.
      while(index < elements.length) {
         PatternElement element;
         if((element = elements[index]).type == 0) {
            anchored = false;
            ++index;
         } else if(element.type == 1) {
            ++pos;
            ++index;
         } else {
            int found = text.indexOf(element.text, pos);
            if(!anchored) {
               // a later occurrence is taken while the rest of the pattern does not match after this one
               while(found > -1 && matchElements(text, found + element.text.length(), elements, index + 1) == -1) {
                  found = text.indexOf(element.text, found + 1);
               }

               if(found <= -1) {
                  return -1;
               }

               if(first) {
                  first = false;
                  matchStart = found;
               }

               pos = found + element.text.length();
               ++index;
               anchored = true;
            } else {
               if(found != pos) {
                  return -1;
               }

               if(first) {
                  first = false;
                  matchStart = found;
               }

               pos += element.text.length();
               ++index;
               anchored = true;
            }
         }
      }

      // Unless the last element was of type 0, the match must end exactly at the end of the text.
      if(anchored && pos != text.length()) {
         matchStart = -1;
      }

      return matchStart;
   }

   /**
    * Splits the pattern at each '*' and '?', adding the literal run before it, then an element
    * built with 0 for '*' or 1 for '?'. A trailing literal is added last. There is no escape for
    * literal wildcards. An empty pattern gives no elements, which match only empty text.
    */
   private PatternElement[] compilePattern(String pattern) {
      Vector elements = new Vector();
      int start = 0;
      int length = pattern.length();

      for(int i = 0; i < length; ++i) {
         char ch;
         if((ch = pattern.charAt(i)) == '*') {
            if(start < i) {
               elements.addElement(new PatternElement(this, pattern.substring(start, i)));
            }

            start = i + 1;
            elements.addElement(new PatternElement(this, 0));
         } else if(ch == '?') {
            if(start < i) {
               elements.addElement(new PatternElement(this, pattern.substring(start, i)));
            }

            start = i + 1;
            elements.addElement(new PatternElement(this, 1));
         }
      }

      if(start < length) {
         elements.addElement(new PatternElement(this, pattern.substring(start)));
      }

      int size = elements.size();
      PatternElement[] result = new PatternElement[size];

      for(int i = 0; i < size; ++i) {
         result[i] = (PatternElement)elements.elementAt(i);
      }

      return result;
   }

   /**
    * Static entry points; all except decodeUrlStatic go through the shared INSTANCE.
    */
   public static String decodeXml(String text) {
      return INSTANCE.decodeEntitiesInternal(text);
   }

   public static String encodeXml(String text) {
      return INSTANCE.encodeEntitiesInternal(text);
   }

   public static String decodeUrlStatic(String text) {
      return decodeUrl(text);
   }

   public static String encodeUrl(String text) {
      return INSTANCE.encodeUrlInternal(text);
   }

   public static String escape(String text) {
      return INSTANCE.escapeInternal(text);
   }

   public static int matchPattern(String text, String pattern) {
      return INSTANCE.matchPatternInternal(text, pattern);
   }
}
