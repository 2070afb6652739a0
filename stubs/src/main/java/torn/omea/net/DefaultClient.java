// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A client of a {@link DefaultServer} at a host and TCP port.
 */
public class DefaultClient extends GenericClient {
    private final String host;
    private final int port;

    /**
     * @param connections how many calls may run at the same time
     */
    public DefaultClient(String host, int port, int connections, Delegate delegate, DefaultTimeouts timeouts) {
        super(connections, delegate, timeouts);
        this.host = host;
        this.port = port;
        start();
    }

    protected Socket openSocket() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeouts.getConnectTimeout());
        return socket;
    }
}
