/*
 * Sends one configuration request to the daemon's socket and returns its parsed answer. Each call
 * opens its own connection, writes the request, waits for one reply line and closes.
 */
package cylelor.logic.tools.cubeos;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cylelor.cubeconfig.CubeOSConfiguration;
import cylelor.logic.tools.cubeos.configs.CubeOSConfig;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

/**
 * Client of the configuration daemon's socket server (properties cubeos.socket.host and port).
 */
@Component
public class CubeOSRequestHandler {

    private final CubeOSConfiguration cubeOSConfiguration;
    /**
     * Because unknown properties are ignored, extra fields in an answer do not break parsing.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public CubeOSRequestHandler(CubeOSConfiguration cubeOSConfiguration) {
        this.cubeOSConfiguration = cubeOSConfiguration;
    }

    /**
     * Sends the request as one line of JSON and reads the daemon's answer, one line of JSON, as
     * the response type of the request's type.
     */
    public Object startQuickRequest(CubeOSConfig request) throws IOException {
        CubeOSConfiguration.SocketConfig socketConfig = cubeOSConfiguration.getSocket();
        // Try-with-resources closes the writer, the reader and the socket on success and on
        // failure.
        try (Socket socket = new Socket(socketConfig.getHost(), socketConfig.getPort());
             Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            // The trailing newline ends the request line, because the exchange is line-based on
            // both sides.
            writer.write(objectMapper.writeValueAsString(request) + "\n");
            writer.flush();
            String answer = reader.readLine();
            // readLine returns null when the daemon closes before sending a line, and that case
            // becomes an EOFException instead of a null answer.
            if (answer == null) {
                throw new EOFException("CubeOS socket server closed the connection without an answer");
            }
            // The response class comes from the request's type, so the type must be set; for
            // config it is CubeOSConfigResponse.
            return objectMapper.readValue(answer, request.getType().getResponseClass());
        }
    }
}
