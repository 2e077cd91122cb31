import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

//! Sends a text message over WMA (JSR-120, "sms://")
public class SmsSender {

	//! Send a text message
	//! @param to phone number
	//! @param body text
	//! @return true when the message went out
	public static boolean send(String to, String body) {
		MessageConnection conn = null;
		try {
			String address = "sms://" + to;
			conn = (MessageConnection) Connector.open(address);
			TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(address);
			msg.setPayloadText(body);
			conn.send(msg);
			return true;
		} catch (Throwable t) {
			System.out.println("SmsSender.Send: " + t);
			return false;
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Throwable t) {
			}
		}
	}
}
