// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.netobjects;

import java.io.IOException;
import java.net.Socket;

import torn.omea.net.Channel;

/**
 * Opens {@link Connection}s to the server at a given address.
 */
public class ClientManager {
    private final Logger logger;
    private String host;
    private int port;
    private int socketTimeout;

    public ClientManager(Logger logger) {
        this.logger = logger;
    }

    public void setAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The project asks only for type 0: a plain TCP socket, which is what this stand-in opens.
     */
    public void setConnectionType(int type) {
    }

    /** Milliseconds a connection waits for an answer; 0 waits for ever. */
    public void setSocketTimeout(int millis) {
        this.socketTimeout = millis;
    }

    public Connection createConnection() throws IOException {
        Socket socket = new Socket(host, port);
        socket.setSoTimeout(socketTimeout);
        logger.log("connected to " + host + ":" + port);
        return new Connection(new Channel(socket));
    }
}
