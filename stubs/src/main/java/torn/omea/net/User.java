// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import java.io.Serializable;

/**
 * A user authorised on a connection; the server hands it to the service agents and sends it to the client.
 */
public interface User extends Serializable {
}
