/*
 * Runs the game's messaging client against a local HTTP server that answers every request with the
 * text in `answer`, so each test scripts what the server says before it makes a request. The setup
 * starts the game, stops the GameRoom server that start() brought up, and binds the new server to
 * the port of the JAD's M7-URI, where the client sends its requests. An answer is a set of lines:
 * a message type, then methodKey, then key=value fields. The client turns it into a Hashtable or
 * refuses it with an exception whose message is "code;description".
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.Play;

/** How the game's GameRoom client sends its requests and takes answers that are not what it asked for. */
public class MessageSenderTest {

    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    static volatile String answer;

    /** Puts a server that answers with the text of `answer` where the GameRoom stand-in was. */
    @BeforeClass
    public static void startGameAgainstAScriptedServer() throws Exception {
        Phone.start();
        // Stopping it frees the port that the next server binds.
        Play.gameRoom.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                new URL(Phone.jad.getProperty("M7-URI")).getPort()), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = answer.getBytes("ISO-8859-1");
                // The length sent is the byte count of the ISO-8859-1 body, so the client reads
                // exactly that much.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /** Asks for the player's stats and waits for the answer, as RemoteGameMidlet does. */
    static Object stats(String text) throws Exception {
        answer = text;
        try {
            // A refused answer comes back as the exception's message, so the tests compare it as a
            // string.
            return Phone.call(Phone.midlet, "getUserStats", Boolean.TRUE, Integer.valueOf(1));
        } catch (Exception refused) {
            return refused.getMessage();
        }
    }

    @Test
    public void aRequestQueuedBeforeTheSenderFirstWaitsIsSent() throws Throwable {
        answer = "message\nmethodKey=vus\ngamesPlayed=3\n";
        final Object sender = java.lang.invoke.MethodHandles.publicLookup().unreflectConstructor(
                Phone.gameClass("server.messaging.MessageSender").getConstructor(Phone.gameClass("server.messaging.RemoteGameMidlet")))
                .invokeWithArguments(Phone.midlet);
        // Queued before start(), so the request is already waiting when the sender's thread first
        // looks for work. The URL joins M7-URI, M7-API and the method key.
        Phone.call(sender, "enqueue", "vus", "", Phone.jad.getProperty("M7-URI") + Phone.jad.getProperty("M7-API") + "/vus", Boolean.TRUE);
        Phone.call(sender, "start");
        Phone.waitUntil("the answer arrives", () -> Phone.call(sender, "getLastResponse") != null);
        assertEquals("3", ((Hashtable) Phone.call(sender, "getLastResponse")).get("gamesPlayed"));
    }

    @Test
    public void answersAreParsedOrRefusedWithTheirErrorCode() throws Exception {
        Hashtable stats = (Hashtable) stats("message\nmethodKey=vus\ngamesPlayed=2\nhighScore{\nscore:I=40\n}\n");
        assertEquals("2", stats.get("gamesPlayed"));
        assertEquals(Integer.valueOf(40), ((Hashtable) stats.get("highScore")).get("score"));
        assertEquals("a broken answer is not taken for the one before",
                "2002;Unrecognized error from server", stats("message\nmethodKey=vus\nno field here\n"));

        assertEquals("2002;Response not formatted properly.", stats("message"));
        assertEquals("2003;Unknown server message.", stats("hello\nmethodKey=vus\n"));
        assertEquals("5012;Player not registered", stats("error\nmethodKey=vus\ncode=5012\ndescription=Player not registered\n"));
        assertEquals("2002;Unrecognized error from server.", stats("error\nmethodKey=vus\ncode=5012\n"));
    }
}
