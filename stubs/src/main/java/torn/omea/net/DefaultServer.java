// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import torn.omea.framework.errors.OmeaIOException;

/**
 * A server that listens on a TCP port and serves each connection in its own thread.
 */
public class DefaultServer extends GenericServer {
    private final ServerSocket serverSocket;

    public DefaultServer(int port, Delegate delegate) throws OmeaIOException {
        super(delegate);
        try {
            serverSocket = new ServerSocket(port);
        }
        catch (IOException e) {
            throw new OmeaIOException(e);
        }
        Thread acceptor = new Thread("torn.omea.net server on port " + port) {
            public void run() {
                accept();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port the server listens on. */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!isShutdown()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            }
            catch (IOException e) {
                if (isShutdown())
                    return;
                continue;
            }
            Thread worker = new Thread("torn.omea.net connection " + socket.getRemoteSocketAddress()) {
                public void run() {
                    serve(socket);
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void shutdown() {
        super.shutdown();
        try {
            serverSocket.close();
        }
        catch (IOException e) {
            // already closed
        }
    }
}
