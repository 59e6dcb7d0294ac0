/*
 * A single background thread accepts connections one after another, reads one JSON line from each,
 * records it and writes one JSON line back before closing that connection. Tests read the recorded
 * requests through requests and last, and close ends the loop by closing the listening socket.
 */
package cylelor.logic.service.cubeos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers for the configuration daemon on the port of application-test.properties: keeps each
 * request and answers with an OK status for its LAN and WLAN sections.
 */
class DaemonTestServer implements AutoCloseable {

    /**
     * Has to match the port the request handler connects to, and a server still bound from an
     * earlier test makes the constructor fail.
     */
    static final int PORT = 9138;

    /**
     * Appended on the server thread and read by the test thread, hence a concurrent list.
     */
    final List<JsonNode> requests = new CopyOnWriteArrayList<>();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ServerSocket serverSocket;

    DaemonTestServer() throws IOException {
        // Bound to loopback only, with a backlog of 50 waiting connections.
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve);
        // A daemon thread, so a server left open does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            // Connections are served one at a time; once close shuts the socket, accept throws,
            // the catch swallows it and the loop condition ends the thread.
            try (Socket socket = serverSocket.accept();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
                // Only the first line is read, so a client must send its whole request on one
                // line.
                JsonNode request = objectMapper.readTree(reader.readLine());
                requests.add(request);
                ObjectNode answer = objectMapper.createObjectNode();
                if (request.hasNonNull("lanConfig")) {
                    answer.put("lANConfigStatus", "OK");
                }
                if (request.hasNonNull("wirelessLANConfig")) {
                    answer.put("wirelessLANConfigStatus", "OK");
                }
                // A request with neither section gets an empty object, and closing the writer at
                // the end of the try flushes the line.
                writer.write(answer + "\n");
            } catch (IOException e) {
                // closed
            }
        }
    }

    /**
     * Throws when no request has arrived yet.
     */
    JsonNode last() {
        return requests.get(requests.size() - 1);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
