// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import torn.omea.framework.errors.OmeaIOException;

/**
 * Streams a file from the client to the server in a call, the same way as {@link DownloadFileProtocole}.
 */
public final class UploadFileProtocole {

    private UploadFileProtocole() {
    }

    /** Server side: writes the parts the client says to the stream and closes it; false if the upload broke off. */
    public static boolean receiveFile(OutputStream stream, Call call) throws OmeaIOException {
        return DownloadFileProtocole.receiveFile(stream, call);
    }

    /** Client side: says the stream's bytes part by part. */
    public static void sendFile(InputStream stream, Call call) throws OmeaIOException {
        DownloadFileProtocole.sendFile(stream, call);
    }
}
