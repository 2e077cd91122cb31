/*
 * Runs channel-manager script commands. Some send a channelManager request through the
 * controller's updater after showing a busy message, and others read a channel's channel.desc
 * resource to return its attributes, child list or numeric id. Requests share one query format
 * from buildParams and take an optional third argument as the controller's callback key.
 * readAttributes parses channel.desc as name=value lines, and parseChildren and getChannelId build
 * on it.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class ChannelCommands implements CommandHandler
{
public final void execute(ScriptCommand command, AppController controller)
    {
    if(command.name.equals("setsubscription"))
        {
        String channelId = command.args[0].toString();
        boolean subscribed = command.args[1].toBoolean();
        String callbackKey = null;
        // The callback key is optional; without a third argument it stays null and still
        // overwrites the controller's key in dispatch.
        if (command.args.length > 2)
            callbackKey = command.args[2].toString();
        String activity = null;
        activity = subscribed ? "subscribeToChannel" :
          "unsubscribeFromChannel";

        controller.setBusy(true, Messages.get("please_wait"));
        // Example: channel "abc" subscribing sends
        // "application=channelManager&channelId=abc&activity=subscribeToChannel".
        dispatch(buildParams(channelId, activity), controller, callbackKey);
        }
    else
      if(command.name.equals("getchannelattributes"))
        command.result = readAttributes(command.args[0].toString());
    else
      if(command.name.equals("listchannels"))
        command.result = parseChildren(command.args[0].toString());
    else
      if(command.name.equals("setsyncenabled"))
        {
        String channelId = command.args[0].toString();
        // This flag is parsed from the argument's string form with UiComponent.parseBoolean
        // instead of toBoolean.
        boolean enable = UiComponent.parseBoolean(command.args[1].toString());
        String callbackKey = null;
        if (command.args.length > 2)
            callbackKey = command.args[2].toString();

        String activity = enable ? "setClientChannelSyncEnabled" :
          "setClientChannelSyncDisabled";
        controller.setBusy(true, Messages.get("please_wait"));
        dispatch(buildParams(channelId, activity), controller, callbackKey);
        }
    else
      if(command.name.equals("settimetolive"))
        {
        String channelId = command.args[0].toString();
        String ttl = command.args[1].toString();
        String callbackKey = null;
        if (command.args.length > 2)
            callbackKey = command.args[2].toString();

        controller.setBusy(true, Messages.get("please_wait"));
        // The TTL rides inside the activity value, giving
        // "...&activity=setClientChannelTtl&timeToLive=" followed by the argument.
        dispatch(buildParams(channelId,
                                 "setClientChannelTtl&timeToLive=" + ttl),
                                 controller, callbackKey);
        }
    else
      if(command.name.equals("getchannelroot"))
          command.result = new ScriptValue(findChannelRoot());
    else
      if(command.name.equals("getchannelid"))
        {
        // Any failure, such as an unreadable resource or a non-numeric id, yields an empty
        // ScriptValue.
        try { command.result = getChannelId(command.args[0].toString()); }
        catch(Exception e) { command.result = new ScriptValue(); }
        }
    else
        command.result = null;
    }

    /**
     * Hands a request to the controller's updater and stores the callback key.
     * @param params The request parameters
     * @param controller The controller whose updater takes the request
     * @param key The callback key
     */
    private static void dispatch(String params, AppController controller,
                                 String key)
        {
        // The request is queued, then the key is stored, then the queue is flushed; each call
        // replaces the previous key.
        controller.updater.request(params, 1);
        controller.keyCallback = key;
        controller.updater.flush();
        }

    private static String buildParams(String channel, String activity)
        {
        return "application=channelManager&channelId=" + channel +
               "&activity=" + activity;
        }

    public final String toString() {
        return "channelmanager";
        }


    public final void stop() {
        }

    private static ScriptValue readAttributes(String channel) {
        ScriptValue attributes = ScriptValue.newArray(0);
        try
            {
            byte[] desc;
            // A missing or empty descriptor returns UNDEFINED instead of an empty array.
            if((desc = AppController.resources.readBytes(channel + "/channel.desc")) == null)
                return ScriptValue.UNDEFINED;
            String content = new String(desc);
            int start = 0;
            int length;
            if((length = content.length()) == 0)
                return ScriptValue.UNDEFINED;
            String name = null, value;
            // Example: "id=7\r\nchildren=a,b" gives id "7" and children "a,b". Lines without '='
            // are dropped because name is null at their end.
            for(int i=0; i<length; i++)
                {
                char c;
                // Each '=' restarts the name, so "a=b=c" stores name "b" with value "c".
                if((c = content.charAt(i)) == '=')
                    {
                    name = content.substring(start, i);
                    start = i + 1;
                    }
                else
                  if(c == '\n' || (i+1) == length)
                    {
                    //The last line may end without a newline
                    int end = (c == '\n') ? i : i + 1;
                    // A trailing carriage return is stripped so CRLF files give the same values.
                    value = (end > start && content.charAt(end-1) == '\r') ?
                            content.substring(start, end - 1) :
                            content.substring(start, end);
                    start = i + 1;
                    if(name != null)
                        attributes.setElement(new ScriptValue(name), new ScriptValue(value));
                    name = null;
                    }
                }
            }
        catch(IOException e) { attributes = ScriptValue.UNDEFINED; }
        return attributes;
        }

    private ScriptValue parseChildren(String channel)
        {
        try
            {
            ScriptValue attributes = readAttributes(channel);
            String children = attributes.getElement(new ScriptValue("children")).toString();
            ScriptValue array = ScriptValue.newArray(0);
            int start = 0, pointer = 0;
            int length = children.length();
            for(int i=0; i<length; i++)
                {
                char c;
                if((c = children.charAt(i)) == ',')
                    {
                    // Example: "a,b" gives [0]="a" and [1]="b".
                    array.setElement(new ScriptValue(pointer), new ScriptValue(children.substring(start,i)));
                    pointer++;
                    start = i + 1;
                    }
                }
            // The last segment is always added, so a trailing comma yields an empty final entry.
            array.setElement(new ScriptValue(pointer), new ScriptValue(children.substring(start, length)));
            return array;
            }
        catch(Exception e) {}
        return new ScriptValue();
        }

    private static String findChannelRoot() {
        Vector children = AppController.resources.listEntries("CH/");
        for(int i=0; i<children.size(); i++) {
            String child;
            // Returns the first entry under CH/ longer than 11 characters, minus its last
            // character and prefixed with "/CH/"; "" when there is none.
            if((child = (String)children.elementAt(i)).length() > 11)
                return new StringBuffer().append("/CH/").append(child.substring(0, child.length() - 1)).toString();
            }
        return "";
        }

    private final ScriptValue getChannelId(String channel)
        throws IllegalArgumentException, IOException
        {
        ScriptValue attributes = readAttributes(channel);
        // Exceptions from a missing or non-numeric id propagate to execute.
        return new ScriptValue(attributes.getElement(new ScriptValue("id")).toInt());
        }
}
