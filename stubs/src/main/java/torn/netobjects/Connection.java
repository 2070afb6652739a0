// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.netobjects;

import java.io.IOException;

import torn.omea.net.Channel;

/**
 * One socket to a {@link Server}: each request sent gets its response back.
 */
public class Connection {
    private final Channel channel;

    Connection(Channel channel) {
        this.channel = channel;
    }

    /** Sends the request and waits for its {@link Response}. */
    public synchronized Object sendObject(Request request) throws IOException {
        channel.write(request);
        return channel.read();
    }

    public void close() {
        channel.close();
    }
}
