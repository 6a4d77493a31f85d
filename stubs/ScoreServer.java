/*
 * Stand-in for the score server that ScoreSubmitForm posts to, which can't be had. It speaks what
 * the form writes and reads. The request body is one writeUTF string: "1.0", the player's name,
 * "-" and the score, e.g. "1.0Ann-120". The answer is an int count and that many writeUTF strings:
 * the link flag "0" followed by the player's place, then the leading scores in order. Every score
 * is kept, in memory, and ranked; equal scores keep their order of arrival.
 *
 * The game reaches it through the JVM's proxy settings pointed at this machine:
 *     java -cp target/classes ScoreServer 8090
 *     game JVM: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8090
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {

    private static final String VERSION = "1.0";
    /** How many leading scores an answer lists. */
    private static final int LEADERS = 10;

    private final Vector names = new Vector();
    private final Vector scores = new Vector();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Score server on port " + args[0]);
    }

    /** Starts a server on the port of this machine, 0 for any free one, and returns it. */
    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String entry = new DataInputStream(exchange.getRequestBody()).readUTF();
            int dash = entry.lastIndexOf('-');
            if (!"POST".equals(exchange.getRequestMethod()) || !entry.startsWith(VERSION) || dash < 0) {
                throw new IllegalArgumentException(entry);
            }
            byte[] answer = submit(entry.substring(VERSION.length(), dash),
                    Integer.parseInt(entry.substring(dash + 1)));
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] submit(String name, int score) throws IOException {
        int place = 0;
        while (place < scores.size() && score <= ((Integer) scores.elementAt(place)).intValue()) {
            place++;
        }
        names.insertElementAt(name, place);
        scores.insertElementAt(new Integer(score), place);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int leaders = Math.min(LEADERS, scores.size());
        out.writeInt(1 + leaders);
        out.writeUTF("0" + (place + 1));
        for (int i = 0; i < leaders; i++) {
            out.writeUTF(names.elementAt(i) + " " + scores.elementAt(i));
        }
        return bytes.toByteArray();
    }
}
