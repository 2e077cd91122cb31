package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The periodic content update with the client's classes loaded as the emulator loads a MIDlet jar, so that its
 * timer is MicroEmulator's MIDletTimer (the one of stubs/): each update schedules the next from the timer's task,
 * so the second comes a minute after the first.
 */
public class UpdateTest {

    @Test
    public void anUpdateRequestComesEachUpdateTime() throws Exception {
        // Atomic, because the handler counts on the server's thread while the test reads on its
        // own.
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                byte[] answer = "OK 0 v\n".getBytes();
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
        // Set before start, so the client classes are loaded as a MIDlet jar.
        ClientFixture.instrumented = true;
        // the client takes no UpdateTime under a minute; the first update comes 5 s after the start
        ClientFixture.start(new String[] {"SKServer", "http://127.0.0.1:" + server.getAddress().getPort(),
                "UpdateTime", "60000"}, new String[0]);
        // Waits up to 80 s: 5 s to the first update plus a minute to the second.
        for (int i = 0; i < 800 && requests.get() < 2; i++) {
            Thread.sleep(100);
        }
        // Exactly two. A timer that fired at once again would already have sent more.
        assertEquals(2, requests.get());
        server.stop(0);
    }
}
