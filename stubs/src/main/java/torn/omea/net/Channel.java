// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * One socket that carries serialized objects both ways.
 */
public final class Channel {
    private final Socket socket;
    private final ObjectOutputStream out;
    private final ObjectInputStream in;

    public Channel(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.flush();
        this.in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    public void write(Object part) throws IOException {
        synchronized (out) {
            out.writeObject(part);
            out.reset();
            out.flush();
        }
    }

    public Object read() throws IOException {
        synchronized (in) {
            try {
                return in.readObject();
            }
            catch (ClassNotFoundException e) {
                throw new IOException("Unknown class in the stream: " + e.getMessage(), e);
            }
        }
    }

    void setTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    boolean isClosed() {
        return socket.isClosed();
    }

    public void close() {
        try {
            socket.close();
        }
        catch (IOException e) {
            // already gone
        }
    }
}
