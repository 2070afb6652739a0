package palio.connectors;

import palio.PalioException;

import torn.netobjects.Connection;

/**
 * Extension class for <tt>PooledConnection</tt> adding reference to 
 * the netobjects connection.
 */
class NetobjectsConnection extends PooledConnection {

    /**
     * Set only through init; it holds whatever was passed in, including null.
     */
    private Connection connection;

    /**
     * Creates new <tt>NetobjectsConnection</tt>.
     */
    NetobjectsConnection(RemoteConnector connector, Connection connection) {
        super(connector);
        // Construction goes through init so the base setup and the stored reference follow the
        // same order as a direct init call.
        init(connector, connection);
    }
    /**
     * Initializes this <tt>NetobjectsConnection</tt>.
     */
    void init(RemoteConnector connector, Connection connection) {
        super.init();
        this.connection = connection;
    }
    Connection getConnection() {
        return connection;
    }

    /*
     * (non-Javadoc)
     * @see palio.connectors.PooledConnection#setDedicated()
     */
    protected void setDedicated() throws PalioException {
    }
    /*
     * (non-Javadoc)
     * @see palio.connectors.PooledConnection#unsetDedicated()
     */
    protected void unsetDedicated() {
    }
    /*
     * (non-Javadoc)
     * @see palio.connectors.PooledConnection#resetExtend()
     */
    protected void resetExtend() {
    }
    /*
     * (non-Javadoc)
     * @see palio.connectors.PooledConnection#closeExtend()
     */
    protected void closeExtend() {
        // This is the only hook here that does work, so the netobjects connection is released only
        // on close. It throws NullPointerException if the stored connection is null.
        connection.close();
    }

}
