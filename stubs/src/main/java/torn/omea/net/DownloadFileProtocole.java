// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import torn.omea.framework.errors.OmeaIOException;

/**
 * Streams a file from the server to the client in a call: parts of bytes, then an empty part.
 */
public final class DownloadFileProtocole {
    static final int CHUNK = 64 * 1024;

    private DownloadFileProtocole() {
    }

    /** Server side: says the stream's bytes part by part and closes the stream. */
    public static void sendFile(InputStream stream, Call call) throws OmeaIOException {
        try {
            try {
                byte[] buffer = new byte[CHUNK];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    byte[] part = new byte[read];
                    System.arraycopy(buffer, 0, part, 0, read);
                    call.say(part);
                }
            }
            finally {
                stream.close();
            }
        }
        catch (IOException e) {
            throw new OmeaIOException(e);
        }
        call.say(new byte[0]);
    }

    /** Client side: writes the parts it hears to the stream until the empty part; false if something else came. */
    public static boolean receiveFile(OutputStream stream, Call call) throws OmeaIOException {
        try {
            try {
                while (true) {
                    Object part = call.listenTo();
                    if (!(part instanceof byte[]))
                        return false;
                    if (((byte[]) part).length == 0)
                        return true;
                    stream.write((byte[]) part);
                }
            }
            finally {
                stream.close();
            }
        }
        catch (IOException e) {
            throw new OmeaIOException(e);
        }
    }
}
