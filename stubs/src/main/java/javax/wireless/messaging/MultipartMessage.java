package javax.wireless.messaging;

/**
 * Stand-in for WMA 2.0's MultipartMessage (MicroEmulator's jsr-120 jar is WMA 1.1): the members the client's
 * MmsSender calls, and the getters the outbox of the sms/mms stand-in reads.
 */
public interface MultipartMessage extends Message {

    void addMessagePart(MessagePart part);

    MessagePart[] getMessageParts();

    void setSubject(String subject);

    String getSubject();
}
