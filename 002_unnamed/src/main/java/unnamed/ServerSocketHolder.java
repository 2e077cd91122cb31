package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.ServerSocketConnection;

/**
 * Wraps a server socket connection so that it can be closed as a Connection
 */
public final class ServerSocketHolder implements Connection {
	
	private ServerSocketConnection serverSocket;
	
	public final void close() throws IOException {
		// close does nothing when no socket is held.
		if (serverSocket != null)
			serverSocket.close();
	}
}
