/*
 * Provides a single-line text entry element driven by phone keys. In alpha mode, repeated presses
 * of one digit key cycle through that key's characters; in numeric mode each digit key inserts its
 * digit. handleKey routes navigation and fire keys, and passes every other key once per press to
 * handleMultiTap, which edits textBuffer at cursorPos. tickRepeat, called over and over, blinks
 * the cursor and commits a pending multi-tap character after a pause. Every edit goes through
 * refresh, which restarts the tick count and asks for a repaint, and then through notifyChange for
 * the onchange script.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InputField extends LabelElement implements ImageListener {
   /**
    * Indexed by inputType: 0 is plain text, 1 masks the display with '*', and 2 keeps the buffer
    * numeric and turns alpha mode off.
    */
   private static final String[] INPUT_TYPES = new String[]{"text", "password", "number"};
   private boolean alphaMode;
   private int inputType;
   private Action onChangeAction;
   private StringBuffer textBuffer;
   /**
    * Insertions stop once textBuffer reaches this length, and setText cuts longer text to it.
    */
   private int maxChars = 20;
   /**
    * Index in textBuffer where the next character goes. While multiTapIndex is above 0 it points
    * at the pending character, and advancing it commits that character.
    */
   private int cursorPos;
   /**
    * Pixel offset of the cursor, recomputed by getDisplayText on each paint.
    */
   private int cursorX;
   private boolean upperCase;
   /**
    * Key code of the last press passed to handleMultiTap. Multi-tap cycles only while this same
    * key repeats, and only its release clears keyHeld.
    */
   private int lastKey;
   /**
    * 0 when no character is pending; otherwise the 1-based position of the pending character in
    * its MULTI_TAP_TABLE row.
    */
   private int multiTapIndex;
   /**
    * Counts tickRepeat calls since the last refresh and drives both the cursor blink and the
    * multi-tap timeout.
    */
   private int holdTicks;
   /**
    * Set when a character key is pressed and cleared on its release, so a held key is handled
    * once, not repeated.
    */
   private boolean keyHeld;
   /**
    * Set when a held key outlasts the timeout. While it is set, handleMultiTap inserts the key's
    * own digit instead of a table character. Any key release clears it.
    */
   private boolean keyHeldActionFired;
   private Image bgImage;
   private Image selectedBgImage;
   /**
    * Guard bgImage and selectedBgImage, which both loadImage and onMessage assign.
    */
   private Object bgImageLock;
   private Object selectedBgImageLock;
   private String bgImageUrl;
   private String selectedBgImageUrl;
   private String scriptSource;
   // characters cycled through by repeated presses of the digit keys 0-9
   private static final char[][] MULTI_TAP_TABLE = new char[][]{{'+', '0'}, {'.', ',', '?', '!', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
   private static String[] KEY_CHARS = new String[138];

   /**
    * Starts in alpha, lower-case, plain-text mode with an empty buffer. The final refresh marks
    * the field for repaint before event 1 is dispatched.
    */
   public InputField() {
      this.bgImage = this.selectedBgImage = null;
      this.bgImageUrl = this.selectedBgImageUrl = null;
      this.bgImageLock = new Object();
      this.selectedBgImageLock = new Object();
      this.textBuffer = new StringBuffer();
      this.styleFlags |= 2;
      this.styleFlags |= 16;
      this.styleFlags |= 32;
      this.borderColor = 3355443;
      this.multiTapIndex = 0;
      this.upperCase = false;
      this.alphaMode = true;
      this.inputType = 0;
      this.lastKey = 0;
      this.keyHeld = false;
      this.keyHeldActionFired = false;
      this.refresh();
      this.dispatchEvent((byte)1, null);
   }

   /**
    * With style flag 8 set, the selected image is tried first. If there is no selected color (-1),
    * the plain image and then the plain color are tried instead. Without flag 8, only the plain
    * image and color apply. Whenever no image is drawn and the relevant color is not -1, the
    * superclass paints; if both are absent nothing is drawn.
    */
   public final void paintBackground(Graphics graphics, int x, int y) {
      if((this.styleFlags & 8) != 0) {
         if(this.selectedBgImage != null) {
            UiComponent.drawTiledImage(graphics, this.selectedBgImage, x, y, this.width, this.height);
            return;
         }

         if(this.selectedBgColor == -1) {
            if(this.bgImage != null) {
               UiComponent.drawTiledImage(graphics, this.bgImage, x, y, this.width, this.height);
               return;
            }

            if(this.bgColor == -1) {
               return;
            }
         }
      } else {
         if(this.bgImage != null) {
            UiComponent.drawTiledImage(graphics, this.bgImage, x, y, this.width, this.height);
            return;
         }

         if(this.bgColor == -1) {
            return;
         }
      }

      super.paintBackground(graphics, x, y);
   }

   /**
    * getDisplayText must run before the cursor line is drawn, because it updates cursorX. The text
    * starts 2 pixels in, and the cursor sits 1 pixel in plus cursorX, shown only while flag 8 is
    * set.
    */
   public final void paintContent(Graphics graphics, int x, int y) {
      if(this.width < 5) {
         System.err.println("Input field not drawn as width is < 5");
      } else {
         this.paintBackground(graphics, x, y);
         this.labelFont.color = this.labelColor;
         String text = this.getDisplayText();
         this.labelFont.drawString(graphics, text, x + 2, y + 1, 0);
         // the cursor blinks: it is drawn during the first half of the tick cycle
         if(this.holdTicks < 6 && (this.styleFlags & 8) != 0) {
            graphics.setColor(this.labelColor);
            graphics.drawLine(x + 1 + this.cursorX, y + 1, x + 1 + this.cursorX, y + this.labelFont.height + 1);
         }

      }
   }

   /**
    * Example: in password mode with 'abc' and 'c' still pending at cursorPos 2, the display is
    * '**c' and cursorX is the width of '**', so the cursor sits before the pending character.
    */
   private String getDisplayText() {
      String text;
      if(this.inputType == 1) {
         int length = this.textBuffer.length();
         char[] masked = new char[length];

         for(int i = 0; i < length; ++i) {
            masked[i] = '*';
         }

         // the character still being multi-tapped stays visible
         if(this.multiTapIndex > 0) {
            masked[this.cursorPos] = this.textBuffer.charAt(this.cursorPos);
         }

         text = new String(masked);
      } else {
         text = this.textBuffer.toString();
      }

      this.cursorX = Font.measure(text.substring(0, this.cursorPos), this.labelFont);
      return text;
   }

   /**
    * Codes -1 to -4 first offer navigation through fireNavigation, in the direction the code pairs
    * them with. If that is not taken, left and right move the cursor, and up and down give up
    * focus. -5 runs the onclick handler. Any other code reaches handleMultiTap once per press,
    * because keyHeld blocks repeats until onKeyReleased. The method always returns true, and it is
    * synchronized with tickRepeat, which also calls it.
    */
   public final synchronized boolean handleKey(int keyCode) {
      switch(keyCode) {
      case -5:
         this.notifyClick();
         return true;
      case -4:
         if(!this.fireNavigation(UiComponent.DIR_RIGHT)) {
            this.moveCursorRight();
         }

         return true;
      case -3:
         if(!this.fireNavigation(UiComponent.DIR_LEFT)) {
            this.moveCursorLeft();
         }

         return true;
      case -2:
         if(!this.fireNavigation(UiComponent.DIR_DOWN)) {
            this.setFocused(false, UiComponent.DIR_DOWN);
         }

         return true;
      case -1:
         if(!this.fireNavigation(UiComponent.DIR_UP)) {
            this.setFocused(false, UiComponent.DIR_UP);
         }

         return true;
      default:
         if(!this.keyHeld) {
            System.out.println("keyPressed - !keyHeld");
            this.handleMultiTap(keyCode);
            this.lastKey = keyCode;
            this.keyHeld = true;
         }

         return true;
      }
   }

   public final void onSelected(int keyCode) {
   }

   /**
    * Only releasing the key that set keyHeld unblocks the next press; the held-action flag clears
    * on any release.
    */
   public final void onKeyReleased(int keyCode) {
      if(this.lastKey == keyCode) {
         this.keyHeld = false;
      }

      this.keyHeldActionFired = false;
   }

   /**
    * Clearing multiTapIndex commits the pending character, and the cursor then steps past it. At
    * the end of the buffer the cursor stays put.
    */
   private void moveCursorRight() {
      if(this.multiTapIndex > 0) {
         this.multiTapIndex = 0;
      }

      if(this.cursorPos < this.textBuffer.length()) {
         ++this.cursorPos;
      }

      this.refresh();
   }

   /**
    * A pending character is committed in place, and the cursor steps to the left of the character
    * before it. At 0 the cursor stays.
    */
   private void moveCursorLeft() {
      if(this.multiTapIndex > 0) {
         this.multiTapIndex = 0;
      }

      if(this.cursorPos > 0) {
         --this.cursorPos;
      }

      this.refresh();
   }

   /**
    * Inserts at the cursor, or appends at the end, and steps past the new character, so it is
    * committed at once. Used for the space and for numeric digits.
    */
   private void insertChar(char ch) {
      if(this.upperCase) {
         ch = Character.toUpperCase(ch);
      }

      if(this.cursorPos < this.textBuffer.length()) {
         this.textBuffer.insert(this.cursorPos, ch);
      } else {
         this.textBuffer.append(ch);
      }

      ++this.cursorPos;
      this.refresh();
      this.notifyChange();
   }

   /**
    * Same insertion, but the cursor stays on the new character, so later presses of the same key
    * replace it.
    */
   private void insertCharNoAdvance(char ch) {
      if(this.upperCase) {
         ch = Character.toUpperCase(ch);
      }

      if(this.cursorPos < this.textBuffer.length()) {
         this.textBuffer.insert(this.cursorPos, ch);
      } else {
         this.textBuffer.append(ch);
      }

      this.refresh();
      this.notifyChange();
   }

   /**
    * Overwrites the character at cursorPos, which lies inside the buffer while a multi-tap
    * character is pending.
    */
   private void replaceChar(char ch) {
      if(this.upperCase) {
         ch = Character.toUpperCase(ch);
      }

      this.textBuffer.setCharAt(this.cursorPos, ch);
      this.refresh();
      this.notifyChange();
   }

   /**
    * Resetting holdTicks shows the cursor again and restarts the multi-tap timeout, so a pending
    * character is committed only after a pause in typing.
    */
   private void refresh() {
      this.holdTicks = 0;
      this.styleFlags |= 1;
      this.dispatchEvent((byte)121, this);
   }

   /**
    * Sets the buffer without firing onchange or repainting. Text beyond maxChars is cut first. In
    * number mode the rest must parse as an int, or it becomes '0': '12a' gives '0' and '007' gives
    * '7'. The cursor moves to the end and multi-tap state is cleared.
    */
   private void setText(String text) {
      if(text.length() > this.maxChars) {
         text = text.substring(0, this.maxChars);
      }

      if(this.inputType == 2) {
         int number;
         try {
            number = Integer.parseInt(text);
         } catch (NumberFormatException e) {
            number = 0;
         }

         this.textBuffer.setLength(0);
         this.textBuffer.append(String.valueOf(number));
      } else {
         this.textBuffer.setLength(0);
         this.textBuffer.append(text);
      }

      this.cursorPos = this.textBuffer.length();
      this.multiTapIndex = 0;
   }

   /**
    * Order matters. 'value' is converted using the current type, so 'type' must come first for
    * number parsing. 'type' also overwrites alphaMode, undoing an earlier 'isalphamode'.
    * 'onchange' and 'onclick' both parse their script into an Action and share scriptSource, which
    * keeps whichever was set last. Unrecognised names go to the superclass.
    */
   public final boolean applyCustomAttribute(String name, ScriptValue value) {
      if(name.equals("value")) {
         this.setText(value.toString());
         return true;
      } else if(name.equals("maxchars")) {
         try {
            // A value that fails to convert leaves the previous limit in place.
            this.maxChars = value.toInt();
         } catch (NumberFormatException e) {
            ;
         }

         return true;
      } else {
         if(name.equals("type")) {
            if(INPUT_TYPES[1].equals(value.toString())) {
               this.inputType = 1;
               this.alphaMode = true;
            } else if(INPUT_TYPES[2].equals(value.toString())) {
               this.inputType = 2;
               this.alphaMode = false;
            } else {
               this.inputType = 0;
               this.alphaMode = true;
            }

            return true;
         }

         if("onchange".equals(name)) {
            this.scriptSource = value.toString();
            this.onChangeAction = new Action(this.name, 4, 0, ScriptEngine.parse(this.scriptSource), this.scriptSource, this);
            return true;
         }

         if("isalphamode".equals(name)) {
            // Number fields keep digit entry whatever isalphamode says.
            if(this.inputType != 2) {
               this.alphaMode = value.toBoolean();
            }

            return true;
         }

         if("onclick".equals(name)) {
            this.scriptSource = value.toString();
            this.onClickHandler = new Action(this.name, 4, 0, ScriptEngine.parse(this.scriptSource), this.scriptSource, null);
            return true;
         }

         if(name.equals("bgimage")) {
            this.loadImage(value.toString(), false);
            return true;
         }

         if(name.equals("selectedbgimage")) {
            this.loadImage(value.toString(), true);
            return true;
         }

         return super.applyCustomAttribute(name, value);
      }
   }

   /**
    * 'value' reports the buffer text, not the masked display; 'type' reports the INPUT_TYPES name.
    */
   public final ScriptValue getCustomAttribute(String name) {
      return name.equals("value")?new ScriptValue(this.textBuffer.toString()):("isalphamode".equals(name)?new ScriptValue(this.alphaMode):(name.equals("maxchars")?new ScriptValue(this.maxChars):(name.equals("type")?new ScriptValue(INPUT_TYPES[this.inputType]):super.getCustomAttribute(name))));
   }

   public final String getTypeName() {
      return "Input";
   }

   /**
    * Records the URL so onMessage can match a later delivery, then keeps the image getImage
    * returns only if no image of that kind is set yet. A null URL changes nothing.
    */
   private void loadImage(String url, boolean selected) {
      if(url != null) {
         if(selected) {
            this.selectedBgImageUrl = url;
            Image image = AppController.resources.getImage(this.selectedBgImageUrl, this);
            synchronized(this.selectedBgImageLock) {
               if(this.selectedBgImage == null) {
                  this.selectedBgImage = image;
               }
            }
         } else {
            this.bgImageUrl = url;
            synchronized(this.bgImageLock) {
               Image image = AppController.resources.getImage(url, this);
               if(this.bgImage == null) {
                  this.bgImage = image;
               }
            }
         }
      }
   }

   /**
    * One blink cycle is 13 ticks: at tick 6 a repaint hides the cursor, and past 12 refresh resets
    * the count and shows it. At that same point a pending character is committed by stepping the
    * cursor past it. If its key is still held and this has not fired yet, the key is replayed
    * first with keyHeldActionFired set, so the digit replaces the pending character. keyHeld is
    * cleared around the call so handleKey does not ignore it. Example: holding 2 shows 'a', then
    * '2' after the timeout.
    */
   public final synchronized boolean tickRepeat(long time) {
      ++this.holdTicks;
      if(this.holdTicks > 12) {
         this.refresh();
         // a pending multi-tap character is committed after the timeout
         if(this.multiTapIndex > 0) {
            if(this.keyHeld && !this.keyHeldActionFired) {
               this.keyHeldActionFired = true;
               System.out.println("keyHeld && !keyHeldAction");
               this.keyHeld = false;
               this.handleKey(this.lastKey);
               this.keyHeld = true;
            }

            ++this.cursorPos;
            this.multiTapIndex = 0;
         }
      } else if(this.holdTicks == 6) {
         this.styleFlags |= 1;
         this.dispatchEvent((byte)121, this);
      }

      return super.tickRepeat(time);
   }

   /**
    * Only type 3 is handled, and its resource is treated as an Image. It replaces whichever
    * backgrounds were requested with this URL, or both if both used it.
    */
   public final void onMessage(byte type, String url, Object resource) {
      switch(type) {
      case 3:
         Image image = (Image)resource;
         synchronized(this.bgImageLock) {
            if(url.equals(this.bgImageUrl)) {
               this.bgImage = image;
            }
         }

         synchronized(this.selectedBgImageLock) {
            if(url.equals(this.selectedBgImageUrl)) {
               this.selectedBgImage = image;
            }

            return;
         }
      default:
      }
   }

   /**
    * With a pending character, that character under the cursor is removed and multi-tap state is
    * cleared. Otherwise the character before the cursor is removed. Nothing happens while
    * cursorPos is 0.
    */
   private void deleteChar() {
      if(this.cursorPos > 0) {
         if(this.multiTapIndex == 0) {
            --this.cursorPos;
         } else {
            this.multiTapIndex = 0;
         }

         this.textBuffer.deleteCharAt(this.cursorPos);
         this.refresh();
         this.notifyChange();
      }
   }

   // repeated presses of the same digit key cycle through that key's characters
   private void handleMultiTap(int keyCode) {
      if(this.alphaMode) {
         // A full buffer still allows cycling the pending character with the same key, since that
         // replaces rather than adds.
         boolean canInsert = this.textBuffer.length() < this.maxChars || this.multiTapIndex != 0 && this.lastKey == keyCode;
         // When the buffer is full and a different key is pressed, the pending character is
         // committed before the insert is refused.
         if(!canInsert && this.multiTapIndex != 0) {
            this.multiTapIndex = 0;
            ++this.cursorPos;
         }

         if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && canInsert) {
            int digit = keyCode - Canvas.KEY_NUM0;
            // Pressing a different digit commits the pending character first. Example: pressing 2
            // then 3 leaves 'a' committed at 0 and 'd' pending at 1.
            if(this.lastKey != keyCode && this.multiTapIndex > 0) {
               this.multiTapIndex = 0;
               ++this.cursorPos;
            }

            boolean newChar = this.multiTapIndex == 0;
            // Wraps after the row's last entry, so on key 2 the presses give a, b, c, 2, then a
            // again.
            ++this.multiTapIndex;
            if(this.multiTapIndex > MULTI_TAP_TABLE[digit].length) {
               this.multiTapIndex = 1;
            }

            // (char)keyCode is the digit character itself, since KEY_NUM0 to KEY_NUM9 are the
            // codes of '0' to '9'. Only the timeout replay in tickRepeat sets keyHeldActionFired,
            // so only that replay uses this value.
            char ch = (char)keyCode;
            if(!this.keyHeldActionFired) {
               ch = MULTI_TAP_TABLE[digit][this.multiTapIndex - 1];
            }

            if(newChar) {
               this.insertCharNoAdvance(ch);
            } else {
               this.replaceChar(ch);
            }

            return;
         }

         // # inserts a committed space; * toggles upper case for later characters only.
         if(keyCode == Canvas.KEY_POUND && canInsert) {
            this.insertChar(' ');
            return;
         }

         if(keyCode == Canvas.KEY_STAR) {
            this.toggleUpperCase();
            return;
         }
      } else {
         // Numeric mode inserts each digit committed, with no multi-tap.
         boolean canInsert = this.textBuffer.length() < this.maxChars;
         if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && canInsert) {
            this.insertChar((char)keyCode);
            return;
         }
      }

      // -8 deletes in both modes.
      if(keyCode == -8) {
         this.deleteChar();
      }

   }

   private void toggleUpperCase() {
      this.upperCase = !this.upperCase;
   }

   /**
    * The backspace, cursorleft and cursorright script commands reuse the key editing paths; other
    * commands go to the superclass.
    */
   public final void execute(ScriptCommand command) {
      String commandName = command.name;
      if("backspace".equals(commandName)) {
         this.deleteChar();
      } else if("cursorleft".equals(commandName)) {
         this.moveCursorLeft();
      } else if("cursorright".equals(commandName)) {
         this.moveCursorRight();
      } else {
         super.execute(command);
      }
   }

   /**
    * Fires after each insert, replace and delete, but not from setText, and only when an onchange
    * script was set.
    */
   private void notifyChange() {
      if(this.onChangeAction != null) {
         this.dispatchEvent((byte)118, this.onChangeAction);
      }

   }

   private void notifyClick() {
      if(this.onClickHandler != null) {
         this.dispatchEvent((byte)118, this.onClickHandler);
      }

   }

   static {
      for(int i = 0; i < 137; ++i) {
         KEY_CHARS[i] = String.valueOf((char)i);
      }

      KEY_CHARS[32] = "0";
      KEY_CHARS[48] = " ";
      KEY_CHARS[49] = "er";
      KEY_CHARS[50] = "ty";
      KEY_CHARS[51] = "ui";
      KEY_CHARS[52] = "df";
      KEY_CHARS[53] = "gh";
      KEY_CHARS[54] = "jk";
      KEY_CHARS[55] = "cv";
      KEY_CHARS[56] = "bn";
      KEY_CHARS[57] = "m";
      KEY_CHARS[113] = "qw";
      KEY_CHARS[111] = "op";
      KEY_CHARS[97] = "as";
      KEY_CHARS[122] = "zx";
      KEY_CHARS[69] = "1";
      KEY_CHARS[84] = "2";
      KEY_CHARS[85] = "3";
      KEY_CHARS[68] = "4";
      KEY_CHARS[71] = "5";
      KEY_CHARS[74] = "6";
      KEY_CHARS[67] = "7";
      KEY_CHARS[66] = "8";
      KEY_CHARS[77] = "9";
      KEY_CHARS[42] = "-_@/\\&;:\"'$\u00db\u00a3";
      KEY_CHARS[128] = "*";
      KEY_CHARS[137] = "#";
   }
}
