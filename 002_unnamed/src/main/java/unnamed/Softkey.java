/*
 * Turns the element into an Action that either sits on the shared PageCanvas as a command or, once
 * a key code is bound, fires from handleKey. Setting name, keycode or onclick updates that Action,
 * mostly through refresh. Joining a Page builds the Action, and leaving a container removes it
 * from the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A softkey element.  It is either registered as a command of the top-level
 * page or bound to a key code.
 */
public final class Softkey extends UiComponent {

  private String onClickScript; // the action
  private String keyName;
  private int softkeyType,
              keyCode; // 9999 means no key code, the softkey is a command

  /**
   * Starts as a command-type softkey with no key code and an empty script. The Action itself is
   * only built by refresh.
   */
  public Softkey() {
    name = "Command";
    softkeyType = Command.ITEM;
    keyCode = 9999;
    onClickScript = "";
    onClickHandler = null;
    styleFlags &= ~0x12;
  }

  /**
   * Softkeys have no methods; this always throws.
   */
  public final void execute(ScriptCommand command) {
    throw new RuntimeException("Cannot execute a method on a softkey");
  }

  public final String getTypeName() { return "Softkey"; }

  public final ScriptValue getCustomAttribute(String name) {
    if ("keycode".equals(name)) {
      return new ScriptValue(keyName);
    }
    return null;
  }

  public final boolean applyCustomAttribute(String name, ScriptValue value) {
    if ("name".equals(name)) {
      this.name = value.toString();
      this.refresh(false);
    } else if ("keycode".equals(name)) {
      keyName = value.toString();
      softkeyType = Command.ITEM;
      keyCode = 9999;
      // Numbers bind a key: "5" gives keyCode 5. Command names keep 9999 and only change the type,
      // so "back" stays a BACK command. Direction names bind negative codes: "left" gives -3.
      // Unknown words stay an ITEM command.
      try {
        keyCode = Integer.parseInt(keyName);
        softkeyType = Command.ITEM;
      } catch (NumberFormatException nfe) {
        if (keyName.equals("exit")) softkeyType = Command.EXIT;
        else if (keyName.equals("cancel")) softkeyType = Command.CANCEL;
        else if (keyName.equals("help")) softkeyType = Command.HELP;
        else if (keyName.equals("ok")) softkeyType = Command.OK;
        else if (keyName.equals("screen")) softkeyType = Command.SCREEN;
        else if (keyName.equals("back")) softkeyType = Command.BACK;
        else if (keyName.equals("stop")) softkeyType = Command.STOP;
        else if (keyName.equals("up")) keyCode = -1;
        else if (keyName.equals("down")) keyCode = -2;
        else if (keyName.equals("left")) keyCode = -3;
        else if (keyName.equals("right")) keyCode = -4;
        else if (keyName.equals("fire")) keyCode = -5;
        else if (keyName.equals("lsoftkey")) keyCode = -6;
        else if (keyName.equals("rsoftkey")) keyCode = -7;
      }
      this.refresh(false);
    } else if ("onclick".equals(name)) {
      onClickScript = value.toString();
      // An existing Action takes the new script directly. Without one, refresh later parses
      // onClickScript when it builds it.
      if (onClickHandler != null) {
        onClickHandler.setScript(onClickScript);
      }
    } else {
      return false;
    }
    return true;
  }

  public final boolean handleKey(int keyCode) {
    // Only an exact match of the bound code dispatches, then returns true to report the key
    // handled.
    if (keyCode == this.keyCode) {
      dispatchEvent((byte) 118, onClickHandler);
      return true;
    }
    return false;
  }

  public final void paintContent(Graphics g, int xOffs, int yOffs) {
    // nothing to draw
  }

  public final void setContainer(ScrollPanel c) {
    super.setContainer(c);
    if (c == null) {
      if (onClickHandler != null) {
        PageCanvas.getInstance().removeCommand(onClickHandler);
      }
    } else {
      // Other containers are rejected before any Action is built.
      if (!(c instanceof Page)) {
        throw new RuntimeException("Softkeys can only be added to the top-level Page");
      }
      refresh(true);
    }
  }

  /**
   * Always takes the old Action off the canvas first, so a rebuild never leaves two commands. A
   * new Action is built when none exists, when initializing, or while attached. A detached softkey
   * that already has one keeps it off the canvas. Only key-less softkeys (9999) are added as
   * commands.
   */
  private void refresh(boolean initializing) {
    if (onClickHandler != null) {
      PageCanvas.getInstance().removeCommand(onClickHandler);
    }

    // create the command on first use, or rebuild an existing one
    if ((onClickHandler == null) || initializing || container != null) {
      onClickHandler = new Action(name, // command name
                     softkeyType,
                     0, // priority
                     ScriptEngine.parse(onClickScript), // parsed script
                     onClickScript, // script
                     this);
      if (keyCode == 9999) {
        PageCanvas.getInstance().addCommand(onClickHandler);
      }
    }
  }

}
