package org.microemu.microedition.io;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;
import org.microemu.microedition.Implementation;

/**
 * Stand-in for MicroEmulator's PushRegistryImpl (all stubs: it lists no connection); stubs.jar comes first on the
 * class path. listConnections gives the connections of the MIDlet's static push registrations, the JAD attributes
 * {@code MIDlet-Push-<n>: <connection>, <class>, <filter>}; with {@code available} true only the sms:// and
 * mms:// ones that have a message waiting in the inbox folder of the sms stand-in. Nothing is registered at run
 * time, as in MicroEmulator's; an alarm is kept as a phone would, but nothing wakes the MIDlet.
 */
public class PushRegistryImpl implements PushRegistryDelegate, Implementation {

    public String[] listConnections(boolean available) {
        Vector connections = new Vector();
        for (int n = 1; ; n++) {
            String entry = MIDletBridge.getAppProperty("MIDlet-Push-" + n);
            if (entry == null) {
                break;
            }
            String connection = (entry.indexOf(',') < 0 ? entry : entry.substring(0, entry.indexOf(','))).trim();
            String scheme = connection.indexOf(':') < 0 ? "" : connection.substring(0, connection.indexOf(':'));
            boolean messaging = scheme.equals("sms") || scheme.equals("mms");
            if (!available || (messaging && Connection.waiting(scheme).length > 0)) {
                connections.addElement(connection);
            }
        }
        String[] result = new String[connections.size()];
        connections.copyInto(result);
        return result;
    }

    /**
     * Always null in this stub, even for a connection listed from a MIDlet-Push attribute, where
     * MIDP's PushRegistry gives that registration's filter.
     */
    public String getFilter(String connection) {
        return null;
    }

    public String getMIDlet(String connection) {
        return null;
    }

    private static long alarmTime;

    // the alarm is kept, as a phone would: it returns the one it replaces; nothing wakes the MIDlet
    public long registerAlarm(String midlet, long time) throws ClassNotFoundException, ConnectionNotFoundException {
        long previous = alarmTime;
        alarmTime = time;
        return previous;
    }

    public void registerConnection(String connection, String midlet, String filter) {
    }

    public boolean unregisterConnection(String connection) {
        return false;
    }
}
