// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.netobjects;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import torn.omea.net.Channel;

/**
 * Listens on a TCP port and serves each {@link Connection} in its own thread: every {@link Request} is answered
 * by that connection's {@link Handler} with a {@link Response}, unsuccessful when the handler throws.
 */
public abstract class Server {

    /** Answers the requests of one connection, one after another. */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private final ServerSocket serverSocket;
    private final Set<Socket> sockets = new HashSet<Socket>();

    public Server(int port) throws IOException {
        this.serverSocket = new ServerSocket(port);
        Thread acceptor = new Thread("torn.netobjects server on port " + port) {
            public void run() {
                accept();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A new handler for a connection that has just been opened. */
    protected abstract Handler createHandler();

    /** Stops listening and closes every connection. */
    public void shutdown() {
        close(serverSocket);
        synchronized (sockets) {
            for (Socket socket : sockets)
                close(socket);
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            }
            catch (IOException e) {
                continue;
            }
            Thread worker = new Thread("torn.netobjects connection " + socket.getRemoteSocketAddress()) {
                public void run() {
                    serve(socket);
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(Socket socket) {
        synchronized (sockets) {
            sockets.add(socket);
        }
        try {
            Channel channel = new Channel(socket);
            Handler handler = createHandler();
            while (true) {
                Request request = (Request) channel.read();
                Response response;
                try {
                    response = new Response(true, handler.handle(request));
                }
                catch (Exception e) {
                    response = new Response(false, e);
                }
                channel.write(response);
            }
        }
        catch (IOException e) {
            // the client has gone
        }
        finally {
            synchronized (sockets) {
                sockets.remove(socket);
            }
            close(socket);
        }
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        }
        catch (IOException e) {
            // already closed
        }
    }
}
