// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import java.io.IOException;

import torn.omea.framework.errors.OmeaIOException;

/**
 * One conversation of a call: both sides say parts and listen to the other's parts in turn.
 * On the server the agent answers through it; on the client the caller talks through it and closes it.
 */
public class Call {
    private final Channel channel;
    private final User user;
    private final GenericClient client;
    private boolean ended;

    Call(Channel channel, User user, GenericClient client) {
        this.channel = channel;
        this.user = user;
        this.client = client;
    }

    /** The user authorised on the connection of this call (null while authorising). */
    public User getAuthorizedUser() {
        return user;
    }

    /** Sends the next part to the other side. */
    public void say(Object part) throws OmeaIOException {
        try {
            channel.write(part);
        }
        catch (IOException e) {
            channel.close();
            throw new OmeaIOException(e);
        }
    }

    /** Waits for the next part from the other side. */
    public Object listenTo() throws OmeaIOException {
        if (ended)
            throw new OmeaIOException(new IOException("The call has already been answered"));
        Object part;
        try {
            part = channel.read();
        }
        catch (IOException e) {
            channel.close();
            throw new OmeaIOException(e);
        }
        if (client != null && CallParts.END.equals(part)) {
            ended = true;
            throw new OmeaIOException(new IOException("The call has already been answered"));
        }
        return part;
    }

    /** Client side: waits for the end of the server's answer and gives the connection back. */
    public void close() {
        if (client == null)
            return;
        try {
            while (!ended)
                if (CallParts.END.equals(channel.read()))
                    ended = true;
        }
        catch (IOException e) {
            channel.close();
        }
        client.release(channel);
    }
}
