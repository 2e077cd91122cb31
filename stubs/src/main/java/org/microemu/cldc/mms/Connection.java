package org.microemu.cldc.mms;

/**
 * Stand-in for the {@code mms://} connection MicroEmulator lacks: the sms stand-in under the folder
 * {@code ${user.home}/.microemulator/mms/} (outbox/, inbox/, received/); see {@link org.microemu.cldc.sms.Connection}.
 */
public class Connection extends org.microemu.cldc.sms.Connection {
}
