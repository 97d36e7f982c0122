/*
 * Stand-in for the carrier's billing server that BillingChecker asks whether this copy of the game
 * is paid for. It answers every GET with '2' (rejected) and the refusal message: the game is
 * unpaid. Only a test's own call to setPaid switches it to answer '1' (approved).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class BillingServer implements HttpHandler {

    public static final String REFUSAL = "This game has not been purchased. Please subscribe to play.";

    private static volatile boolean paid;

    private final HttpServer server;

    public BillingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    public void start() {
        server.start();
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = (paid ? "1" : "2" + REFUSAL).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
