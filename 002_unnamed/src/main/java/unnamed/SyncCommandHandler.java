/*
 * Runs sync-related script commands by matching command.name and handing most of them to the
 * controller's updater. It also keeps a key/value property store in the "sync_props" record. That
 * store is read lazily into one static table shared by every instance, and each set or clear
 * rewrites the whole record as key=value lines.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Handler for the sync commands and the stored sync properties.
 */
public final class SyncCommandHandler implements CommandHandler {

  /**
   * Stays null until the first property command loads it. Clearing empties it but does not reset
   * it to null.
   */
  private static Hashtable properties = null;

  private static void loadProperties(AppController controller) {
    if (properties == null) {
      properties = new Hashtable();
      String data = controller.main.readRecord("sync_props");
      int len = data.length(),
          sindex = 0, eindex = 0;
      // read the lines one by one, splitting off the keys and values
      while (eindex < len) {
        // Each line splits at its first '=', so values may contain '=', and a later duplicate key
        // overwrites an earlier one. Lines without '=' are skipped. For "a=1\nb=2", a is stored
        // here. The next search returns -1 and breaks, and "b=2" is stored below.
        eindex = data.indexOf('\n', sindex);
        if (eindex == -1) {
          break;
        }
        String line = data.substring(sindex, eindex);
        int eqidx;
        if ((eqidx = line.indexOf('=')) > -1) {
          properties.put(line.substring(0, eqidx),
                         line.substring(eqidx + 1));
        }
        sindex = eindex + 1;
      }
      // get the last one
      String line;
      // After the break eindex is -1, so text after the last newline is read here. For empty data,
      // both the loop and this step are skipped.
      if (eindex < len) {
        int eqidx;
        if ((eqidx = (line = data.substring(sindex)).indexOf('=')) > -1) {
          properties.put(line.substring(0, eqidx),
                         line.substring(eqidx + 1));
        }
      }
    }
  }

  private static void saveProperties(AppController controller) {
    if (properties != null) {
      StringBuffer buff = new StringBuffer();
      Enumeration keys = properties.keys();
      // Line order follows the Hashtable enumeration, which is not fixed, but loading does not
      // depend on order.
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        String value = (String)properties.get(key);
        buff.append(key);
        buff.append('=');
        buff.append(value);
        buff.append('\n');
      }
      try {
        controller.main.writeBytes("sync_props", buff.toString().getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // Falls back to the platform default encoding if UTF-8 is unavailable.
        controller.main.writeBytes("sync_props", buff.toString().getBytes());
      }
    }
  }

  public final void execute(ScriptCommand command, AppController controller) {
    if (command.name.equals("dosync")) {
      controller.updater.startSync(command);
    } else if (command.name.equals("grabpackage")) {
      String name = command.args[0].toString();
      if ((command.args != null) && (command.args.length > 1)) {
        // An optional second argument becomes the controller's keyCallback.
        controller.keyCallback = command.args[1].toString();
      }
      controller.updater.grabPackage(name, command.options);
    } else if (command.name.equals("additem")) {
      controller.updater.addItem(command.args[0].toString(), command.args[1].toInt());
    } else if (command.name.equals("send")) {
      controller.keyCallback = command.args[0].toString();
      controller.updater.createMessage();
    } else if (command.name.equals("reset") ||
               command.name.equals("stopsync")) {
      // Only raises the updater's stop flag and does not wait for it to take effect.
      controller.updater.stopRequested = true;
    } else if (command.name.equals("isupdating")) {
      command.result = (SyncStatus.isActive() ? ScriptValue.TRUE : ScriptValue.FALSE);
    } else if (command.name.equals("iscontentready")) {
      command.result = (AppController.resources.exists("sync_files") ?
                        ScriptValue.TRUE : ScriptValue.FALSE);
    } else if (command.name.equals("copyfiles")) {
      controller.updater.doUpdateCopy(command);
    } else if ("getproperty".equals(command.name)) {
      // Too few arguments leave command.result untouched. A missing key yields an empty string,
      // not null.
      if (command.args.length > 0) {
        loadProperties(controller);
        String key = command.args[0].toString(),
               value = (String)properties.get(key);
        command.result = new ScriptValue((value != null) ? value : "");
      }
    } else if ("setproperty".equals(command.name)) {
      if (command.args.length > 1) {
        loadProperties(controller);
        String key = command.args[0].toString(),
               value = command.args[1].toString();
        properties.put(key, value);
        saveProperties(controller);
      }
    } else if ("clearproperty".equals(command.name)) {
      if (command.args.length > 0) {
        loadProperties(controller);
        String key = command.args[0].toString();
        properties.remove(key);
        saveProperties(controller);
      }
    } else if ("clearproperties".equals(command.name)) {
      // Writes an empty record even if the table was never loaded, so a later load starts empty.
      if (properties != null) {
        properties.clear();
      }
      controller.main.writeBytes("sync_props", new byte[0]);
    } else {
      // A null result marks the name as not handled here.
      command.result = null;
    }
  }

  /**
   * Holds no running work, so there is nothing to stop.
   */
  public final void stop() {
  }

}
